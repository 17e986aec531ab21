/* Stand-in for androidx.media3.exoplayer.offline.Downloader (stubs/): fetches one media item's streams (into a
 * cache), reporting progress; cancel() stops a running download. */
package androidx.media3.exoplayer.offline;

import java.io.IOException;

public interface Downloader {

    interface ProgressListener {
        /** contentLength is C.LENGTH_UNSET while unknown; percentDownloaded counts fetched resources. */
        void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded);
    }

    /**
     * Fetches the item, calling the listener after each resource. A cancel() ends it with
     * java.util.concurrent.CancellationException.
     */
    void download(ProgressListener progressListener) throws IOException;

    void cancel();
}
