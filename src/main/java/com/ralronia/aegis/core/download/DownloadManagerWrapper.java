package com.ralronia.aegis.core.download;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.media3.database.DatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;

import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.session.DownloadSessionManager;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The SDK's download manager: media3's manager, with lookups by media id and every change of a
 * download reported to its analytics session ({@link DownloadSessionManager}).
 */
public class DownloadManagerWrapper extends DownloadManager {

    private static final String TAG = "DownloadManagerWrapper";

    private final Context context;
    /** The app's requests of the downloads enqueued in this process, by media id */
    private final Map<String, DownloadRequest> requests = new ConcurrentHashMap<>();

    public DownloadManagerWrapper(Context context, DatabaseProvider databaseProvider, File downloadRoot,
                                  DataSource.Factory upstreamFactory, Executor executor) {
        super(context, databaseProvider, downloadRoot, upstreamFactory, executor);
        this.context = context.getApplicationContext();
        addListener(new SessionReporter());
    }

    /**
     * @return the download of this media id, or null if there is none
     * @throws IOException if the download index cannot be read
     */
    @Nullable
    public Download getDownload(String id) throws IOException {
        return getDownloadIndex().getDownload(id);
    }

    /**
     * Remembers the app's request of a download, for its analytics session (selected tracks,
     * custom data).
     */
    public void putRequest(String mediaId, DownloadRequest request) {
        requests.put(mediaId, request);
    }

    private static String eventName(int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return "downloadQueued";
            case Download.STATE_DOWNLOADING:
                return "downloadStarted";
            case Download.STATE_COMPLETED:
                return "downloadCompleted";
            case Download.STATE_FAILED:
                return "downloadFailed";
            case Download.STATE_STOPPED:
                return "downloadStopped";
            case Download.STATE_REMOVING:
                return "downloadRemoving";
            case Download.STATE_RESTARTING:
                return "downloadRestarted";
        }
        return "downloadChanged";
    }

    private final class SessionReporter implements Listener {

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download,
                                      @Nullable Exception finalException) {
            report(download, eventName(download.state), requests.get(download.request.id));
        }

        @Override
        public void onDownloadRemoved(DownloadManager downloadManager, Download download) {
            report(download, "downloadRemoved", requests.remove(download.request.id));
        }

        private void report(Download download, String eventType, @Nullable DownloadRequest request) {
            try {
                DownloadSessionManager.getInstance().onDownloadUpdated(context, download, eventType, request);
            } catch (RuntimeException e) {
                // analytics must not stop the download
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
    }
}
