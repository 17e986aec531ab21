/* Stand-in for androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy (stubs/): decides retries and fallbacks of failed loads. */
package androidx.media3.exoplayer.upstream;

import androidx.annotation.Nullable;

import java.io.IOException;

public interface LoadErrorHandlingPolicy {
    int FALLBACK_TYPE_LOCATION = 1;
    int FALLBACK_TYPE_TRACK = 2;

    @Nullable
    FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo);

    /** Delay before the next retry, or {@code C.TIME_UNSET} when the error is fatal. */
    long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo);

    int getMinimumLoadableRetryCount(int dataType);

    final class FallbackOptions {
        public final int numberOfLocations;
        public final int numberOfExcludedLocations;
        public final int numberOfTracks;
        public final int numberOfExcludedTracks;

        public FallbackOptions(int numberOfLocations, int numberOfExcludedLocations, int numberOfTracks,
                               int numberOfExcludedTracks) {
            this.numberOfLocations = numberOfLocations;
            this.numberOfExcludedLocations = numberOfExcludedLocations;
            this.numberOfTracks = numberOfTracks;
            this.numberOfExcludedTracks = numberOfExcludedTracks;
        }

        public boolean isFallbackAvailable(int type) {
            return type == FALLBACK_TYPE_LOCATION
                    ? numberOfLocations - numberOfExcludedLocations > 1
                    : numberOfTracks - numberOfExcludedTracks > 1;
        }
    }

    final class FallbackSelection {
        public final int type;
        public final long exclusionDurationMs;

        /**
         * There is no check on the duration here; the library's constructor rejects a negative
         * exclusionDurationMs.
         */
        public FallbackSelection(int type, long exclusionDurationMs) {
            this.type = type;
            this.exclusionDurationMs = exclusionDurationMs;
        }
    }

    final class LoadErrorInfo {
        public final int dataType;
        public final IOException exception;
        public final int errorCount;

        /**
         * Takes the data type directly. The library's LoadErrorInfo is built from LoadEventInfo
         * and MediaLoadData and has no dataType field of its own.
         */
        public LoadErrorInfo(int dataType, IOException exception, int errorCount) {
            this.dataType = dataType;
            this.exception = exception;
            this.errorCount = errorCount;
        }
    }
}
