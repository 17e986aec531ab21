/* Stand-in for androidx.media3.common.Timeline (stubs/): the windows of the media a player holds (here at most one). */
package androidx.media3.common;

public abstract class Timeline {

    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            throw new IndexOutOfBoundsException();
        }
    };

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public static final class Window {
        public Object uid = new Object();
        public long presentationStartTimeMs = C.TIME_UNSET;
        public long windowStartTimeMs = C.TIME_UNSET;
        public long elapsedRealtimeEpochOffsetMs = C.TIME_UNSET;
        public boolean isSeekable;
        public boolean isDynamic;
        public long defaultPositionMs;
        public long durationMs = C.TIME_UNSET;

        public long getDefaultPositionMs() {
            return defaultPositionMs;
        }

        public long getDurationMs() {
            return durationMs;
        }

        /**
         * Live here simply means isDynamic, whereas the library's Window reports live when a live
         * configuration is set.
         */
        public boolean isLive() {
            return isDynamic;
        }
    }
}
