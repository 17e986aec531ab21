/* Stand-in for androidx.media3.exoplayer.drm.DefaultDrmSessionManager (stubs/): holds the DRM scheme, the
 * ExoMediaDrm provider, the load error policy and the callback. Opening a session acquires an ExoMediaDrm from the
 * provider; with no CDM here that is a DummyExoMediaDrm and the session fails with DrmSessionException. */
package androidx.media3.exoplayer.drm;

import androidx.annotation.Nullable;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class DefaultDrmSessionManager {

    public static final class Builder {
        @Nullable
        private UUID uuid;
        @Nullable
        private ExoMediaDrm.Provider exoMediaDrmProvider;
        /**
         * Stays null unless set, where the library's Builder starts from a
         * DefaultLoadErrorHandlingPolicy.
         */
        @Nullable
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        private Map<String, String> keyRequestParameters = Collections.emptyMap();

        public Builder() {
        }

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider) {
            this.uuid = uuid;
            this.exoMediaDrmProvider = exoMediaDrmProvider;
            return this;
        }

        public Builder setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        public Builder setKeyRequestParameters(@Nullable Map<String, String> keyRequestParameters) {
            this.keyRequestParameters = keyRequestParameters == null
                    ? Collections.emptyMap() : new HashMap<>(keyRequestParameters);
            return this;
        }

        public DefaultDrmSessionManager build(MediaDrmCallback mediaDrmCallback) {
            // An unset scheme or provider throws here; the library's Builder defaults to Widevine
            // with FrameworkMediaDrm.DEFAULT_PROVIDER.
            if (uuid == null || exoMediaDrmProvider == null) {
                throw new IllegalStateException("No DRM scheme set");
            }
            return new DefaultDrmSessionManager(uuid, exoMediaDrmProvider, loadErrorHandlingPolicy,
                    keyRequestParameters, mediaDrmCallback);
        }
    }

    private final UUID uuid;
    private final ExoMediaDrm.Provider exoMediaDrmProvider;
    @Nullable
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final Map<String, String> keyRequestParameters;
    private final MediaDrmCallback mediaDrmCallback;

    private DefaultDrmSessionManager(UUID uuid, ExoMediaDrm.Provider exoMediaDrmProvider,
                                     @Nullable LoadErrorHandlingPolicy loadErrorHandlingPolicy,
                                     Map<String, String> keyRequestParameters, MediaDrmCallback mediaDrmCallback) {
        this.uuid = uuid;
        this.exoMediaDrmProvider = exoMediaDrmProvider;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.keyRequestParameters = keyRequestParameters;
        this.mediaDrmCallback = mediaDrmCallback;
    }

    /**
     * Opens a session for the offline license keySetId, acquiring the ExoMediaDrm; the caller releases it. Fails
     * when the provider has no real CDM (always, here).
     */
    ExoMediaDrm openOfflineSession(@Nullable byte[] keySetId) throws DrmSession.DrmSessionException {
        ExoMediaDrm drm;
        try {
            drm = exoMediaDrmProvider.acquireExoMediaDrm(uuid);
        } catch (RuntimeException e) {
            throw new DrmSession.DrmSessionException(e, 6001);
        }
        // Any ExoMediaDrm other than a FrameworkMediaDrm is released and refused, unlike the
        // library. FrameworkMediaDrm.newInstance always throws in these stubs, so every call ends
        // in an exception.
        if (drm instanceof DummyExoMediaDrm || !(drm instanceof FrameworkMediaDrm)) {
            drm.release();
            throw new DrmSession.DrmSessionException(
                    new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME), 6001);
        }
        return drm;
    }

    @Nullable
    LoadErrorHandlingPolicy getLoadErrorHandlingPolicy() {
        return loadErrorHandlingPolicy;
    }

    Map<String, String> getKeyRequestParameters() {
        return keyRequestParameters;
    }

    MediaDrmCallback getMediaDrmCallback() {
        return mediaDrmCallback;
    }
}
