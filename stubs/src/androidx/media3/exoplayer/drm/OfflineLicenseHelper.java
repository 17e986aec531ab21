/* Stand-in for androidx.media3.exoplayer.drm.OfflineLicenseHelper (stubs/): queries an offline license through a
 * DefaultDrmSessionManager. No CDM exists here, so every query fails with DrmSession.DrmSessionException (reported
 * to the event dispatcher too). */
package androidx.media3.exoplayer.drm;

import android.util.Pair;

import androidx.annotation.Nullable;

public final class OfflineLicenseHelper {

    private final DefaultDrmSessionManager drmSessionManager;
    private final DrmSessionEventListener.EventDispatcher eventDispatcher;

    public OfflineLicenseHelper(DefaultDrmSessionManager drmSessionManager,
                                DrmSessionEventListener.EventDispatcher eventDispatcher) {
        this.drmSessionManager = drmSessionManager;
        this.eventDispatcher = eventDispatcher;
    }

    /** Remaining license and playback durations in seconds of the offline license keySetId. */
    public synchronized Pair<Long, Long> getLicenseDurationRemainingSec(@Nullable byte[] keySetId)
            throws DrmSession.DrmSessionException {
        ExoMediaDrm drm;
        try {
            drm = drmSessionManager.openOfflineSession(keySetId);
        } catch (DrmSession.DrmSessionException e) {
            eventDispatcher.drmSessionManagerError(e);
            throw e;
        }
        // a real CDM would be asked here; none can be acquired, so this is never reached
        drm.release();
        throw new DrmSession.DrmSessionException(new IllegalStateException("No CDM"), 6001);
    }

    /** Releases the helper; this stand-in holds no thread or session between queries, so there is nothing to free. */
    public void release() {
    }
}
