/*
 * Decides how Media3 loaders react to failed loads. It chooses which fallback to take and how long
 * to exclude the failing choice, how long to wait before a retry, and how many retries a loadable
 * gets at minimum.
 */
package com.ralronia.aegis.core.events;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class RetryPolicy implements LoadErrorHandlingPolicy {
  @Nullable
  @Override
  public FallbackSelection getFallbackSelectionFor(
          FallbackOptions fallbackOptions,
          LoadErrorInfo loadErrorInfo) {
    // A failing location is excluded for five minutes and is preferred over excluding a track,
    // which lasts one minute; with neither available, null means no fallback.
    if(fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION)) {
      return new FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION, 5*60*1000);
    } else if(fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK)) {
      return new FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK, 1*60*1000);
    }
    return null;
  }

  @Override
  public long getRetryDelayMsFor(final LoadErrorInfo loadErrorInfo) {
    final IOException exception = loadErrorInfo.exception;
    // These errors are not retried: C.TIME_UNSET tells the loader to fail instead of scheduling a
    // retry.
    final boolean isFatal =
            exception instanceof ParserException
            || exception instanceof FileNotFoundException
            || exception instanceof HttpDataSource.CleartextNotPermittedException
            || exception instanceof Loader.UnexpectedLoaderException
            || DataSourceException.isCausedByPositionOutOfRange(exception);
    // The delay grows one second per earlier failure and is capped at five. The first error
    // retries at once, the third waits 2000 ms, and the seventh would wait 6000 ms but is capped
    // at 5000.
    return isFatal ? C.TIME_UNSET : Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
  }

  @Override
  public int getMinimumLoadableRetryCount(final int dataType) {
    // Progressive live loads get at least 6 retries, and every other data type gets 3.
    return (dataType == C.DATA_TYPE_MEDIA_PROGRESSIVE_LIVE) ? 6 : 3;
  }
}
