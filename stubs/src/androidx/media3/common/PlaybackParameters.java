/* Stand-in for androidx.media3.common.PlaybackParameters (stubs/): playback speed. */
package androidx.media3.common;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1f);

    /**
     * Unlike the library, there is no pitch field.
     */
    public final float speed;

    public PlaybackParameters(float speed) {
        if (!(speed > 0)) throw new IllegalArgumentException("speed must be positive");
        this.speed = speed;
    }
}
