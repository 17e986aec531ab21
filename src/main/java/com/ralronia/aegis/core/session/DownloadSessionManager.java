/*
 * Keeps one session per downloaded media id, shared process-wide, and turns download progress and
 * status callbacks into trace records on that session. A session is created lazily from license
 * token parameters stored in the download's metadata, and creation is retried on each event until
 * it succeeds. Metadata fetch failures are queued and recorded on the first session that receives
 * a download update afterwards. A removed download releases its session and deletes its stored
 * session id. The public methods hold this instance's monitor while touching the map or the queue.
 */
package com.ralronia.aegis.core.session;

import android.content.Context;
import android.util.Log;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.database.DownloadMeta;
import com.ralronia.aegis.core.database.DownloadOptionsImpl;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSessionManager {

    /**
     * Owns each session until its download is removed, when the session is released and dropped.
     */
    private final Map<String, Session> sessionsByMediaId = new HashMap<>();
    private static DownloadSessionManager instance;

    /**
     * Failures wait here until onDownloadUpdated finds a session, and each is recorded once.
     */
    private ArrayList<JSONObject> pendingMetaFailures = new ArrayList<>();

    private DownloadSessionManager() {
    }

    static public DownloadSessionManager getInstance() {
        // Created on first use.
        if (instance == null) {
            instance = new DownloadSessionManager();
        }
        return instance;
    }

    private void createSessionIfAbsent(Context context, String mediaId, DownloadMeta meta, DownloadRequest downloadRequest, String downloadLocation) {
        // Returns without creating anything when a session already exists, when meta is null, or
        // when no token parameters are stored.
        if (sessionsByMediaId.containsKey(mediaId)) return;

        if (meta == null) {
            return;
        }

        final String tokenInfo = meta.getValue("dss.lictokenparams");
        if (tokenInfo == null) {
            return;
        }

        try {
            // The stored value must be a JSON object with the string keys playbackInfo and token.
            // A missing key or invalid JSON is logged and no session is made.
            final JSONObject tokenParams = new JSONObject(tokenInfo);
            putSession(context, mediaId, tokenParams.getString("playbackInfo"), tokenParams.getString("token"), SessionFactory.getViewerId(context), downloadRequest, downloadLocation);
        } catch (JSONException e) {
            Logger.error("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    private void putSession(Context context, String mediaId, String playbackInfo, String token, String viewerId, DownloadRequest downloadRequest, String downloadLocation) {
        // customData comes from the request's download options, which must be a
        // DownloadOptionsImpl. Without a request it is null.
        String customData = downloadRequest != null ? ((DownloadOptionsImpl) downloadRequest.downloadSelections.downloadOptions).customData : null;
        try {
            // On failure the map is left unchanged, so the next event tries again.
            final Session session = SessionFactory.createOfflineSession(context, mediaId, playbackInfo, token, viewerId, downloadRequest, downloadLocation, customData, false);
            sessionsByMediaId.put(mediaId, session);
        } catch (Session.SessionException e) {
            Logger.error("DownloadSessionManager", Log.getStackTraceString(e));
        }
    }

    public void onDownloadUpdated(Context context, Download download, String eventType, DownloadRequest request) {
        synchronized (this) {
            final DownloadMeta meta = DownloadMeta.fromDownload(download, context);

            // Creation uses the download request id as the media id, while the lookup below uses
            // the status's media id.
            createSessionIfAbsent(context, download.request.id, meta, request, DownloadStatus.getDownloadStatus(download).localStorageFolder);

            DownloadStatus status = DownloadStatus.getDownloadStatus(download);
            try {
                final JSONObject params = new JSONObject();
                params.put("status", status.status);
                params.put("totalSizeBytes", status.totalSizeBytes);
                params.put("bytesDownloaded", status.bytesDownloaded);
                params.put("downloadPercent", status.downloadPercent);
                params.put("lastModifiedTimestamp", status.lastModifiedTimestamp);

                DeviceInfo.logInfo("DownloadSessionManager", "save event " + eventType);
                synchronized (this) {
                    final Session session = sessionsByMediaId.get(status.mediaInfo.mediaId);
                    if (session != null) {
                        session.recordTrace(eventType, params.toString());
                        // Queued meta failures go to whichever media first gets an update with a
                        // session. Each is recorded as a metaFailed trace, then the queue is
                        // emptied.
                        if (pendingMetaFailures != null) {
                            for (JSONObject metaFailure : pendingMetaFailures) {
                                session.recordTrace("metaFailed", metaFailure.toString());
                            }
                            pendingMetaFailures.clear();
                            pendingMetaFailures = new ArrayList<>();
                        }
                    }
                }

                // Removal releases and drops the session. It also deletes the stored session id
                // even when no session was in the map, so a later download of the same media
                // requests a new id.
                if (eventType.equals("downloadRemoved")) {
                    final String id = download.request.id;
                    if (sessionsByMediaId.containsKey(id)) {
                        Objects.requireNonNull(sessionsByMediaId.get(id)).release();
                        sessionsByMediaId.remove(id);
                    }
                    removeStoredSession(context, id);
                }
            } catch (JSONException e) {
                DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
            }
        }
    }

    private void removeStoredSession(Context context, String mediaId) {
        final DbAdapter downloadDb = DbAdapter.getInstance(context);
        downloadDb.deleteSession(mediaId);
    }

    public void onStatusEvent(Context context, DownloadStatus status, String eventType, DownloadMeta meta, DownloadRequest request, String downloadLocation) {
        synchronized (this) {
            // Unlike onDownloadUpdated, meta and location come from the caller, the reason fields
            // are recorded, and queued meta failures are left in place.
            createSessionIfAbsent(context, status.mediaInfo.mediaId, meta, request, downloadLocation);

            try {
                final JSONObject params = new JSONObject();
                params.put("status", status.status);
                params.put("reason", status.reason);
                params.put("reasonDescription", status.reasonDescription);
                params.put("lastModifiedTimestamp", status.lastModifiedTimestamp);

                DeviceInfo.logInfo("DownloadSessionManager", "save event " + eventType);
                synchronized (this) {
                    final Session session = sessionsByMediaId.get(status.mediaInfo.mediaId);
                    if (session != null) {
                        session.recordTrace(eventType, params.toString());
                    }
                }
            } catch (JSONException e) {
                DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
            }
        }
    }

    public void recordMetaFailure(int statusCode, String metaUrl, boolean usingCronet) {
        // Holds the failing URL, its status code and whether Cronet was in use.
        final JSONObject metaFailure = new JSONObject();
        try {
            metaFailure.put("metaUrl", metaUrl);
            metaFailure.put("statusCode", statusCode);
            metaFailure.put("isCronetEnabled", usingCronet);
        } catch (JSONException e) {
            DeviceInfo.logError("DownloadSessionManager", Log.getStackTraceString(e));
            return;
        }
        // Only queued here. Nothing is recorded until a later download update finds a session.
        synchronized (this) {
            pendingMetaFailures.add(metaFailure);
        }
    }
}
