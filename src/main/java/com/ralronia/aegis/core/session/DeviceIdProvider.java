package com.ralronia.aegis.core.session;

import java.util.UUID;

/**
 * The SDK session id: one random id per app process, sent as "sdkSessionId".
 */
public final class DeviceIdProvider {

    private static final DeviceIdProvider instance = new DeviceIdProvider();

    private final String deviceId = UUID.randomUUID().toString();

    private DeviceIdProvider() {
    }

    public static DeviceIdProvider getInstance() {
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
