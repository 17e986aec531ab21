/* Stand-in for androidx.media3.exoplayer.drm.UnsupportedDrmException (stubs/): the requested DRM scheme cannot be
 * used on this device. */
package androidx.media3.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;
    public static final int REASON_INSTANTIATION_ERROR = 2;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("DRM unsupported, reason " + reason);
        this.reason = reason;
    }
}
