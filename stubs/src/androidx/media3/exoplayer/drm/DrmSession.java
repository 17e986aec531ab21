/* Stand-in for androidx.media3.exoplayer.drm.DrmSession (stubs/): only its exception is used. */
package androidx.media3.exoplayer.drm;

import java.io.IOException;

public interface DrmSession {

    /** A DRM session (license acquisition or query) failed. */
    class DrmSessionException extends IOException {

        public final int errorCode;

        public DrmSessionException(Throwable cause, int errorCode) {
            super(cause);
            this.errorCode = errorCode;
        }
    }
}
