package com.ralronia.aegis.core.events;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;

/**
 * Loading of offline (downloaded) licenses.
 */
public final class OfflineLicenseLoader {

    private OfflineLicenseLoader() {
    }

    /**
     * Load error policy of offline license requests: a license server has no alternative location or
     * track to fall back to; client errors (4xx) are final, other failures are retried a few times
     * with a growing delay.
     */
    public static final class LoadErrorPolicy implements LoadErrorHandlingPolicy {

        private static final int MAX_RETRIES = 3;

        public LoadErrorPolicy() {
        }

        @Nullable
        @Override
        public FallbackSelection getFallbackSelectionFor(FallbackOptions fallbackOptions, LoadErrorInfo loadErrorInfo) {
            return null;
        }

        @Override
        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
            final IOException exception = loadErrorInfo.exception;
            if (exception instanceof HttpDataSource.InvalidResponseCodeException) {
                int responseCode = ((HttpDataSource.InvalidResponseCodeException) exception).responseCode;
                if (responseCode >= 400 && responseCode < 500) {
                    return C.TIME_UNSET;
                }
            }
            if (loadErrorInfo.errorCount > MAX_RETRIES) {
                return C.TIME_UNSET;
            }
            return Math.min(loadErrorInfo.errorCount * 1000L, 3000L);
        }

        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return MAX_RETRIES;
        }
    }
}
