package com.ralronia.aegis.core.session;

/**
 * Gives the SDK session id of this app process; the same id as {@link DeviceIdProvider#getDeviceId()}.
 */
public final class SessionManager2 {

    private static final SessionManager2 instance = new SessionManager2();

    private SessionManager2() {
    }

    public static SessionManager2 getInstance() {
        return instance;
    }

    public String getSessionId() {
        return DeviceIdProvider.getInstance().getDeviceId();
    }
}
