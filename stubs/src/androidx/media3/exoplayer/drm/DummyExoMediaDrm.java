/* Stand-in for androidx.media3.exoplayer.drm.DummyExoMediaDrm (stubs/): the ExoMediaDrm used when no DRM is
 * available; it can open no session. */
package androidx.media3.exoplayer.drm;

public final class DummyExoMediaDrm implements ExoMediaDrm {

    public DummyExoMediaDrm() {
    }

    @Override
    public void setPropertyString(String propertyName, String value) {
        // no properties to set on a missing CDM
    }

    @Override
    public void release() {
        // nothing held
    }
}
