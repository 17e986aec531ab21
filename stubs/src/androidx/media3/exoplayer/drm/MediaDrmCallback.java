/* Stand-in for androidx.media3.exoplayer.drm.MediaDrmCallback (stubs/): where license requests would be sent. */
package androidx.media3.exoplayer.drm;

import androidx.annotation.Nullable;

public interface MediaDrmCallback {

    /** The license server URL requests go to, or null when the key request names it. */
    @Nullable
    String getLicenseUrl();
}
