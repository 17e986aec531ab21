/* Stand-in for androidx.media3.exoplayer.mediacodec.MediaCodecRenderer (stubs/): only its decoder initialization error. */
package androidx.media3.exoplayer.mediacodec;

public abstract class MediaCodecRenderer {
    private MediaCodecRenderer() {}

    public static class DecoderInitializationException extends Exception {
        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
