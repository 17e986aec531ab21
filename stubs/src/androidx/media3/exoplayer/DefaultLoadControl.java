/* Stand-in for androidx.media3.exoplayer.DefaultLoadControl (stubs/): buffer durations a player keeps. */
package androidx.media3.exoplayer;

public final class DefaultLoadControl implements LoadControl {
    public static final int DEFAULT_MIN_BUFFER_MS = 50_000;
    public static final int DEFAULT_MAX_BUFFER_MS = 50_000;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2_500;
    public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;

    private final int maxBufferMs;

    private DefaultLoadControl(int maxBufferMs) {
        this.maxBufferMs = maxBufferMs;
    }

    @Override
    public long getMaxBufferMs() {
        return maxBufferMs;
    }

    public static final class Builder {
        private int maxBufferMs = DEFAULT_MAX_BUFFER_MS;

        /**
         * Only maxBufferMs is kept; media3 also requires minBufferMs to be at least both playback
         * buffer durations.
         */
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                                            int bufferForPlaybackAfterRebufferMs) {
            if (minBufferMs < 0 || maxBufferMs < minBufferMs || bufferForPlaybackMs < 0
                    || bufferForPlaybackAfterRebufferMs < 0) {
                throw new IllegalArgumentException("invalid buffer durations");
            }
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(maxBufferMs);
        }
    }
}
