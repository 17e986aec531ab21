/*
 * Runs a download session that keeps one server session id per media id in the download database.
 * Its start() replaces the parent's: it always starts a worker and a download-typed sender. After
 * 50 ms on the worker, it adds the selected tracks and download location to the payload, then
 * reuses a stored session id or requests a new one. A newly obtained id starts the periodic flush
 * and is saved on the worker thread for later reuse.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadRequest;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionHandler extends DefaultSessionHandler {

    private final DbAdapter downloadStore;
    private final DownloadRequest downloadRequest;
    private final String downloadLocation;

    DownloadSessionHandler(Context context, JSONObject embedInfo, String mediaId,
                           JSONObject dimensions, String refUrl, String refVersion, String viewer,
                           DownloadRequest downloadRequest, String downloadLocation, boolean offline)
                    throws SessionException {
        // super already calls start(), so these fields are assigned after the worker thread exists
        // and its delayed task is queued.
        super(context, embedInfo, mediaId, dimensions, refUrl, refVersion, viewer, offline);
        this.downloadStore = DbAdapter.getInstance(context);
        this.downloadRequest = downloadRequest;
        this.downloadLocation = downloadLocation;
    }

    private void requestSession() {
        try {
            DeviceInfo.logDebug("DownloadSH", "sending "+payload.toString());
            // The payload sent here already holds the selected tracks, because this runs inside
            // the delayed task after addSelectedTracks.
            sendRequest(payload.toString(), sessId -> {
                if (sessId == null) {
                    Log.e("DownloadSH", "sessid not obtained");
                    return;
                }
                DeviceInfo.logDebug("DownloadSH", "sessid obtained = "+sessId);
                synchronized (DownloadSessionHandler.this) {
                    startWithSessionId(sessId);
                }
                // Saved so that a later start for the same media reuses this id instead of
                // requesting another.
                createEntry(mediaId, sessId);
            });
        } catch (IOException e) {
            Logger.error("DownloadSH", Log.getStackTraceString(new SessionException("Error creating default csh", e)));
        }
    }

    /**
     * Both paths, a stored id or a fresh one, come through here to set the update URL and begin
     * the five-second flush loop.
     */
    private void startWithSessionId(String sessId) {
        setSessionId(sessId);
        handler.post(periodicTask);
    }

    @Override
    protected void start() {
        // Unlike the parent, this does not check the offline flag.
        startWorker();
        sender = new DownloadSessionClient();

        handler.postDelayed(() -> {
            addSelectedTracks();

            String sessionId = null;
            try {
                sessionId = downloadStore.getSessionId(mediaId);
            } catch (SQLiteException e) {
                Logger.error("DownloadSH", Log.getStackTraceString(e));
            }

            if (sessionId != null) {
                startWithSessionId(sessionId);
            } else {
                requestSession();
            }
        }, 50);
    }

    private void createEntry(final String mediaId, final String sessionId) {
        // The database write is posted to the worker thread, and a false result is only logged.
        handler.post(() -> {
            final boolean created = downloadStore.saveSession(mediaId, sessionId);
            if (!created) {
                Logger.error("DownloadSH", "failed creating entry");
            }
        });
    }

    private void addSelectedTracks() {
        // Without a request, the payload gets neither tracks nor a download location.
        if (downloadRequest == null) {
            return;
        }

        final JSONObject tracksInfo = new JSONObject();

        try {
            Track audio = null, video = null;

            // The last selected audio track and the last selected video track win. For example,
            // selected indices [0, 3], with track 0 video and track 3 audio, fill both.
            for (int selected : downloadRequest.downloadSelections.selectedTrackIndices) {
                Track track = downloadRequest.downloadSelections.downloadOptions.availableTracks[selected];
                // type 1 is audio, type 2 is video
                if (track.type == Track.TYPE_AUDIO)
                    audio = track;
                if (track.type == Track.TYPE_VIDEO)
                    video = track;
            }

            final JSONObject audioInfo = new JSONObject();
            if (audio != null) {
                audioInfo.put("bitrateKbps", audio.bitrate);
                audioInfo.put("language", audio.language);
            }

            final JSONObject videoInfo = new JSONObject();
            if (video != null) {
                videoInfo.put("bitrateKbps", video.bitrate);
                videoInfo.put("height", video.height);
                videoInfo.put("width", video.width);
            }

            // Both objects are always added, and each is empty when no track of that type was
            // selected.
            tracksInfo.put("audio", audioInfo);
            tracksInfo.put("video", videoInfo);
            payload.put("selectedTracks", tracksInfo);
            if (downloadLocation != null) {
                payload.put("downloadLocation", downloadLocation);
            }
        } catch (JSONException e) {
            Logger.error("DownloadSH", Log.getStackTraceString(e));
        }
    }
}
