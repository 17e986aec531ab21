/* Stand-in for androidx.media3.exoplayer.offline.Download (stubs/): a snapshot of one download's request, state,
 * times and byte counts. */
package androidx.media3.exoplayer.offline;

import androidx.media3.common.C;

public final class Download {

    public static final int STATE_QUEUED = 0;
    public static final int STATE_STOPPED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_COMPLETED = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_REMOVING = 5;
    public static final int STATE_RESTARTING = 7;

    public static final int FAILURE_REASON_NONE = 0;
    public static final int FAILURE_REASON_UNKNOWN = 1;

    public static final int STOP_REASON_NONE = 0;

    /** Percentage value when unknown. */
    public static final float PERCENTAGE_UNSET = -1f;

    public final DownloadRequest request;
    public final int state;
    public final long startTimeMs;
    public final long updateTimeMs;
    /** Total bytes of the download, or C.LENGTH_UNSET until known (it is known once completed). */
    public final long contentLength;
    public final int stopReason;
    public final int failureReason;
    private final long bytesDownloaded;
    private final float percentDownloaded;

    /**
     * Unlike the Media3 constructor, this one checks nothing. It accepts a failure reason other
     * than FAILURE_REASON_NONE outside STATE_FAILED, no failure reason in STATE_FAILED, and a stop
     * reason in any state. It also takes the byte count and percentage directly rather than
     * through a DownloadProgress.
     */
    public Download(DownloadRequest request, int state, long startTimeMs, long updateTimeMs, long contentLength,
                    int stopReason, int failureReason, long bytesDownloaded, float percentDownloaded) {
        this.request = request;
        this.state = state;
        this.startTimeMs = startTimeMs;
        this.updateTimeMs = updateTimeMs;
        this.contentLength = contentLength;
        this.stopReason = stopReason;
        this.failureReason = failureReason;
        this.bytesDownloaded = bytesDownloaded;
        this.percentDownloaded = percentDownloaded;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /** Percentage downloaded (0-100), or PERCENTAGE_UNSET. */
    public float getPercentDownloaded() {
        return percentDownloaded;
    }

    /** Completed or failed. */
    public boolean isTerminalState() {
        return state == STATE_COMPLETED || state == STATE_FAILED;
    }

    Download withState(int newState, long nowMs, int newFailureReason) {
        return new Download(request, newState, startTimeMs, nowMs, contentLength, stopReason, newFailureReason,
                bytesDownloaded, percentDownloaded);
    }

    Download withProgress(long nowMs, long newContentLength, long newBytesDownloaded, float newPercent) {
        return new Download(request, state, startTimeMs, nowMs, newContentLength, stopReason, failureReason,
                newBytesDownloaded, newPercent);
    }

    @Override
    public String toString() {
        return "Download[" + request.id + ", state " + state + ", " + bytesDownloaded + "/"
                + (contentLength == C.LENGTH_UNSET ? "?" : String.valueOf(contentLength)) + " bytes, "
                + percentDownloaded + "%]";
    }
}
