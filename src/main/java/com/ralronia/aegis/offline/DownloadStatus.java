/*
 * Turns a media3 Download into a record of progress, sizes, timestamps and display metadata, and
 * maps between media3 download states and the integer status codes listed below. Every field is
 * final except lastPlayedAt and isSavedOffline. getDownloadStatus, getOfflineScrubbingPreviewUrl
 * and getSecurityLevel each parse the request's custom data bytes as UTF-8 JSON on their own,
 * logging and falling back to defaults when parsing fails. isExpired looks the download up again
 * by media id and picks a Widevine security level from that JSON. It then asks an
 * OfflineLicenseHelper built in getLicenseDurations how long the stored license has left, retrying
 * once with the other level when the DRM session fails. isExpired and isLicenseExpired synchronize
 * on the instance, so concurrent expiry checks on one status run one at a time.
 */
package com.ralronia.aegis.offline;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.Download;

import com.google.common.base.Charsets;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.core.download.DownloadManagerWrapper;
import com.ralronia.aegis.core.drm.DrmConfig.MediaSourceRequest;
import com.ralronia.aegis.core.events.OfflineLicenseLoader;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.media.MediaInfo;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data used to represent download status for a download-id.
 * <p>
 * Status codes: 1 unknown, 2 pending, 3 running, 4 paused, 5 completed, 6 failed,
 * 7 removing, 8 restarting.
 */
public final class DownloadStatus {

    /** video or media description info*/
    public final MediaInfo mediaInfo;

    /** local path where download files are stored */
    public final String localStorageFolder;

    /** download status */
    public final int status;

    /** reason code for a paused or failed download */
    @Nullable
    public final int reason;

    /** string description for the reason code */
    @Nullable
    public final String reasonDescription;

    /** size in bytes */
    public final long totalSizeBytes;

    /** total bytes downloaded */
    public final long bytesDownloaded;

    /** percentage downloaded */
    public final int downloadPercent;

    /** timestamp when the download was initialized (in milliseconds) */
    public final long creationTimestamp;

    /** timestamp of last updated download status */
    public final long lastModifiedTimestamp;

    /** timestamp of last played */
    @Nullable
    public Date lastPlayedAt;

    /** Flag to indicate the download is marked as saved offline. */
    public boolean isSavedOffline;

    /** poster url of this download status */
    public final String poster;

    /**
     * a concise title describing the saved download
     * */
    public final String displayTitle;

    /**
     * optional description text specified as part of saved downloads
     * */
    public final String displayDescription;

    /**
     * Sentinel -1; the completed, pending and running factories pass it in the reason slot, so
     * those statuses carry -1 as their reason rather than a caller-supplied code.
     */
    public static final int PERCENTAGE_UNSET = -1;

    /**
     * Builds a status with code 5 (completed). The reason is set to PERCENTAGE_UNSET and
     * reasonDescription, displayTitle and displayDescription to null, so only the caller's sizes,
     * percent, poster and flag carry over.
     */
    public static DownloadStatus createForCompleted(@NonNull MediaInfo mediaInfo,
                                                    @NonNull String localStorageFolder,
                                                    long creationTimestamp,
                                                    long lastModifiedTimestamp,
                                                    long totalSizeBytes,
                                                    long bytesDownloaded,
                                                    int downloadPercent,
                                                    @Nullable String poster,
                                                    boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder,
                5,
                PERCENTAGE_UNSET, null,
                creationTimestamp, lastModifiedTimestamp, totalSizeBytes,
                bytesDownloaded, downloadPercent,
                poster, isSavedOffline, null, null);
    }

    /**
     * Builds a status with code 2 (pending) whose bytesDownloaded and downloadPercent start at 0
     * and whose poster and display texts are null; the caller supplies only timestamps, the
     * expected total size and the saved-offline flag.
     */
    public static DownloadStatus createForPending(@NonNull MediaInfo mediaInfo,
                                                  @NonNull String localStorageFolder,
                                                  long creationTimestamp,
                                                  long lastModifiedTimestamp,
                                                  long totalSizeBytes,
                                                  boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder,
                2,
                PERCENTAGE_UNSET, null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalSizeBytes,
                0, 0,
                null,
                isSavedOffline,
                null,
                null
        );
    }

    /**
     * Code 3 (running); same shape as the completed factory but keeps the caller's live byte count
     * and percent.
     */
    public static DownloadStatus createForRunning(@NonNull MediaInfo mediaInfo,
                                                  @NonNull String localStorageFolder,
                                                  long creationTimestamp,
                                                  long lastModifiedTimestamp,
                                                  long totalSizeBytes,
                                                  long bytesDownloaded,
                                                  int downloadPercent,
                                                  @Nullable String poster,
                                                  boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder,
                3,
                PERCENTAGE_UNSET, null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalSizeBytes,
                bytesDownloaded,
                downloadPercent,
                poster,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Code 4 (paused); unlike the factories above it stores the caller's reason code, while
     * reasonDescription stays null.
     */
    public static DownloadStatus createForPaused(@NonNull MediaInfo mediaInfo,
                                                 @NonNull String localStorageFolder,
                                                 int reason,
                                                 long creationTimestamp,
                                                 long lastModifiedTimestamp,
                                                 long totalSizeBytes,
                                                 long bytesDownloaded,
                                                 int downloadPercent,
                                                 @Nullable String poster,
                                                 boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder,
                4,
                reason, null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalSizeBytes,
                bytesDownloaded,
                downloadPercent,
                poster,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Code 6 (failed); the only factory that forwards a caller's reasonDescription alongside the
     * reason code.
     */
    public static DownloadStatus createForFailed(@NonNull MediaInfo mediaInfo,
                                                 @NonNull String localStorageFolder,
                                                 @Nullable int reason,
                                                 @Nullable String reasonDescription,
                                                 long creationTimestamp,
                                                 long lastModifiedTimestamp,
                                                 long totalSizeBytes,
                                                 long bytesDownloaded,
                                                 int downloadPercent,
                                                 @Nullable String poster,
                                                 boolean isSavedOffline) {
        return new DownloadStatus(mediaInfo, localStorageFolder,
                6,
                reason, reasonDescription,
                creationTimestamp,
                lastModifiedTimestamp,
                totalSizeBytes,
                bytesDownloaded,
                downloadPercent,
                poster,
                isSavedOffline,
                null,
                null);
    }

    /**
     * Assigns each argument to its field without validation; lastPlayedAt is not among them, so it
     * starts null until a caller sets it.
     */
    public DownloadStatus(@NonNull MediaInfo mediaInfo,
                          @NonNull String localStorageFolder,
                          int status,
                          @Nullable int reason,
                          @Nullable String reasonDescription,
                          long creationTimestamp,
                          long lastModifiedTimestamp,
                          long totalSizeBytes,
                          long bytesDownloaded,
                          int downloadPercent,
                          @Nullable String poster,
                          boolean isSavedOffline,
                          String displayTitle,
                          String displayDescription) {
        this.mediaInfo = mediaInfo;
        this.localStorageFolder = localStorageFolder;
        this.status = status;
        this.reason = reason;
        this.reasonDescription = reasonDescription;
        this.totalSizeBytes = totalSizeBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.downloadPercent = downloadPercent;
        this.creationTimestamp = creationTimestamp;
        this.lastModifiedTimestamp = lastModifiedTimestamp;
        this.poster = poster;
        this.isSavedOffline = isSavedOffline;
        this.displayTitle = displayTitle;
        this.displayDescription = displayDescription;
    }

    /**
     * Builds a status from a media3 Download. The state goes through getStatus, and sizes and
     * timestamps come straight from the Download. Title, poster, folder, saved-offline flag and
     * duration come from JSON stored in the request's data bytes. If that JSON is unreadable,
     * every metadata value keeps its initial null, false or 0.
     */
    public static DownloadStatus getDownloadStatus(@NonNull Download download) {

        androidx.media3.exoplayer.offline.DownloadRequest downloadRequest = download.request;

        int state = DownloadStatus.getStatus(download.state);

        // Defaults used whenever the JSON or one of its keys is missing; the final copies further
        // down freeze whatever values survive parsing.
        String drmLocalStorageFolder = null;
        String drmDisplayTitle = null;
        String drmDisplayDescription = null;
        boolean drmSavedOffline = false;
        String description = null;
        String title = null;
        long duration = 0L;
        String poster = null;

        JSONObject json;
        try {
            String customData = new String(download.request.data, Charsets.UTF_8);
            json = new JSONObject(customData);
        } catch (JSONException e) {
            json = null;
            Logger.error("DownloadStatus", Log.getStackTraceString(e));
        }
        if (null != json) {
            // optString and optBoolean do not throw for absent keys, so the exceptions here come
            // from getString on dlspec or dss.meta or from parsing those nested strings. Because
            // those reads come last, the fields read before them keep their values when the nested
            // lookup fails.
            try {
                title = json.optString("title");
                drmDisplayTitle = json.optString("displayTitle");
                poster = json.optString("posterPath");
                drmLocalStorageFolder = json.optString("localStorageFolder");
                drmSavedOffline = json.optBoolean("saved_offline", false);

                description = json.optString("description");
                drmDisplayDescription = json.optString("displayDescription");
                // dlspec is itself a JSON string stored as a value, so it is parsed a second time,
                // and its dss.meta entry a third time.
                JSONObject dlSpec = new JSONObject(json.getString("dlspec"));
                JSONObject metaInfo = new JSONObject(dlSpec.getString("dss.meta"));
                // The stored duration is in seconds and is scaled to milliseconds: "90" becomes
                // 90000, and a missing duration key yields 0.
                duration = Long.parseLong(metaInfo.optString("duration", "0")) * 1000;
            } catch (JSONException e) {
                Logger.error("DownloadStatus", Log.getStackTraceString(e));
            }
        }
        final String posterPath = poster;
        final String localStorageFolder = drmLocalStorageFolder;
        final String displayTitle = drmDisplayTitle;
        final String displayDescription = drmDisplayDescription;
        final boolean isSavedOffline = drmSavedOffline;

        // The float percentage is rounded, then capped at 100. For example, 99.6 becomes 100 and
        // 100.3 becomes 100, while media3's unset value of -1 stays -1 for downloads that are not
        // completed.
        int percentDownloaded = Math.round(download.getPercentDownloaded());
        percentDownloaded = Math.min(percentDownloaded, 100);
        // round off percentage to exact 100 for completed downloads
        if (percentDownloaded < 100 && download.state == Download.STATE_COMPLETED) {
            // A completed download whose percentage rounds to 99 or reports -1 is still shown as
            // 100 percent.
            percentDownloaded = 100;
        }
        final int downloadPercent = percentDownloaded;

        // contentLength can be C.LENGTH_UNSET while the size is not yet known, and it is passed
        // through as is.
        final long totalSizeBytes = download.contentLength,
                bytesDownloaded = download.getBytesDownloaded(),
                creationTimestamp = download.startTimeMs,
                lastModifiedTimestamp = download.updateTimeMs;

        // The media id comes from the request's MediaItem; isExpired later passes
        // mediaInfo.mediaId to getDownload to find this same Download again.
        MediaInfo mediaInfo = new MediaInfo(
                2,
                downloadRequest.toMediaItem().mediaId,
                title,
                description,
                duration
        );

        // The reason slot always receives 1001 and reasonDescription null, whatever state the
        // download is in.
        return new DownloadStatus(mediaInfo, localStorageFolder,
                state,
                1001,
                null,
                creationTimestamp,
                lastModifiedTimestamp,
                totalSizeBytes,
                bytesDownloaded,
                downloadPercent,
                posterPath,
                isSavedOffline,
                displayTitle,
                displayDescription);
    }

    /**
     * Reads scrub_path from the request's JSON data. If the bytes are not valid JSON, the error is
     * logged and the initial value is returned unchanged.
     */
    public static String getOfflineScrubbingPreviewUrl(@NonNull Download download) {

        String scrubbingPreviewUrl = "";

        JSONObject json;
        try {
            String customData = new String(download.request.data, Charsets.UTF_8);
            json = new JSONObject(customData);
        } catch (JSONException e) {
            json = null;
            Logger.error("DownloadStatus", Log.getStackTraceString(e));
        }
        if (null != json) {
            scrubbingPreviewUrl = json.optString("scrub_path");
        }

        return scrubbingPreviewUrl;
    }

    /**
     * Maps the securityLevel string in the request's JSON to an enum value. Only the exact strings
     * L1 and L3 match, so a missing key, different casing or any other text leaves NOT_SET, which
     * isExpired then replaces with its own default.
     */
    public static MediaSourceRequest getSecurityLevel(
            @NonNull androidx.media3.exoplayer.offline.DownloadRequest downloadRequest) {
        MediaSourceRequest securityLevel = MediaSourceRequest.NOT_SET;
        JSONObject json;
        try {
            String customData = new String(downloadRequest.data, Charsets.UTF_8);
            json = new JSONObject(customData);
        } catch (JSONException e) {
            json = null;
            Logger.error("DownloadStatus", Log.getStackTraceString(e));
        }
        if (null != json) {
            String securityLevelKey = "";
            // has() is checked first so a missing key produces no log; a failing getString is
            // logged only as a warning and leaves the key unmatched.
            if (json.has("securityLevel")) {
                try {
                    securityLevelKey = json.getString("securityLevel");
                } catch (JSONException e) {
                    Logger.warning("DownloadStatus", Log.getStackTraceString(e));
                }
            }
            // read the security level if found
            if ("L1".equals(securityLevelKey)) {
                securityLevel = MediaSourceRequest.L1;
            }

            if ("L3".equals(securityLevelKey)) {
                securityLevel = MediaSourceRequest.L3;
            }
        }
        return securityLevel;
    }

    /**
     * Returns true when no Download with this media id can be found, and otherwise asks the DRM
     * stack for the stored license's remaining time. An IOException from the lookup is logged and
     * treated like a missing download. Only a DrmSessionException triggers the retry with the
     * other security level.
     */
    public synchronized boolean isExpired(Context context) {
        // The same factory, with a fixed user agent, backs the HTTP DRM callback in both attempts.
        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent("DownloadStatus");

        DownloadManagerWrapper downloadManagerWrapper = DownloadComponents.getDownloadManager(context);
        Download download = null;
        try {
            download = downloadManagerWrapper.getDownload(mediaInfo.mediaId);
        } catch (IOException e) {
            Logger.error("DownloadStatus", Log.getStackTraceString(e));
        }
        if (download == null) {
            return true;
        }

        androidx.media3.exoplayer.offline.DownloadRequest downloadRequest = download.request;
        byte[] keySetId = downloadRequest.keySetId;
        MediaSourceRequest securityLevel = DownloadStatus.getSecurityLevel(downloadRequest);
        if (securityLevel == MediaSourceRequest.NOT_SET) {
            // default to L1 when no security level was saved
            securityLevel = MediaSourceRequest.L1;
        }

        try {
            return isLicenseExpired(keySetId, securityLevel, factory);
        } catch (DrmSession.DrmSessionException drmException) {
            // The fallback level is the opposite of the one just tried: L1 falls back to L3, and
            // L3 falls back to L1.
            MediaSourceRequest alternativeSecurityLevel;
            if (securityLevel == MediaSourceRequest.L1) {
                // If default security level is L1, then we will try with L3
                alternativeSecurityLevel = MediaSourceRequest.L3;
            } else {
                // Otherwise we will try with L1
                alternativeSecurityLevel = MediaSourceRequest.L1;
            }
            try {
                // If the second attempt also fails, the first error is logged and the license is treated as not expired
                return isLicenseExpired(keySetId, alternativeSecurityLevel, factory);
            } catch (DrmSession.DrmSessionException e) {
                // The crash record pairs the first exception with the alternative level that also
                // failed; the second exception is not recorded.
                JSONObject customData = new JSONObject();
                try {
                    customData.put("securityLevel", alternativeSecurityLevel);
                    DbAdapter.getInstance(context).logCrash(drmException, customData.toString(), true);
                } catch (JSONException jsonE) {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * The helper returns the license and playback durations remaining in seconds, and the smaller
     * one decides. For example, 3600 and 0 gives 0 and counts as expired, while 3600 and 120 gives
     * 120 and does not.
     */
    private synchronized boolean isLicenseExpired(
            byte[] keySetId,
            MediaSourceRequest securityLevel,
            HttpDataSource.Factory factory
    ) throws DrmSession.DrmSessionException {
        Pair<Long, Long> licenseDurationRemainingSec = getLicenseDurations(factory, keySetId, securityLevel);
        long remainingSeconds = Math.min(licenseDurationRemainingSec.first, licenseDurationRemainingSec.second);
        return remainingSeconds <= 0L;
    }

    /**
     * Builds a separate Widevine session manager for one query. L1 uses the default
     * FrameworkMediaDrm provider. L3 creates a new FrameworkMediaDrm and forces its securityLevel
     * property to L3, returning a DummyExoMediaDrm if Widevine is unsupported. Load errors follow
     * OfflineLicenseLoader's policy, and key requests go through an HttpMediaDrmCallback using the
     * given factory.
     */
    private Pair<Long, Long> getLicenseDurations(HttpDataSource.Factory factory, byte[] keySetId, MediaSourceRequest securityLevel) throws DrmSession.DrmSessionException {
        // license duration helper, released once asked
        OfflineLicenseHelper helper = new OfflineLicenseHelper(
                new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(
                        C.WIDEVINE_UUID,
                        securityLevel == MediaSourceRequest.L1 ?
                                FrameworkMediaDrm.DEFAULT_PROVIDER :
                                uuid -> {
                                    try {
                                        FrameworkMediaDrm frameworkMediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                                        frameworkMediaDrm.setPropertyString("securityLevel", "L3");
                                        return frameworkMediaDrm;
                                    } catch (UnsupportedDrmException e) {
                                        return new DummyExoMediaDrm();
                                    }
                                }
                ).setLoadErrorHandlingPolicy(new OfflineLicenseLoader.LoadErrorPolicy()).setKeyRequestParameters(null).build(new HttpMediaDrmCallback(null, false, factory)),
                new DrmSessionEventListener.EventDispatcher()
        );
        // The finally block releases the helper even when the query throws, so a failed attempt
        // does not keep its DRM resources before isExpired retries.
        try {
            return helper.getLicenseDurationRemainingSec(keySetId);
        } finally {
            helper.release();
        }
    }

    /**
     * Inverse of getStatus for the listed codes. 1 (unknown), 6 (failed) and any unlisted value
     * all map to STATE_FAILED, so getStatus(getState(1)) returns 6, not 1.
     */
    public static int getState(int status) {
        switch (status) {
            case 2:
                return Download.STATE_QUEUED;
            case 3:
                return Download.STATE_DOWNLOADING;
            case 4:
                return Download.STATE_STOPPED;
            case 5:
                return Download.STATE_COMPLETED;
            case 7:
                return Download.STATE_REMOVING;
            case 8:
                return Download.STATE_RESTARTING;
        }
        return Download.STATE_FAILED;
    }

    /**
     * Converts a media3 state to the status codes in the class description; any state not listed
     * falls through to 1 (unknown).
     */
    public static int getStatus(int state) {
        switch (state) {
            case Download.STATE_QUEUED:
                return 2;
            case Download.STATE_STOPPED:
                return 4;
            case Download.STATE_DOWNLOADING:
                return 3;
            case Download.STATE_COMPLETED:
                return 5;
            case Download.STATE_FAILED:
                return 6;
            case Download.STATE_REMOVING:
                return 7;
            case Download.STATE_RESTARTING:
                return 8;
        }
        return 1;
    }
}
