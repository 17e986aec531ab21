package com.ralronia.aegis.core.drm;

/**
 * DRM settings of a download or a playback.
 */
public final class DrmConfig {

    private DrmConfig() {
    }

    /**
     * Widevine security level a media source (or a downloaded license) is requested with.
     * NOT_SET when none was chosen.
     */
    public enum MediaSourceRequest {
        NOT_SET,
        L1,
        L3
    }
}
