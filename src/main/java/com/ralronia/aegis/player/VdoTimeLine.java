package com.ralronia.aegis.player;

/**
 * A flattened representation of the structure of the media being played.
 */
public abstract class VdoTimeLine {

    /**
     * An empty {@link VdoTimeLine}.
     */
    public static final VdoTimeLine EMPTY = new VdoTimeLine() {

        // This timeline has no windows, so every getWindow call throws; check getWindowCount
        // before asking for a window.
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public VdoWindow getWindow(int windowIndex, long defaultPositionMs) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public VdoWindow getWindow(int windowIndex) {
            throw new IndexOutOfBoundsException();
        }
    };

    /**
     * Holds information about a window in the timeline.
     */
    public static final class VdoWindow {

        /**
         * Fields are public and mutable; set overwrites all of them in one call and returns this,
         * so a call can be chained.
         */
        public Object uid;
        public long presentationStartTimeMs;
        public long windowStartTimeMs;
        public long elapsedRealtimeEpochOffsetMs;
        public boolean isSeekable;
        public boolean isDynamic;
        public long defaultPositionMs;
        public long durationMs;
        /**
         * set never derives durationUs from durationMs, so callers must keep them consistent, e.g.
         * 1500 ms with 1500000 us.
         */
        public long durationUs;

        /**
         * Sets the data held by this window.
         */
        public VdoWindow set(
                Object uid,
                long presentationStartTimeMs,
                long windowStartTimeMs,
                long elapsedRealtimeEpochOffsetMs,
                boolean isSeekable,
                boolean isDynamic,
                long defaultPositionMs,
                long durationMs,
                long durationUs) {

            this.uid = uid;
            this.presentationStartTimeMs = presentationStartTimeMs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.elapsedRealtimeEpochOffsetMs = elapsedRealtimeEpochOffsetMs;
            this.isSeekable = isSeekable;
            this.isDynamic = isDynamic;
            this.defaultPositionMs = defaultPositionMs;
            this.durationMs = durationMs;
            this.durationUs = durationUs;
            return this;
        }

        /**
         * Returns the stored elapsed realtime epoch offset, in milliseconds.
         */
        public long getCurrentUnixTimeMs() {
            // No clock is read here; the value changes only through set.
            return elapsedRealtimeEpochOffsetMs;
        }

        public long getDefaultPositionMs() {
            return defaultPositionMs;
        }

        public long getDurationMs() {
            return durationMs;
        }
        public long getDurationUs() {
            return durationUs;
        }

        public long getPresentationStartTimeMs() {
            return presentationStartTimeMs;
        }

        public Object getUid() {
            return uid;
        }

        public long getWindowStartTimeMs() {
            return windowStartTimeMs;
        }

        public boolean isDynamic() {
            return isDynamic;
        }

        public boolean isSeekable() {
            return isSeekable;
        }
    }

    /** Returns the number of windows in the timeline. */
    public abstract int getWindowCount();

    /**
     * Returns the window at the specified index.
     *
     * @param windowIndex The index of the window.
     * @param defaultPositionMs A default position, in milliseconds.
     * @return The window at the given index.
     */
    public abstract VdoWindow getWindow(int windowIndex, long defaultPositionMs);

    /**
     * Returns the window at the specified index.
     *
     * @param windowIndex The index of the window.
     * @return The window at the given index.
     */
    public abstract VdoWindow getWindow(int windowIndex);

}
