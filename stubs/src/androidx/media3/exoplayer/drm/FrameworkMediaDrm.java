/* Stand-in for androidx.media3.exoplayer.drm.FrameworkMediaDrm (stubs/): would wrap android.media.MediaDrm, but no
 * CDM exists here, so newInstance always throws UnsupportedDrmException and DEFAULT_PROVIDER hands out a
 * DummyExoMediaDrm instead. */
package androidx.media3.exoplayer.drm;

import java.util.UUID;

public final class FrameworkMediaDrm implements ExoMediaDrm {

    /** Provider that falls back to a DummyExoMediaDrm when the scheme is unsupported (always, here). */
    public static final ExoMediaDrm.Provider DEFAULT_PROVIDER = uuid -> {
        try {
            return newInstance(uuid);
        } catch (UnsupportedDrmException e) {
            return new DummyExoMediaDrm();
        }
    };

    private FrameworkMediaDrm() {
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        throw new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME);
    }

    @Override
    public void setPropertyString(String propertyName, String value) {
        throw new IllegalStateException("No CDM");
    }

    @Override
    public void release() {
        // nothing was acquired
    }
}
