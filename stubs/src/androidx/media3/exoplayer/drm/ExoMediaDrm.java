/* Stand-in for androidx.media3.exoplayer.drm.ExoMediaDrm (stubs/): a DRM module (CDM) handle. No CDM exists here:
 * the only instances are DummyExoMediaDrm. */
package androidx.media3.exoplayer.drm;

import java.util.UUID;

public interface ExoMediaDrm {

    interface Provider {
        ExoMediaDrm acquireExoMediaDrm(UUID uuid);
    }

    void setPropertyString(String propertyName, String value);

    void release();
}
