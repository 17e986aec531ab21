/*
 * Plays one player view's media: load takes the meta from the database cache or a MetaFetcher, or
 * for offline media from the completed download and its stored annotation, then startPlayer wraps
 * it in PlaybackParams and loadPlayback gives it to a new NonSecurePlayer built by newPlayer. The
 * current load lives in initParams, basePlayer, metaFetcher and adbMonitor. Asynchronous callbacks
 * compare themselves with these fields to drop results of a load that was replaced, and cancelLoad
 * clears the fields before each new load. Events of the current BasePlayer return through the
 * Relay to every registered listener. After release, load and loadPlayback throw.
 */
package com.ralronia.aegis.core.events;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.MetaFetcher;
import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.database.DownloadMeta;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.core.init.MediaItemDetail;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.player.AudioFocusHelper;
import com.ralronia.aegis.core.request.CaptionSearcher;
import com.ralronia.aegis.core.request.MediaInfoUtils;
import com.ralronia.aegis.core.security.AdbMonitor;
import com.ralronia.aegis.core.session.Session;
import com.ralronia.aegis.core.session.SessionManager;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlaybackState;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerSetting;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link com.ralronia.aegis.player.VdoPlayer} a {@link com.ralronia.aegis.player.VdoPlayerView}
 * hands out. It fetches the meta of each load ({@link MetaFetcher}), or reads it from the download
 * for offline media, and plays it through a {@link NonSecurePlayer} on the view's media3 player (the
 * player of its {@link VdoPlaybackSession}, or a controller of the playback service). It reports to
 * the app's listeners, the controls view, and the view's video size and watermark listeners.
 */
public class VdoPlayerImpl implements PlayerController {

    /**
     * Tag for the Logger calls of this class.
     */
    private static final String TAG = "VdoPlayerImpl";
    /**
     * fetchMeta appends the playback params built by MediaInfoUtils, then "/player/" and the
     * playbackInfo, to this base.
     */
    private static final String META_BASE_URL = "https://dev.mediahost.example/api/meta/";

    private final Context context;
    private final Player player;
    private final VideoSurfaceView surfaceView;
    /**
     * Held weakly so this player does not keep the controls or the size listener alive; each use
     * checks get() for null first.
     */
    private final WeakReference<PlayerControlsView> controlsView;
    private final WeakReference<VideoSizeListener> videoSizeListener;
    /**
     * Not final: setTracksListener replaces it and passes it on to the current BasePlayer, and
     * newPlayer hands it to each later one.
     */
    private WeakReference<TracksListener> tracksListener;
    /**
     * Gets the PlayerOption of each meta before the app's listeners do.
     */
    private final PlayerOptionsListener optionsListener;
    private final UsageSyncScheduler usage;
    /**
     * bind posts onBound here, so the callback runs on the main thread after bind has returned,
     * not inside it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Requested whenever playback starts and abandoned on idle, ended or releaseResources; a loss
     * of focus pauses the media3 player.
     */
    private final AudioFocusHelper audioFocusHelper;

    /**
     * Listeners of the app and of the views, strong or weak; the Relay sends them every event and
     * release clears them.
     */
    private final PlaybackListeners listeners = new PlaybackListeners();
    /** Receives the events of the current {@link BasePlayer} and passes them on. */
    private final EventListener relay = new Relay();

    /**
     * Instance id from bind; releaseWithPlayer uses it to find the VdoPlaybackSession to release.
     * Stays null if bind is never called.
     */
    @Nullable
    private String viewId;
    /**
     * Params of the current load. The meta and ADB callbacks compare their own params with this
     * field by identity, so a load that started later makes their results drop out.
     */
    @Nullable
    private VdoInitParams initParams;
    /**
     * Player of the current media, or null while nothing is loaded; most getters then return
     * defaults and a few setters throw.
     */
    @Nullable
    private BasePlayer basePlayer;
    /**
     * Non-null only while a meta request runs; its callbacks go on only while their own fetcher is
     * still this one.
     */
    @Nullable
    private MetaFetcher metaFetcher;
    /**
     * Non-null only while USB debugging is being watched for the current load; compared by
     * identity in its callback.
     */
    @Nullable
    private AdbMonitor adbMonitor;
    /**
     * Kept so that every BasePlayer created later by newPlayer gets the same callback.
     */
    @Nullable
    private AutoResumeCallback autoResumeCallback;
    /**
     * Filled by keepPlaybackState and kept after the BasePlayer is gone, so a view can restore
     * playback later.
     */
    @Nullable
    private PlaybackState lastPlaybackState;
    /**
     * Set only by release; load and loadPlayback throw once it is true, and a second release
     * returns at once.
     */
    private boolean released;

    public VdoPlayerImpl(Context context, Player player, VideoSurfaceView surfaceView,
                         WeakReference<PlayerControlsView> controlsView,
                         WeakReference<VideoSizeListener> videoSizeListener,
                         WeakReference<TracksListener> tracksListener,
                         PlayerOptionsListener optionsListener) {
        this.context = context;
        this.player = player;
        this.surfaceView = surfaceView;
        this.controlsView = controlsView;
        this.videoSizeListener = videoSizeListener;
        this.tracksListener = tracksListener;
        this.optionsListener = optionsListener;
        this.usage = UsageSyncScheduler.getInstance(context);
        // Pauses only on a permanent or a transient loss; a loss that allows ducking and any gain
        // leave the player as it is.
        this.audioFocusHelper = new AudioFocusHelper(context, focusChange -> {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                player.setPlayWhenReady(false);
            }
        });
        // mediaListener is already set here: field initializers run before the constructor body,
        // wherever they stand in the class.
        player.addListener(mediaListener);
        // A newly added media3 listener is not told the current video size, so a player that
        // already shows video (a restored view) reports it once; 0×0 means no video yet and is
        // skipped.
        VideoSize size = player.getVideoSize();
        if (size.width > 0 && size.height > 0) {
            mediaListener.onVideoSizeChanged(size);
        }
    }

    private final Player.Listener mediaListener = new Player.Listener() {
        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // The weak reference is read on each event, so a listener that has been collected is
            // skipped.
            VideoSizeListener listener = videoSizeListener != null ? videoSizeListener.get() : null;
            if (listener != null) {
                listener.onVideoSize(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Focus is requested on each start of playing; pausing does not give it up, only the
            // states checked below do.
            if (isPlaying) audioFocusHelper.requestFocus();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // IDLE covers a stopped or failed player and ENDED the end of the media; focus is
            // abandoned in both.
            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                audioFocusHelper.abandonFocus();
            }
        }
    };

    /**
     * Binds this player to the view of {@code instanceId}: attaches the controls and, when the media3
     * player already plays a media (a restored view, a controller of a playing service), takes that
     * media over and runs {@code onBound}.
     */
    public void bind(String instanceId, Runnable onBound) {
        // Stored even when nothing plays, so releaseWithPlayer can still find this view's session.
        viewId = instanceId;
        PlayerControlsView controls = controlsView != null ? controlsView.get() : null;
        if (controls != null) {
            // The controls drive this VdoPlayerImpl, not the media3 player directly.
            controls.setPlayer(this);
        }
        // Only READY or BUFFERING count as media in play; when the player is IDLE or ENDED no
        // BasePlayer is made and onBound never runs.
        int state = player.getPlaybackState();
        if (state == Player.STATE_READY || state == Player.STATE_BUFFERING) {
            // If no init params can be rebuilt from the current media item, onBound still runs but
            // basePlayer stays null.
            VdoInitParams current = DeviceLanguage.toInitParams(player.getCurrentMediaItem());
            if (current != null) {
                initParams = current;
                BasePlayer attached = newPlayer(null);
                // The params repeat what the media3 player already holds (its speed and
                // play-when-ready) and carry no meta or analytics session; 2 marks offline and 1
                // online, the same coding startPlayer uses.
                attached.attach(new PlaybackParams(current, null, current.offlinePlayback ? 2 : 1,
                        current.playbackInfo, null, null, null, current.token, null, new StreamState(),
                        player.getPlaybackParameters().speed, false, false, null, null, player.getPlayWhenReady()));
                basePlayer = attached;
            }
            mainHandler.post(onBound);
        }
    }

    // ----------------------------------------------------------------------------------------
    // loading
    // ----------------------------------------------------------------------------------------

    @Override
    public void load(VdoInitParams vdoLoadParams) {
        // Logged before the argument checks, so a call that is rejected is still counted.
        usage.logCaller();
        if (vdoLoadParams == null) throw new IllegalArgumentException("VdoInitParams is null");
        if (released) throw new IllegalStateException("player is released");
        // Ends the previous load, its media3 playback included, before initParams changes, so that
        // the old load's callbacks no longer match.
        cancelLoad(true);
        initParams = vdoLoadParams;
        // The shutter hears of the new params before any loading starts, so the surface can hide
        // the old picture first.
        VideoSurfaceView.ShutterCallback shutter = surfaceView != null ? surfaceView.getShutterCallback() : null;
        if (shutter != null) {
            shutter.onShutterRequested();
            shutter.onNewInitParams(vdoLoadParams);
        }
        // onLoading goes out before the meta step, so listeners may see onLoading followed
        // directly by onLoadError.
        relay.onLoading(vdoLoadParams);
        // Runs for online and offline loads alike, unless the params allow USB debugging.
        startAdbMonitor(vdoLoadParams);
        if (vdoLoadParams.offlinePlayback) {
            loadOffline(vdoLoadParams);
        } else {
            fetchMeta(vdoLoadParams);
        }
    }

    private void fetchMeta(final VdoInitParams params) {
        final String url;
        try {
            // Building the params can throw on incomplete init params; the catch below turns that
            // into a load error, so nothing is fetched.
            url = META_BASE_URL + MediaInfoUtils.buildPlaybackParams(params) + "/player/" + params.playbackInfo;
        } catch (Exception e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            // Checks the token first, then the playbackInfo; for example a token with a null
            // playbackInfo gives NULL_PLAYBACK_INFO, and both present gives INVALID_INIT_PARAMS.
            int code = params.token == null ? ErrorCodes.NULL_OTP_OR_TOKEN
                    : params.playbackInfo == null ? ErrorCodes.NULL_PLAYBACK_INFO : ErrorCodes.INVALID_INIT_PARAMS;
            loadError(params, code, -1);
            return;
        }
        // The cache key is the full URL plus the language; a hit skips the network and reports a
        // meta load time of 0.
        String preloadedMeta = DbAdapter.getInstance(context).getCachedMetaData(url, params.languageCode);
        if (preloadedMeta != null) {
            startPlayer(params, preloadedMeta, null, 0);
            return;
        }
        // Held in a final local so the callbacks can tell whether their fetcher is still the
        // current one.
        final MetaFetcher fetcher = new MetaFetcher(context);
        metaFetcher = fetcher;
        fetcher.fetch(url, params.languageCode, params, new MetaFetcher.Listener() {
            @Override
            public void onMetaReceived(Object tag, int responseCode, String responseBody, long elapsed,
                                       String url, String acceptLanguage) {
                // Drops the answer once another fetch has replaced this one or initParams no
                // longer is the same object as the tag.
                if (fetcher != metaFetcher || tag != initParams) return;
                // Clears the field before playing, so a later cancelLoad does not stop this
                // fetcher a second time.
                stopMetaFetcher();
                startPlayer(params, responseBody, null, elapsed);
            }

            @Override
            public void onMetaNotReceived(Object tag, int responseCode, String responseBody, Throwable throwable,
                                          String url, String acceptLanguage) {
                if (fetcher != metaFetcher || tag != initParams) return;
                stopMetaFetcher();
                Logger.error(TAG, "meta not received: " + responseCode + " " + responseBody);
                // Reports the HTTP status with the error, or whatever status the fetcher gave when
                // no response came.
                loadError(params, metaErrorCode(responseCode, throwable), responseCode);
            }

            @Override
            public void onMetaUrlFailed(Object tag, int responseCode, String url, boolean useProxy) {
                // Only logged; the fetcher carries on, and success or failure still arrives
                // through the callbacks above.
                Logger.debug(TAG, "meta url failed: " + responseCode + ", retrying (proxy " + useProxy + ")");
            }
        });
    }

    /**
     * A 4xx or 5xx status decides before the throwable does; for example 404 with an IOException
     * gives ERROR_GETTING_META_INVALID_REQUEST. UnknownHostException is an IOException, so its
     * test must stay first.
     */
    private static int metaErrorCode(int responseCode, @Nullable Throwable throwable) {
        if (responseCode >= 400 && responseCode < 500) return ErrorCodes.ERROR_GETTING_META_INVALID_REQUEST;
        if (responseCode >= 500 && responseCode < 600) return ErrorCodes.ERROR_GETTING_META_SERVER_ERROR;
        if (throwable instanceof UnknownHostException) return ErrorCodes.ERROR_GETTING_META_NETWORK_UNREACHABLE;
        if (throwable instanceof IOException) return ErrorCodes.ERROR_GETTING_META_NETWORK_IO_ERROR;
        return ErrorCodes.ERROR_GETTING_META;
    }

    /**
     * Plays downloaded media: its meta is the one stored with the download ("dss.meta" of the
     * request data's "dlspec", which names the downloaded files), its watermark the stored
     * annotation (offline_vdos extras, else the b64Annotations of media_item_detail), else the
     * meta's own.
     */
    private void loadOffline(VdoInitParams params) {
        // A failing download index lookup is only logged; it ends as OFFLINE_MEDIA_NOT_FOUND
        // below.
        Download download = null;
        try {
            download = DownloadComponents.getDownloadManager(context).getDownload(params.mediaId);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        if (download == null) {
            loadError(params, ErrorCodes.OFFLINE_MEDIA_NOT_FOUND, -1);
            return;
        }
        // Any state other than completed (queued, downloading, failed, removing) fails the load
        // with INTERNAL_DB_ERROR.
        if (download.state != Download.STATE_COMPLETED) {
            loadError(params, ErrorCodes.INTERNAL_DB_ERROR, -1);
            return;
        }
        DownloadMeta spec = DownloadMeta.fromDownload(download, context);
        // The meta stored with the download comes first; the database copy is used only when it is
        // missing.
        String meta = spec != null ? spec.getValue("dss.meta") : null;
        DbAdapter db = DbAdapter.getInstance(context);
        try {
            if (meta == null) meta = db.getMeta(params.mediaId);
            if (meta == null) {
                loadError(params, ErrorCodes.ERROR_LOADING_OFFLINE_META, -1);
                return;
            }
            // The stored annotation code comes first; the media item detail's annotations are used
            // only when it is null.
            String annotation = db.getAnnotationCode(params.mediaId);
            if (annotation == null) {
                MediaItemDetail detail = db.getMediaItemDetail(params.mediaId);
                annotation = detail != null ? detail.getAnnotations() : null;
            }
            if (annotation != null) {
                // Adds or replaces the "annotation" key. If the meta itself is not JSON, the catch
                // leaves it unchanged and it is still played.
                meta = new JSONObject(meta).put("annotation", parseAnnotation(annotation)).toString();
            }
        } catch (JSONException e) {
            // a malformed stored annotation is logged; the media plays without a watermark
            Logger.error(TAG, Log.getStackTraceString(e));
        }
        // The download goes along so startPlayer can mark the stream as ended.
        startPlayer(params, meta, download, 0);
    }

    /** A stored annotation is JSON, or Base64 of JSON. */
    private static Object parseAnnotation(String annotation) throws JSONException {
        // Text starting with "[" or "{" is taken as JSON, anything else is Base64-decoded first;
        // the result parses as an object if it starts with "{", otherwise as an array, so decoded
        // text that is neither throws JSONException.
        String json = annotation.trim();
        if (!json.startsWith("[") && !json.startsWith("{")) {
            try {
                json = new String(android.util.Base64.decode(json, android.util.Base64.DEFAULT), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                throw new JSONException("annotation is neither JSON nor Base64");
            }
        }
        return json.startsWith("{") ? new JSONObject(json) : new JSONArray(json);
    }

    private void startPlayer(VdoInitParams params, String metaJson, @Nullable Download download, long metaElapsedMs) {
        // Stays null when analytics are disabled; NonSecurePlayer then gets no session.
        Session session = null;
        if (!params.disableAnalytics) {
            String mediaId = params.mediaId;
            try {
                // Without a media id, one is derived from the playbackInfo; if that throws, the
                // session is created with a null id.
                if (mediaId == null) mediaId = Logger.getMediaId(params.playbackInfo);
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            // SessionManager's slots: (id, playbackInfo, token, theme, offline, refresh)
            session = SessionManager.getInstance().createSession(context, mediaId, params.playbackInfo, params.token,
                    params.customPlayerId, params.offlinePlayback, false);
            // The elapsed time is 0 for cached and offline meta.
            PlayerEventReporter.reportMetaLoadDuration(session, metaElapsedMs);
            PlayerEventReporter.reportMeta(session, metaJson);
        }
        boolean audioOnly = false;
        String poster = null;
        // Read leniently; only the first poster's "url" counts, and bad meta leaves audio-only
        // false and no poster.
        try {
            JSONObject meta = new JSONObject(metaJson);
            audioOnly = meta.optBoolean("audioOnly", false);
            JSONArray posters = meta.optJSONArray("posters");
            if (posters != null && posters.length() > 0) poster = posters.getJSONObject(0).optString("url", null);
        } catch (JSONException | RuntimeException e) {
            // NonSecurePlayer reports meta it cannot parse
        }
        // Labelled by the load kind and marked ended only when a completed download comes with it,
        // so online loads, which pass no download, are never marked ended.
        StreamState connectivity = new StreamState();
        connectivity.setLabel(params.offlinePlayback ? "offline" : "online");
        connectivity.setEnded(download != null && download.state == Download.STATE_COMPLETED);
        String playbackInfo = params.playbackInfo;
        // Offline params may carry only a media id; the playbackInfo is then derived from it, and
        // stays null if that fails.
        if (playbackInfo == null && params.mediaId != null) {
            try {
                playbackInfo = Logger.toPlaybackInfo(params.mediaId);
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
        // Starts at speed 1 and plays on readiness only if the params ask for autoplay.
        loadPlayback(new PlaybackParams(params, metaJson, params.offlinePlayback ? 2 : 1, playbackInfo, null,
                session, poster, params.token, download, connectivity, 1f, audioOnly, false, null, null,
                params.autoplay));
    }

    @Override
    public void loadPlayback(PlaybackParams playbackParams) {
        if (released) throw new IllegalStateException("player is released");
        // Params of another load (compared by identity) cancel the old load first; startPlayer
        // passes the current params, so the ADB monitor of its load keeps running.
        if (playbackParams.initParams != initParams) {
            cancelLoad(true);
            initParams = playbackParams.initParams;
        }
        // Each load gets a new BasePlayer; basePlayer points at it before loading starts, so
        // events raised during loadPlayback already match the current player.
        BasePlayer next = newPlayer(playbackParams.session);
        basePlayer = next;
        next.loadPlayback(playbackParams);
    }

    /**
     * Every new BasePlayer gets the current callback, tracks listener and relay; the relay is a
     * final field, so the weak reference to it does not lose it.
     */
    private BasePlayer newPlayer(@Nullable Session session) {
        BasePlayer next = new NonSecurePlayer(context, player, surfaceView, session);
        next.setAutoResumeCallback(autoResumeCallback);
        next.setTracksListener(tracksListener);
        next.addPlayerListener(new WeakReference<>(relay));
        return next;
    }

    private void loadError(VdoInitParams params, int code, int httpStatus) {
        // The message comes from ErrorMessages for the code; -1 as the status means no HTTP
        // response was involved.
        relay.onLoadError(params, new ErrorDescription(code, ErrorMessages.getMessage(code), httpStatus));
    }

    /** Stops what is loading or playing for this player; with {@code stopPlayer} also the media3 player. */
    private void cancelLoad(boolean stopPlayer) {
        // Stops the meta request and the ADB monitor first, so their callbacks cannot act on the
        // load being torn down.
        stopMetaFetcher();
        stopAdbMonitor();
        if (basePlayer != null) {
            if (stopPlayer) {
                // load passes true, so the media3 player stops as well; releaseResources passes
                // false, so a player shared with the playback session can outlive this object.
                basePlayer.releaseWithPlayer();
            } else {
                basePlayer.release();
            }
            basePlayer = null;
        }
    }

    private void stopMetaFetcher() {
        if (metaFetcher != null) {
            metaFetcher.stop();
            metaFetcher = null;
        }
    }

    private void startAdbMonitor(final VdoInitParams params) {
        // Skipped when the params allow USB debugging, leaving adbMonitor null.
        if (params.allowAdbDebugging) return;
        final AdbMonitor monitor = new AdbMonitor(context);
        adbMonitor = monitor;
        monitor.start(() -> {
            // Ignores a monitor that was replaced, or a load whose params are no longer current.
            if (monitor != adbMonitor || params != initParams) return;
            stopAdbMonitor();
            Logger.error(TAG, "USB debugging is enabled: playback stopped");
            // Stops whatever step the load has reached; the failure goes out as onError, not
            // onLoadError, even when the meta was still loading.
            if (basePlayer != null) {
                basePlayer.stop();
            } else {
                stopMetaFetcher();
            }
            relay.onError(params, new ErrorDescription(ErrorCodes.ADB_DEBUGGING_ENABLED,
                    ErrorMessages.getMessage(ErrorCodes.ADB_DEBUGGING_ENABLED), -1));
        });
    }

    private void stopAdbMonitor() {
        if (adbMonitor != null) {
            adbMonitor.stop();
            adbMonitor = null;
        }
    }

    // ----------------------------------------------------------------------------------------
    // view support
    // ----------------------------------------------------------------------------------------

    /** The state to restore this playback from; kept after {@link #releaseResources()}. */
    @Nullable
    public PlaybackState getLastPlaybackState() {
        // Refreshes the state while media is loaded; after releaseResources basePlayer is null, so
        // the last kept state is returned unchanged.
        keepPlaybackState();
        return lastPlaybackState;
    }

    /** Keeps the state of the media loaded now, if any, as {@link #lastPlaybackState}. */
    private void keepPlaybackState() {
        // Without a loaded media the previous state is left in place rather than cleared.
        if (basePlayer == null || initParams == null) return;
        String captionsOverride = null;
        List<Track> videoTracks = new ArrayList<>();
        for (Track track : basePlayer.getSelectedTracks()) {
            // With more than one selected caption track the last one's language wins.
            if (track.type == Track.TYPE_CAPTIONS) captionsOverride = track.language;
            if (track.type == Track.TYPE_VIDEO) videoTracks.add(track);
        }
        // Adaptive playback stores no video tracks, so a restore picks quality again; otherwise
        // the chosen video tracks are kept.
        Track[] nonAdaptive = basePlayer.isAdaptive() ? null : videoTracks.toArray(new Track[0]);
        lastPlaybackState = new PlaybackState(initParams, basePlayer.getCurrentTime(), captionsOverride, nonAdaptive,
                basePlayer.getPlaybackSpeed(), player.getPlayWhenReady());
    }

    /** Releases what this player holds besides the media3 player: loads, analytics, listeners. */
    public void releaseResources() {
        // Must run before cancelLoad, which sets basePlayer to null.
        keepPlaybackState();
        cancelLoad(false);
        audioFocusHelper.abandonFocus();
        // Removing the listener stops size and focus handling for this object; the media3 player
        // itself is not released here.
        player.removeListener(mediaListener);
        PlayerControlsView controls = controlsView != null ? controlsView.get() : null;
        if (controls != null) {
            controls.setPlayer(null);
        }
    }

    /** True while a media is loaded and not ended or failed. */
    public boolean isPlaybackActive() {
        // Goes through getPlaybackState, which already returns STATE_IDLE without a BasePlayer;
        // the null check keeps the rule explicit.
        int state = getPlaybackState();
        return basePlayer != null && (state == STATE_BUFFERING || state == STATE_READY);
    }

    /** True while the media3 player is playing. */
    public boolean isPlayingState() {
        return player.isPlaying();
    }

    // ----------------------------------------------------------------------------------------
    // VdoPlayer
    // ----------------------------------------------------------------------------------------

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        usage.logCaller();
        if (basePlayer != null) {
            // Without a BasePlayer the flag goes straight to the media3 player, for example on a
            // bound view whose media could not be taken over.
            basePlayer.setPlayWhenReady(playWhenReady);
        } else {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        usage.logCaller();
        // Read from the media3 player, so it answers even before any load.
        return player.getPlayWhenReady();
    }

    @Override
    public int getPlaybackState() {
        usage.logCaller();
        // STATE_IDLE while nothing is loaded.
        if (basePlayer != null) return basePlayer.getPlaybackState();
        return STATE_IDLE;
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        usage.logCaller();
        return player.isCurrentMediaItemDynamic();
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        usage.logCaller();
        // VdoTimeLine.EMPTY while nothing is loaded, never null.
        return basePlayer != null ? basePlayer.getCurrentTimeline() : VdoTimeLine.EMPTY;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        usage.logCaller();
        return player.getCurrentMediaItemIndex();
    }

    @Override
    public MediaInfo getCurrentMedia() {
        usage.logCaller();
        // Null while nothing is loaded.
        return basePlayer != null ? basePlayer.getCurrentMedia() : null;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        usage.logCaller();
        return player.isCurrentMediaItemSeekable();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        usage.logCaller();
        return player.isCurrentMediaItemLive();
    }

    @Override
    public void seekTo(long timeMs) {
        usage.logCaller();
        // Ignored while nothing is loaded.
        if (basePlayer != null) basePlayer.seekTo(timeMs);
    }

    @Override
    public void seekToDefaultPosition() {
        usage.logCaller();
        if (basePlayer != null) basePlayer.seekToDefaultPosition();
    }

    @Override
    public long getCurrentTime() {
        usage.logCaller();
        return basePlayer != null ? basePlayer.getCurrentTime() : 0;
    }

    @Override
    public long getDuration() {
        usage.logCaller();
        return basePlayer != null ? basePlayer.getDuration() : 0;
    }

    @Override
    public long getCurrentLiveOffset() {
        usage.logCaller();
        return player.getCurrentLiveOffset();
    }

    @Override
    public long getBufferedTime() {
        usage.logCaller();
        return basePlayer != null ? basePlayer.getBufferedTime() : 0;
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback callback) {
        usage.logCaller();
        autoResumeCallback = callback;
        if (basePlayer != null) basePlayer.setAutoResumeCallback(callback);
    }

    @Override
    public Track[] getAvailableTracks() {
        usage.logCaller();
        return basePlayer != null ? basePlayer.getAvailableTracks() : new Track[0];
    }

    @Override
    public Track[] getSelectedTracks() {
        usage.logCaller();
        return basePlayer != null ? basePlayer.getSelectedTracks() : new Track[0];
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        usage.logCaller();
        // Unlike seekTo, which ignores the call, this throws while nothing is loaded.
        if (basePlayer == null) throw new IllegalStateException("no media loaded");
        basePlayer.setSelectedTracks(tracks);
    }

    @Override
    public boolean isAdaptive() {
        usage.logCaller();
        // Counts as adaptive while nothing is loaded.
        return basePlayer == null || basePlayer.isAdaptive();
    }

    @Override
    public PlayerOption getPlayerOptions() {
        usage.logCaller();
        return basePlayer != null ? basePlayer.getPlayerOptions() : null;
    }

    @Override
    public float getPlaybackSpeed() {
        usage.logCaller();
        // Read from the media3 player, so it works without a BasePlayer, unlike setPlaybackSpeed,
        // which throws.
        return player.getPlaybackParameters().speed;
    }

    @Override
    public void setPlaybackSpeed(float newSpeed) {
        usage.logCaller();
        if (basePlayer == null) throw new IllegalStateException("no media loaded");
        basePlayer.setPlaybackSpeed(newSpeed);
    }

    @Override
    public boolean isSpeedControlSupported() {
        usage.logCaller();
        return basePlayer != null && basePlayer.isSpeedControlSupported();
    }

    @Override
    public void retry() {
        usage.logCaller();
        // A prepared player retries in place; otherwise the whole load repeats, meta fetch
        // included; with neither params nor player nothing happens.
        if (basePlayer != null && basePlayer.isPrepared()) {
            basePlayer.retry();
        } else if (initParams != null) {
            load(initParams);
        }
    }

    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener searchListener) {
        usage.logCaller();
        if (basePlayer != null) {
            basePlayer.searchInSelectedSubtitle(query, searchListener);
        } else {
            // With no media loaded the search runs on a null source and its result goes to the
            // listener as the searcher decides.
            new CaptionSearcher().search(null, query, searchListener);
        }
    }

    @Override
    public Object getPlaybackProperty(String key) {
        usage.logCaller();
        return basePlayer != null ? basePlayer.getPlaybackProperty(key) : null;
    }

    /**
     * Stops loading and, in the DEFAULT playback mode, the playback; in the service modes the
     * service's player plays on.
     */
    @Override
    public void stop() {
        usage.logCaller();
        // The meta request and the monitor always stop; basePlayer is kept, so state queries still
        // answer after stop.
        stopMetaFetcher();
        stopAdbMonitor();
        // Compares mode names as strings; in any other mode the service's player keeps playing.
        if (basePlayer != null && VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString()
                .equals(PlayerSettings.getVdoPlayingPlaybackMode(context))) {
            basePlayer.stop();
        }
    }

    @Override
    public void release() {
        usage.logCaller();
        // release runs only once; later calls return at once.
        if (released) return;
        stop();
        // Keeps the playback state and detaches the controls; the media3 player remains with its
        // session.
        releaseResources();
        released = true;
        // Cleared last, so events raised during stop and releaseResources still reach the
        // listeners.
        listeners.clear();
    }

    /** Releases this player and the playback session (with its media3 player) of its view. */
    @Override
    public void releaseWithPlayer() {
        release();
        // With no bind call there is no view id and the session is left alone.
        if (viewId != null) VdoPlaybackSession.release(context, viewId);
    }

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        usage.logCaller();
        listeners.add(listener);
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        usage.logCaller();
        listeners.remove(listener);
    }

    @Override
    public void addPlayerListener(WeakReference<EventListener> listener) {
        // Not logged to the usage scheduler, unlike the playback event listeners.
        listeners.addWeak(listener);
    }

    @Override
    public void removePlayerListener(WeakReference<EventListener> listener) {
        listeners.removeWeak(listener);
    }

    @Override
    public void setTracksListener(WeakReference<TracksListener> listener) {
        tracksListener = listener;
        // Also passed to the current BasePlayer so the change takes effect at once.
        if (basePlayer != null) basePlayer.setTracksListener(listener);
    }

    /** Passes the events of the current {@link BasePlayer} to the app's listeners. */
    private final class Relay implements EventListener {
        @Override
        public void onLoading(VdoInitParams vdoParams) {
            // Each event is passed to every listener in listeners.all() in turn.
            for (PlaybackEventListener l : listeners.all()) l.onLoading(vdoParams);
        }

        @Override
        public void onLoaded(VdoInitParams vdoParams) {
            for (PlaybackEventListener l : listeners.all()) l.onLoaded(vdoParams);
        }

        @Override
        public void onMetaDataLoaded(PlayerOption playerOption) {
            // The options listener hears first, so the view can apply the options before app
            // listeners react.
            if (optionsListener != null) optionsListener.onPlayerOptions(playerOption);
            for (PlaybackEventListener l : listeners.all()) l.onMetaDataLoaded(playerOption);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            for (PlaybackEventListener l : listeners.all()) l.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onTimelineChanged(VdoTimeLine timeLine, int reason) {
            for (PlaybackEventListener l : listeners.all()) l.onTimelineChanged(timeLine, reason);
        }

        @Override
        public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
            for (PlaybackEventListener l : listeners.all()) l.onTracksChanged(availableTracks, selectedTracks);
        }

        @Override
        public void onProgress(long timeMillis) {
            for (PlaybackEventListener l : listeners.all()) l.onProgress(timeMillis);
        }

        @Override
        public void onBufferUpdate(long bufferTimeMillis) {
            for (PlaybackEventListener l : listeners.all()) l.onBufferUpdate(bufferTimeMillis);
        }

        @Override
        public void onMediaEnded(VdoInitParams vdoParams) {
            for (PlaybackEventListener l : listeners.all()) l.onMediaEnded(vdoParams);
        }

        @Override
        public void onSeekTo(long position) {
            for (PlaybackEventListener l : listeners.all()) l.onSeekTo(position);
        }

        @Override
        public void onPlaybackSpeedChanged(float speed) {
            for (PlaybackEventListener l : listeners.all()) l.onPlaybackSpeedChanged(speed);
        }

        @Override
        public void onLoadError(VdoInitParams vdoParams, ErrorDescription errorDescription) {
            // Load errors and playback errors are logged here before the listeners hear of them.
            Logger.error(TAG, "load error " + errorDescription);
            for (PlaybackEventListener l : listeners.all()) l.onLoadError(vdoParams, errorDescription);
        }

        @Override
        public void onError(VdoInitParams vdoParams, ErrorDescription errorDescription) {
            Logger.error(TAG, "error " + errorDescription);
            for (PlaybackEventListener l : listeners.all()) l.onError(vdoParams, errorDescription);
        }
    }
}
