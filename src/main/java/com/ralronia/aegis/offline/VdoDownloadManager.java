/*
 * Turns a chosen set of tracks into a Media3 HLS download request, lists downloads as statuses,
 * and removes downloads with their database rows. enqueue reads the meta JSON held by
 * DownloadOptionsImpl and maps each selected track to a stream key or to an extra file. It
 * rewrites the meta so captions, poster, manifest and scrubbing preview point into the media's
 * local folder, then packs everything into the request's data bytes. It stores the request with
 * the download manager wrapper and sends it to VdoDownloadService. query and getSavedMediaItems
 * read the same download index, split it on the saved-offline flag and post the result through a
 * Handler.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.StreamKey;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadService;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.database.DownloadOptionsImpl;
import com.ralronia.aegis.core.database.OptionsLoader;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.core.download.DownloadManagerWrapper;
import com.ralronia.aegis.core.drm.DrmConfig;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads media for offline playback and manages the downloads.
 * <pre>
 *     VdoDownloadManager manager = VdoDownloadManager.getInstance(context);
 *     manager.enqueue(new DownloadRequest.Builder(new DownloadSelections(options, indices)).build());
 *     manager.query(new VdoDownloadManager.Query(), statuses -> { ... });
 * </pre>
 * A download is stored in its own folder under the download location, see {@link #enqueue}.
 */
public final class VdoDownloadManager {

    private static final String TAG = "VdoDownloadManager";

    /**
     * One shared instance; it is rebuilt whenever getInstance receives a different context object.
     */
    private static VdoDownloadManager instance;

    private final Context context;

    private VdoDownloadManager(Context context) {
        this.context = context;
    }

    public static synchronized VdoDownloadManager getInstance(Context context) {
        // Falls back to the given context when getApplicationContext returns null.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Contexts are compared by identity, and the method is synchronized, so two threads cannot
        // each create an instance.
        if (instance == null || instance.context != app) {
            instance = new VdoDownloadManager(app);
        }
        return instance;
    }

    /**
     * Which downloads a query returns: a new Query matches every download.
     */
    public static class Query {
        public Query() {
        }
    }

    /**
     * Receives the result of a query, on the thread that made it.
     */
    public interface QueryResultListener {
        void onQueryResult(List<DownloadStatus> statusList);
    }

    /**
     * Statuses of the downloads requested through {@link #enqueue} (not those saved offline by the
     * player, see {@link #getSavedMediaItems}); downloads being removed are left out.
     */
    public void query(@NonNull Query query, @NonNull QueryResultListener listener) {
        // The Query is not read: every download in the index is considered, then only those not
        // marked saved offline are kept.
        deliver(listener, statuses(false));
    }

    /**
     * Statuses of the downloads marked as saved offline (the "saved_offline" flag of their data).
     */
    public void getSavedMediaItems(@NonNull Query query, @NonNull QueryResultListener listener) {
        deliver(listener, statuses(true));
    }

    /**
     * Downloads the tracks the request selects, with the media's poster and the selected captions,
     * through {@link VdoDownloadService}. The files go to
     * {@code <download location>/<media id>/}: {@code master.m3u8} (the local master playlist),
     * its variant/rendition folders, {@code captions/} and {@code poster.*}. The download's data
     * holds the meta ("dlspec" / "dss.meta") rewritten to play those files.
     *
     * @throws IllegalArgumentException if the selections were not made from options received from
     *                                  {@link OptionsDownloader}
     */
    public void enqueue(@NonNull DownloadRequest request) throws IllegalArgumentException {
        DownloadSelections selections = request.downloadSelections;
        // Only DownloadOptionsImpl carries the meta, track URLs, manifest URL, poster and OTP used
        // below.
        if (!(selections.downloadOptions instanceof DownloadOptionsImpl)) {
            throw new IllegalArgumentException("download options were not received from OptionsDownloader");
        }
        DownloadOptionsImpl options = (DownloadOptionsImpl) selections.downloadOptions;
        String mediaId = options.mediaInfo.mediaId;
        DownloadManagerWrapper manager = DownloadComponents.getDownloadManager(context);
        File folder = manager.getDownloadFolder(mediaId);
        File manifest = manager.getLocalManifestFile(mediaId);

        List<StreamKey> streamKeys = new ArrayList<>();
        List<androidx.media3.exoplayer.offline.DownloadRequest.ExtraFile> extraFiles = new ArrayList<>();
        byte[] data;
        try {
            JSONObject meta = new JSONObject(options.meta);
            JSONArray metaCaptions = meta.optJSONArray("captions");
            JSONArray keptCaptions = new JSONArray();
            // DownloadSelections has already range-checked every index, so the array lookup stays
            // in bounds.
            for (int index : selections.selectedTrackIndices) {
                Track track = options.availableTracks[index];
                if (track.type == Track.TYPE_VIDEO) {
                    // The first StreamKey argument is the group: 0 video, 1 audio, 2 captions. For
                    // example, a selected audio track with streamIndex 2 becomes StreamKey(1, 2).
                    streamKeys.add(new StreamKey(0, track.streamIndex));
                } else if (track.type == Track.TYPE_AUDIO) {
                    streamKeys.add(new StreamKey(1, track.streamIndex));
                } else if (track.type == Track.TYPE_CAPTIONS) {
                    // Captions from the meta's own group are fetched as extra files. Any other
                    // caption track is a rendition of the manifest and gets a stream key in group
                    // 2.
                    if (OptionsLoader.META_CAPTIONS_GROUP.equals(track.groupId) && metaCaptions != null) {
                        // the meta's caption file is fetched beside the media and the meta points at it
                        String path = "captions/" + index + "_"
                                + String.valueOf(track.language).replaceAll("[^A-Za-z0-9_-]", "_") + ".vtt";
                        // For example, index 4 with language "en US" gives "captions/4_en_US.vtt".
                        // A null language gives "captions/4_null.vtt", because String.valueOf
                        // turns null into "null".
                        extraFiles.add(new androidx.media3.exoplayer.offline.DownloadRequest.ExtraFile(
                                Uri.parse(options.trackUrls[index]), path));
                        // streamIndex is used as a position in the meta's captions array, and a
                        // position out of range throws JSONException. The entry is copied through
                        // toString before its url is changed.
                        JSONObject caption = new JSONObject(metaCaptions.getJSONObject(track.streamIndex).toString());
                        caption.put("url", Uri.fromFile(new File(folder, path)).toString());
                        keptCaptions.put(caption);
                    } else {
                        streamKeys.add(new StreamKey(2, track.streamIndex));
                    }
                }
            }
            // Meta captions that were not selected are dropped. If none was selected, the meta
            // keeps an empty captions array.
            if (metaCaptions != null) {
                meta.put("captions", keptCaptions);
            }
            // Creates "h6" when the meta lacks it, so the local manifest URI is always written.
            JSONObject h6 = meta.optJSONObject("h6");
            if (h6 == null) {
                h6 = new JSONObject();
                meta.put("h6", h6);
            }
            h6.put("manifest", Uri.fromFile(manifest).toString());

            // Stays empty when the options have no poster URL.
            String posterPath = "";
            if (options.posterUrl != null) {
                String path = "poster" + extension(options.posterUrl, ".jpg");
                extraFiles.add(new androidx.media3.exoplayer.offline.DownloadRequest.ExtraFile(
                        Uri.parse(options.posterUrl), path));
                posterPath = new File(folder, path).getAbsolutePath();
                JSONArray posters = new JSONArray();
                // The poster url in the meta is a plain absolute path. The caption and scrubbing
                // urls are file URIs.
                posters.put(new JSONObject().put("url", posterPath).put("height", options.posterHeight));
                meta.put("posters", posters);
            }

            String scrubPath = "";
            // optString gives "" when the key is missing, which skips the scrubbing file.
            String scrubbingPreviewUrl = meta.optString("scrubbingPreviewUrl", "");
            if (!scrubbingPreviewUrl.isEmpty()) {
                String path = "scrubbing" + extension(scrubbingPreviewUrl, ".vtt");
                extraFiles.add(new androidx.media3.exoplayer.offline.DownloadRequest.ExtraFile(
                        Uri.parse(scrubbingPreviewUrl), path));
                scrubPath = Uri.fromFile(new File(folder, path)).toString();
            }

            // The playback info and OTP are stored as a JSON string inside dlspec.
            JSONObject licenseTokenParams = new JSONObject();
            licenseTokenParams.put("playbackInfo", options.playbackInfo);
            licenseTokenParams.put("token", options.otp);
            JSONObject dlspec = new JSONObject();
            // The meta is stored as a string inside dlspec, and dlspec as a string inside the data
            // JSON. Readers must parse each level in turn.
            dlspec.put("dss.meta", meta.toString());
            dlspec.put("dss.loc", manifest.getAbsolutePath());
            dlspec.put("dss.lictokenparams", licenseTokenParams.toString());

            String title = options.mediaInfo.title;
            String description = options.mediaInfo.description;
            JSONObject json = new JSONObject();
            json.put("title", title);
            // The notification texts fall back to the media's own title and description when the
            // request gives none.
            json.put("displayTitle", request.notificationTitle != null ? request.notificationTitle : title);
            json.put("description", description);
            json.put("displayDescription",
                    request.notificationDescription != null ? request.notificationDescription : description);
            json.put("posterPath", posterPath);
            json.put("localStorageFolder", folder.getAbsolutePath());
            // New downloads start unflagged, so they appear in query and not in
            // getSavedMediaItems.
            json.put("saved_offline", false);
            json.put("dlspec", dlspec.toString());
            json.put("securityLevel", DrmConfig.MediaSourceRequest.NOT_SET.name());
            json.put("scrub_path", scrubPath);
            data = json.toString().getBytes(Charsets.UTF_8);
        } catch (JSONException e) {
            // Any JSON failure, including an out-of-range caption position, surfaces here. Nothing
            // has been stored or sent at that point.
            throw new IllegalArgumentException("download options hold an unreadable meta", e);
        }

        // The request is keyed by media id and points at the remote master manifest. The stream
        // keys limit which renditions are fetched.
        androidx.media3.exoplayer.offline.DownloadRequest downloadRequest =
                new androidx.media3.exoplayer.offline.DownloadRequest.Builder(mediaId, Uri.parse(options.manifestUrl))
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setStreamKeys(streamKeys)
                        .setExtraFiles(extraFiles)
                        .setData(data)
                        .build();
        manager.putRequest(mediaId, request);
        // The final false asks DownloadService not to start as a foreground service.
        DownloadService.sendAddDownload(context, VdoDownloadService.class, downloadRequest, false);
    }

    /**
     * Removes each download: its files, its entry and its rows (analytics session, deletion entry).
     * Ids without a download are ignored.
     */
    public void remove(String... mediaIds) {
        DownloadManagerWrapper manager = DownloadComponents.getDownloadManager(context);
        DbAdapter db = DbAdapter.getInstance(context);
        for (String mediaId : mediaIds) {
            // Null ids are skipped, not treated as errors.
            if (mediaId == null) {
                continue;
            }
            Download download;
            try {
                // A failed index read is logged, and only that id is skipped; the loop goes on
                // with the rest.
                download = manager.getDownload(mediaId);
            } catch (IOException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                continue;
            }
            if (download == null) {
                continue;
            }
            // The Media3 removal is requested first, then the session and deletion-entry rows for
            // the id are deleted.
            manager.removeDownload(mediaId);
            db.deleteSession(mediaId);
            db.deleteDeletionEntry(mediaId);
        }
    }

    /**
     * @return the time each of the media was last played, by media id (media never played are absent)
     */
    @SuppressWarnings("unchecked")
    public Map<String, Date> getMediaIdLastPlayedTimeMap(String... mediaIds) {
        return DbAdapter.getInstance(context).getLastPlayedDates(mediaIds);
    }

    /**
     * Serves both queries. An index read failure is logged and yields an empty list, so the
     * listener is still called.
     */
    private List<DownloadStatus> statuses(boolean savedOffline) {
        List<Download> downloads;
        try {
            downloads = DownloadComponents.getDownloadManager(context).getDownloadIndex().getDownloads();
        } catch (IOException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            downloads = Collections.emptyList();
        }
        List<DownloadStatus> statuses = new ArrayList<>();
        for (Download download : downloads) {
            // Downloads being removed are left out of both lists.
            if (download.state == Download.STATE_REMOVING) {
                continue;
            }
            DownloadStatus status = DownloadStatus.getDownloadStatus(download);
            // The flag picks between the two queries: false for query, true for
            // getSavedMediaItems.
            if (status.isSavedOffline == savedOffline) {
                statuses.add(status);
            }
        }
        return statuses;
    }

    private static void deliver(QueryResultListener listener, List<DownloadStatus> statuses) {
        // The result is always posted, never delivered inline, so the listener runs after the
        // query method has returned. A thread without a looper gets its result on the main thread.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> listener.onQueryResult(statuses));
    }

    private static String extension(String url, String fallback) {
        String last = Uri.parse(url).getLastPathSegment();
        // Falls back when there is no last segment, no dot, or the suffix with its dot exceeds 6
        // characters. For example, "poster.jpeg" gives ".jpeg" (5 characters), while
        // "thumbs.sprite-large" falls back (13 characters). The query string is not part of the
        // path segment.
        if (last == null || last.lastIndexOf('.') < 0 || last.length() - last.lastIndexOf('.') > 6) {
            return fallback;
        }
        // Removes every character other than letters, digits and dots from the kept suffix.
        return last.substring(last.lastIndexOf('.')).replaceAll("[^A-Za-z0-9.]", "");
    }
}
