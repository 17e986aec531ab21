/*
 * Plays one media on a shared media3 player and turns its events into VdoPlayer callbacks,
 * analytics and saved positions. loadPlayback stores the params (clip bounds, auto-resume flag),
 * resets the played-time counters and asks the subclass to parse the meta; the subclass answers
 * through the main-thread handler, and handleResult either reports a load error or calls
 * onMetaParsed, which sets track selection, start position and speed and prepares the player.
 * Player events are ignored until prepared is true and are then forwarded to the listeners and
 * PlayerEventReporter. While playing, a progress task ticks about once a second to stop at the
 * clip end, report progress, record coverage and save the auto-resume position. Every time given
 * to or taken from callers is clip time, that is a media position minus clipStartMs, capped at the
 * clip's duration.
 */
package com.ralronia.aegis.core.events;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.analytics.PlaybackStats;

import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.config.PlayerOptions;
import com.ralronia.aegis.core.data.DeviceLanguage;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.drm.DrmConfig;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.request.CaptionSearcher;
import com.ralronia.aegis.core.session.Session;
import com.ralronia.aegis.core.session.SessionManager;
import com.ralronia.aegis.core.session2.SessionPrefs;
import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays one loaded media on a media3 {@link Player}: the subclass parses the meta
 * ({@link #startLoading}) and builds the {@link MediaItem} ({@link #createMediaItem}); this class
 * hands it to the player and reports the playback to the {@link PlaybackEventListener}s in
 * {@link VdoPlayer} terms: states, progress, tracks, speed, errors, clip times and auto-resume.
 * The media3 player itself is owned by a {@link VdoPlaybackSession}; {@link #release()} only
 * detaches from it.
 */
public abstract class BasePlayer implements PlayerController {

    private static final String TAG = "BasePlayer";
    /**
     * The error message carries its ErrorReport in msg.obj; the loaded message carries nothing and
     * triggers onMetaParsed.
     */
    protected static final int MSG_ERROR = 1;
    protected static final int MSG_LOADED = 2;
    /**
     * Normal delay between progress ticks; onProgressTick shortens it when the clip end is nearer
     * than this.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    protected final Context context;
    /**
     * Positions read from this player are media positions; clipTime and seekTo convert between
     * them and clip time.
     */
    protected final Player player;
    protected final SurfaceView surfaceView;
    /**
     * Null when there is no analytics session; the methods that call the session directly check
     * for null first.
     */
    @Nullable
    protected final Session session;
    /** Main-thread handler of the subclass's results: 1 = load error ({@link ErrorReport}), 2 = loaded. */
    protected final Handler handler;

    /**
     * Used as the media item's title and as the title recorded in the session.
     */
    protected String title;
    protected String description;
    /**
     * Duration from the meta; getDuration falls back to it while the player's own duration is
     * unset, and coverage seconds are capped by it.
     */
    protected long durationMs;
    /**
     * Must be in the same order as the player's text groups: getSelectedCaption matches the nth
     * text group to the nth caption.
     */
    protected final ArrayList<Caption> captions = new ArrayList<>();
    /** Media id of the loaded media. */
    protected String videoId;
    /**
     * Its media id, when set, wins over the init params' media id in mediaId().
     */
    protected MediaInfo mediaInfo;
    /**
     * Source of the audio-only flag and of the conserve-across-session flags read by conserves().
     */
    protected PlayerOption playerOptions;

    /**
     * Null until the first loadPlayback or attach; handler results and player errors are dropped
     * while it is null.
     */
    @Nullable
    private PlaybackParams params;
    private final PlaybackListeners listeners = new PlaybackListeners();
    /**
     * Weak, so a cleared listener simply stops receiving watermarks.
     */
    @Nullable
    private WeakReference<TracksListener> tracksListener;
    /**
     * Told the restored position right after prepare when a saved auto-resume position was used.
     */
    @Nullable
    private AutoResumeCallback autoResumeCallback;
    private final CaptionSearcher captionSearcher = new CaptionSearcher();

    /**
     * Gate for every player event: events the shared player raises before the new media is handed
     * over are not reported.
     */
    private boolean prepared;
    /**
     * Once true, loadPlayback throws and late handler results are dropped; it is never reset.
     */
    private boolean released;
    /**
     * Set when progress reaches the clip end: the player is only paused there, but
     * getPlaybackState reports ENDED until the next seek.
     */
    private boolean clipEnded;
    private boolean autoResume;
    /**
     * Media position that is time 0 for callers.
     */
    private long clipStartMs;
    /**
     * Long.MAX_VALUE means the clip runs to the end of the media.
     */
    private long clipEndMs = Long.MAX_VALUE;
    /**
     * Saved auto-resume position used for the current load, or -1 when none was used.
     */
    private long autoResumedMs = -1;
    /**
     * Bitrate to select at the first tracks change after prepare; 0 means nothing pending.
     */
    private int pendingQualityBitrate;
    /**
     * VdoPlayer state last sent to listeners, read before notifyState updates it; -1 after a new
     * prepare, so no previous state counts.
     */
    private int lastReportedState = -1;
    // playback stats: target of the seek in progress (-1: none), seeks and rebuffers, their start and total times
    private int seekTargetMs = -1;
    private int seekCount;
    private int rebufferCount;
    private long seekStartMs;
    private long seekTimeMs;
    private long rebufferStartMs = -1;
    private long rebufferTimeMs;

    // what was played: position where the current run started, total played and covered ranges
    private long runStartMs = -1;
    /**
     * Counts every millisecond played, repeats included; coveredRanges holds sorted,
     * non-overlapping [start, end] media ranges, so repeats count once there. Example: play 0–10
     * s, seek to 5 s, play to 15 s gives played 20000 and covered 15000.
     */
    private long playedMs;
    private final List<long[]> coveredRanges = new ArrayList<>();

    /**
     * Kept in a field so removeCallbacks can cancel exactly the posted tick.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            onProgressTick();
        }
    };

    /**
     * The listener is added at construction, so an instance keeps receiving the shared player's
     * events until release() removes it.
     */
    protected BasePlayer(Context context, Player player, SurfaceView surfaceView, @Nullable Session session) {
        this.context = context;
        this.player = player;
        this.surfaceView = surfaceView;
        this.session = session;
        // Main-looper handler, so subclass results and progress ticks all run on the main thread,
        // as the player calls do.
        this.handler = new Handler(Looper.getMainLooper(), this::handleResult);
        player.addListener(playerListener);
        // A null view leaves the player's video output as it was.
        if (surfaceView != null) {
            player.setVideoSurfaceView(surfaceView);
        }
    }

    // ----------------------------------------------------------------------------------------
    // subclass contract
    // ----------------------------------------------------------------------------------------

    /** Parses the meta of {@code params}; reports through {@link #handler} (1 = error, 2 = loaded). */
    protected abstract void startLoading(PlaybackParams params);

    /**
     * A null result, an item without local configuration or one with an empty uri is reported as a
     * manifest error; a runtime exception from it is logged and treated the same.
     */
    protected abstract MediaItem createMediaItem(Handler handler, String userAgent,
                                                 DrmConfig.MediaSourceRequest request);

    /** Forgets what the subclass kept of the loaded media. */
    protected abstract void onReset();

    /**
     * A runtime exception thrown here is replaced by an INTERNAL_ERROR report carrying the player
     * error's stack trace.
     */
    protected abstract ErrorReport createError(PlaybackException error);

    /**
     * Walks the cause chain for DNS, connect and timeout failures; failing that, only an
     * IOException at the top level counts. Example: a RuntimeException caused by
     * SocketTimeoutException gives true, one caused by a plain IOException gives false.
     */
    protected boolean isNetworkError(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException
                    || t instanceof SocketTimeoutException) {
                return true;
            }
        }
        return e instanceof IOException;
    }

    // ----------------------------------------------------------------------------------------
    // loading
    // ----------------------------------------------------------------------------------------

    @Override
    public void load(VdoInitParams vdoLoadParams) {
        throw new UnsupportedOperationException("load meta through VdoPlayerImpl; BasePlayer plays PlaybackParams (loadPlayback)");
    }

    @Override
    public void loadPlayback(PlaybackParams playbackParams) {
        // Params are set before startLoading because the handler results read them when the
        // subclass reports back.
        if (released) throw new IllegalStateException("released");
        setParams(playbackParams);
        // Cleared so events of the media still in the player are ignored until the new meta is
        // parsed.
        prepared = false;
        clipEnded = false;
        resetPlayed();
        startLoading(playbackParams);
    }

    /**
     * Takes over the media the media3 player already plays (a restored view, a controller of a
     * playing service), without loading anything.
     */
    void attach(PlaybackParams playing) {
        // Skips onMetaParsed: no track selection, start position, speed or loaded report is
        // applied, only the clip and auto-resume settings.
        setParams(playing);
        prepared = true;
        // The player will not raise isPlaying again for a state it is already in, so the run and
        // the progress task are started by hand.
        if (player.isPlaying()) playerListener.onIsPlayingChanged(true);
    }

    /** Takes the params' clip and auto-resume setting. */
    private void setParams(PlaybackParams playback) {
        params = playback;
        VdoInitParams initParams = playback.initParams;
        // A negative start time is treated as 0.
        clipStartMs = Math.max(0, initParams.startTimeMs);
        // An end time of Integer.MAX_VALUE or more means no clip end; e.g. 90000 ends the clip at
        // media position 90 s.
        clipEndMs = initParams.endTimeMs >= Integer.MAX_VALUE ? Long.MAX_VALUE : initParams.endTimeMs;
        autoResume = initParams.isAutoResumeEnabled;
    }

    /** True once the media was handed to the media3 player. */
    boolean isPrepared() {
        return prepared;
    }

    private boolean handleResult(Message msg) {
        // Returning true consumes the message even when it is dropped after release or before any
        // params.
        if (released || params == null) return true;
        if (msg.what == MSG_ERROR) {
            ErrorReport report = (ErrorReport) msg.obj;
            try {
                // Reported to analytics before the listeners are told, with no request or response
                // details.
                PlayerEventReporter.reportLoadError(session, null, null, report);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            ErrorDescription description = describe(report);
            for (PlaybackEventListener l : listeners.all()) l.onLoadError(params.initParams, description);
        } else if (msg.what == MSG_LOADED) {
            onMetaParsed();
        }
        return true;
    }

    private void onMetaParsed() {
        final PlaybackParams p = params;
        final VdoInitParams initParams = p.initParams;
        MediaItem item;
        try {
            // No security level is requested for this item.
            item = createMediaItem(handler, VdoPlaybackSession.USER_AGENT, DrmConfig.MediaSourceRequest.NOT_SET);
        } catch (RuntimeException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
            item = null;
        }
        // The failure is posted back through the handler so it reaches listeners as an ordinary
        // load error via handleResult.
        if (item == null || item.localConfiguration == null
                || item.localConfiguration.uri.toString().isEmpty()) {
            ErrorReport report = new ErrorReport(ErrorCodes.META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED, ErrorMessages.getMessage(ErrorCodes.META_DATA_BAD_FORMAT_MANIFEST_URL_NOT_CREATED),
                    new ErrorInfo("manifest", -1, null, "no h6 manifest in meta"));
            handler.obtainMessage(MSG_ERROR, report).sendToTarget();
            return;
        }
        // The loaded player options win over the params' audio-only flag.
        boolean audioOnly = playerOptions != null ? playerOptions.getAudioOnly() : p.audioOnly;
        Bundle extras = new Bundle();
        // Stored in the item's metadata so anything reading the item later can get the init params
        // and the audio flag.
        extras.putParcelable(DeviceLanguage.KEY_INIT_PARAMS, initParams);
        extras.putBoolean("isAudio", audioOnly);
        item = item.buildUpon()
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).setExtras(extras).build())
                .build();

        // Start offset is clip-relative; e.g. clip start 30000 with a saved position of 12000
        // starts the media at 42000.
        long startMs = clipStartMs + startOffset(initParams);
        float speed = p.playbackSpeed > 0 ? p.playbackSpeed : 1f;
        // A conserved session speed replaces the requested one; a non-positive requested speed
        // falls back to 1.
        if (conserves(Conserve.SPEED)) speed = SessionPrefs.getInstance().getSpeed(context);

        // Listeners hear of the load before the player is prepared.
        for (PlaybackEventListener l : listeners.all()) l.onLoaded(initParams);
        for (PlaybackEventListener l : listeners.all()) l.onMetaDataLoaded(playerOptions);
        reportLoaded();
        applyWatermarks(p.videoInfoJson);

        // Set before setMediaItem so the new item's state, track and timeline events pass the
        // prepared gate; lastReportedState is reset so stale states do not count as buffering or
        // ready.
        prepared = true;
        lastReportedState = -1;
        // Set before the item so the first track selection of the new media already uses it and no
        // override of the previous media survives.
        player.setTrackSelectionParameters(initialTrackSelection(initParams));
        player.setMediaItem(item, startMs);
        player.setPlaybackSpeed(speed);
        player.setPlayWhenReady(p.autoplay);
        player.prepare();
        // Only when startOffset actually used a saved position above 0.
        if (autoResumedMs > 0 && autoResumeCallback != null) {
            autoResumeCallback.onAutoResume(autoResumedMs);
        }
    }

    /** Position to start at, relative to the clip start: a saved auto-resume position, else the resume time. */
    private long startOffset(VdoInitParams initParams) {
        // Cleared on every call so a previous load's restored position is not reported again.
        autoResumedMs = -1;
        String mediaId = mediaId();
        if (autoResume && mediaId != null) {
            DbAdapter db = DbAdapter.getInstance(context);
            Pair saved = db.getAutoResume(mediaId);
            // The first auto-resumed load of a media stores 0 and starts at the resume time
            // instead.
            if (saved == null) {
                db.saveAutoResume(mediaId, "0");
            } else {
                try {
                    // The stored value is parsed as a string; a non-number is logged and the
                    // resume time is used.
                    long position = Long.parseLong(String.valueOf(saved.first));
                    if (position > 0) {
                        autoResumedMs = position;
                        // Saved positions are clip time, since saveAutoResume stores
                        // getCurrentTime, and win over resumeTimeMs.
                        return position;
                    }
                } catch (NumberFormatException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }
        }
        return initParams.resumeTimeMs > 0 ? initParams.resumeTimeMs : 0;
    }

    @Nullable
    private String mediaId() {
        // Prefers the loaded media's id and falls back to the init params, or null when neither is
        // known.
        if (mediaInfo != null && mediaInfo.mediaId != null) return mediaInfo.mediaId;
        return params != null ? params.initParams.mediaId : null;
    }

    private TrackSelectionParameters initialTrackSelection(VdoInitParams initParams) {
        // Kilobits per second are turned into bits per second; 0 or less, or anything from
        // Integer.MAX_VALUE / 1000 up, means no cap. Example: 1500 caps at 1500000.
        int kbps = initParams.maxVideoBitrateKbps;
        // Video and text overrides of the previous media are cleared, since the player is shared
        // between loads.
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setMaxVideoBitrate(kbps <= 0 || kbps >= Integer.MAX_VALUE / 1000 ? Integer.MAX_VALUE : kbps * 1000)
                .setForceLowestBitrate(initParams.forceLowestBitrate)
                .setForceHighestSupportedBitrate(initParams.forceHighestSupportedBitrate)
                .setPreferredTextLanguage(initParams.preferredCaptionsLanguage);
        // A conserved empty string means captions were turned off; a language becomes the
        // preferred one; null keeps the init params' preference.
        if (conserves(Conserve.CAPTION)) {
            String caption = SessionPrefs.getInstance().getCaption(context);
            if (caption != null && caption.isEmpty()) {
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
            } else if (caption != null) {
                builder.setPreferredTextLanguage(caption);
            }
        }
        // Track groups are not known yet, so the conserved quality is applied later in
        // onTracksChanged.
        pendingQualityBitrate = conserves(Conserve.QUALITY) ? SessionPrefs.getInstance().getQuality(context) : 0;
        return builder.build();
    }

    private void reportLoaded() {
        if (session == null) return;
        try {
            PlayerEventReporter.reportTech(session, "h6");
            // Duration is sent in whole seconds, at least 1; e.g. 0 gives 1 and 125400 gives 125.
            session.recordMedia(mediaId(), title, (int) Math.max(1, durationMs / 1000), new String[]{"h6"});
            PlayerEventReporter.reportLoaded(session, true);
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    /** Parses the meta's "annotation" into watermarks for the tracks listener; malformed ones are logged. */
    private void applyWatermarks(String metaJson) {
        // Nothing is sent when the listener is gone or there is no meta JSON.
        TracksListener listener = tracksListener != null ? tracksListener.get() : null;
        if (listener == null || metaJson == null) return;
        try {
            Object annotation = new JSONObject(metaJson).opt("annotation");
            // A missing or JSON null annotation sends an empty array rather than nothing.
            WatermarkConfig[] configs = annotation == null || JSONObject.NULL.equals(annotation)
                    ? new WatermarkConfig[0] : Logger.parseWatermarks(annotation.toString());
            listener.onTracks(configs);
        } catch (JSONException e) {
            Logger.error(TAG, "annotation: " + Log.getStackTraceString(e));
        }
    }

    // ----------------------------------------------------------------------------------------
    // media3 player events
    // ----------------------------------------------------------------------------------------

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (!prepared) return;
            // Reports buffering starting, and buffering ending when the last reported state was
            // buffering.
            if (playbackState == Player.STATE_BUFFERING || lastReportedState == VdoPlayer.STATE_BUFFERING) {
                PlayerEventReporter.reportBuffering(session, playbackState == Player.STATE_BUFFERING);
            }
            long now = SystemClock.elapsedRealtime();
            // Only buffering that interrupts READY with no seek pending is a rebuffer; buffering
            // caused by a seek counts as seek time instead.
            if (playbackState == Player.STATE_BUFFERING && lastReportedState == VdoPlayer.STATE_READY && seekTargetMs < 0) {
                rebufferCount++;
                rebufferStartMs = now;
            } else if (playbackState != Player.STATE_BUFFERING && seekTargetMs >= 0) {
                reportSeek(false, seekTargetMs);
                seekTargetMs = -1;
                seekTimeMs += now - seekStartMs;
            }
            if (playbackState == Player.STATE_READY && rebufferStartMs >= 0) {
                rebufferTimeMs += now - rebufferStartMs;
                rebufferStartMs = -1;
            }
            // Runs after the statistics because notifyState overwrites lastReportedState, which
            // the checks above read.
            notifyState();
            if (playbackState == Player.STATE_READY) {
                // The buffered time is clip time, like progress.
                for (PlaybackEventListener l : listeners.all()) l.onBufferUpdate(getBufferedTime());
            } else if (playbackState == Player.STATE_ENDED) {
                onEnded();
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (prepared) notifyState();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (!prepared) return;
            // Opens a run at the current position and restarts the ticks immediately; removing
            // first prevents two tick chains.
            if (isPlaying) {
                runStartMs = player.getCurrentPosition();
                handler.removeCallbacks(progressTask);
                handler.post(progressTask);
            } else {
                // Closes the run, stops ticking and saves where an auto-resumed load starts again.
                endRun();
                handler.removeCallbacks(progressTask);
                saveResumePosition();
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // Errors raised before prepare or without params are not reported.
            if (!prepared || params == null) return;
            ErrorReport report;
            try {
                report = createError(error);
            } catch (RuntimeException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                report = new ErrorReport(ErrorCodes.INTERNAL_ERROR, ErrorMessages.getMessage(ErrorCodes.INTERNAL_ERROR),
                        new ErrorInfo("unexpected", -1, null, Log.getStackTraceString(error)));
            }
            try {
                PlayerEventReporter.reportError(session, null, null, report);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            ErrorDescription description = describe(report);
            // Listeners get the code, message and HTTP status taken from the report by describe.
            for (PlaybackEventListener l : listeners.all()) l.onError(params.initParams, description);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            if (!prepared) return;
            // Any reason other than a source update is reported as a playlist change.
            int vdoReason = reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE
                    ? VdoPlayer.TIMELINE_CHANGE_REASON_SOURCE_UPDATE : VdoPlayer.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED;
            VdoTimeLine vdoTimeLine = getCurrentTimeline();
            for (PlaybackEventListener l : listeners.all()) l.onTimelineChanged(vdoTimeLine, vdoReason);
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            // Empty track lists, which occur while the player has no tracks yet, are not reported.
            if (!prepared || tracks.isEmpty()) return;
            // When the conserved quality override is set, the report waits for the tracks change
            // that override causes.
            if (pendingQualityBitrate > 0 && applyConservedQuality(tracks)) return;
            Track[] selected = getSelectedTracks();
            try {
                PlayerEventReporter.reportTrackChange(session, selected);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            Track[] available = getAvailableTracks();
            for (PlaybackEventListener l : listeners.all()) l.onTracksChanged(available, selected);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            if (!prepared) return;
            try {
                // Video size is reported to analytics only; listeners are not told.
                PlayerEventReporter.reportVideoSize(session, videoSize.width, videoSize.height,
                        videoSize.pixelWidthHeightRatio);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            if (!prepared) return;
            // Every speed change is passed on, including those set by setPlaybackSpeed and
            // onMetaParsed.
            for (PlaybackEventListener l : listeners.all()) l.onPlaybackSpeedChanged(playbackParameters.speed);
        }
    };

    /** Selects the video variant of the bitrate kept in {@link SessionPrefs}; true if that changed the tracks. */
    private boolean applyConservedQuality(Tracks tracks) {
        // One-shot: cleared before the search, so the conserved quality is tried at most once per
        // load.
        int bitrate = pendingQualityBitrate;
        pendingQualityBitrate = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            int best = -1;
            for (int i = 0; i < group.length; i++) {
                int b = group.getTrackFormat(i).bitrate;
                // Picks the variant nearest the kept bitrate, ties keeping the earlier one.
                // Example: 1200000 against 800000, 1500000, 2500000 gives differences 400000,
                // 300000, 1300000, so 1500000.
                if (best < 0 || Math.abs(b - bitrate) < Math.abs(group.getTrackFormat(best).bitrate - bitrate)) best = i;
            }
            if (best >= 0) {
                // Only the first video group gets the override.
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), best)).build());
                return true;
            }
        }
        return false;
    }

    private void notifyState() {
        // Uses getPlaybackState, so a reached clip end is sent as ENDED even though the player is
        // only paused.
        int state = getPlaybackState();
        lastReportedState = state;
        boolean playWhenReady = player.getPlayWhenReady();
        for (PlaybackEventListener l : listeners.all()) l.onPlayerStateChanged(playWhenReady, state);
    }

    private void onEnded() {
        endRun();
        // Saves 0, so the next auto-resumed load starts from the beginning.
        saveAutoResume(0);
        if (session != null) session.recordEnd("ended");
        for (PlaybackEventListener l : listeners.all()) l.onMediaEnded(params.initParams);
    }

    private void onProgressTick() {
        // The chain stops rescheduling itself here; onIsPlayingChanged(true) starts it again.
        if (released || !player.isPlaying()) return;
        long position = player.getCurrentPosition();
        if (position >= clipEndMs) {
            // the clip is over: stop there as at the end of the media
            endRun();
            clipEnded = true;
            // Pauses instead of stopping, so the media stays loaded and a seek or
            // setPlayWhenReady(true) plays on.
            player.setPlayWhenReady(false);
            onEnded();
            return;
        }
        long time = getCurrentTime();
        for (PlaybackEventListener l : listeners.all()) l.onProgress(time);
        for (PlaybackEventListener l : listeners.all()) l.onBufferUpdate(getBufferedTime());
        if (session != null && durationMs > 0) {
            // One-based second of the clip time, at least 1 and at most the meta duration in
            // seconds. Example: time 0 gives 1; time 125400 with a duration of 120000 gives 120.
            int second = (int) Math.min(Math.max(1, time / 1000 + 1), Math.max(1, durationMs / 1000));
            session.recordCoverage(second);
        }
        // Saved on every tick, so a crash loses at most about one interval.
        saveAutoResume(time);
        float speed = player.getPlaybackParameters().speed;
        long delay = PROGRESS_INTERVAL_MS;
        if (clipEndMs != Long.MAX_VALUE) {
            // Media time moves speed times faster than wall time, so the remaining media time is
            // divided by speed, with at least 1 ms. Example: end 90000, position 89400, speed 2
            // gives 300 ms.
            delay = Math.min(delay, Math.max(1, (long) Math.ceil((clipEndMs - position) / speed)));
        }
        handler.postDelayed(progressTask, delay);
    }

    /** Saves where an auto-resumed load starts again: the start once the media (or clip) ended, else here. */
    private void saveResumePosition() {
        // An ended media or clip saves 0, so it is not resumed at its end.
        saveAutoResume(getPlaybackState() == VdoPlayer.STATE_ENDED ? 0 : getCurrentTime());
    }

    private void saveAutoResume(long timeMs) {
        String mediaId = mediaId();
        // Nothing is saved without auto-resume, a media id, or before the media was handed to the
        // player.
        if (!autoResume || mediaId == null || !prepared) return;
        // Negative times are stored as 0, as a string.
        DbAdapter.getInstance(context).updateAutoResumePosition(mediaId, String.valueOf(Math.max(0, timeMs)));
    }

    // played and covered time

    private void resetPlayed() {
        runStartMs = -1;
        playedMs = 0;
        coveredRanges.clear();
    }

    /** Adds the run from {@link #runStartMs} to now to the played time and covered ranges. */
    private void endRun() {
        // No run is open while paused or before playback starts.
        if (runStartMs < 0) return;
        // Capped at the clip end, so time played past it is not counted.
        long end = Math.min(player.getCurrentPosition(), clipEndMs);
        if (end > runStartMs) {
            playedMs += end - runStartMs;
            addCovered(runStartMs, end);
        }
        // While still playing a new run starts where this one ended, so a call in mid-play does
        // not count the same time twice.
        runStartMs = player.isPlaying() ? end : -1;
    }

    private void addCovered(long start, long end) {
        coveredRanges.add(new long[]{start, end});
        // Sorted by start, then overlapping or touching ranges are merged. Example: [0,10000],
        // [5000,15000], [20000,25000] become [0,15000] and [20000,25000].
        Collections.sort(coveredRanges, (a, b) -> Long.compare(a[0], b[0]));
        List<long[]> merged = new ArrayList<>();
        for (long[] range : coveredRanges) {
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last != null && range[0] <= last[1]) {
                last[1] = Math.max(last[1], range[1]);
            } else {
                merged.add(new long[]{range[0], range[1]});
            }
        }
        coveredRanges.clear();
        coveredRanges.addAll(merged);
    }

    @Override
    public Object getPlaybackProperty(String key) {
        // Closes the open run first so the time played up to now is included; other keys return
        // null.
        endRun();
        if (VdoPlayer.TOTAL_PLAYED.equals(key)) {
            return playedMs;
        } else if (VdoPlayer.TOTAL_COVERED.equals(key)) {
            long covered = 0;
            for (long[] range : coveredRanges) covered += range[1] - range[0];
            return covered;
        }
        return null;
    }

    // ----------------------------------------------------------------------------------------
    // VdoPlayer
    // ----------------------------------------------------------------------------------------

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Playing again after the media or clip ended starts from the clip start.
        if (playWhenReady && getPlaybackState() == VdoPlayer.STATE_ENDED) {
            // play again from the start
            seekTo(0);
        }
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    @Override
    public int getPlaybackState() {
        // A reached clip end wins over the player's own state.
        if (clipEnded) return VdoPlayer.STATE_ENDED;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return VdoPlayer.STATE_BUFFERING;
            case Player.STATE_READY:
                return VdoPlayer.STATE_READY;
            case Player.STATE_ENDED:
                return VdoPlayer.STATE_ENDED;
            default:
                return VdoPlayer.STATE_IDLE;
        }
    }

    @Override
    public boolean isCurrentWindowDynamic() {
        return player.isCurrentMediaItemDynamic();
    }

    @Override
    public VdoTimeLine getCurrentTimeline() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) return VdoTimeLine.EMPTY;
        // Only window 0 is exposed, sized to the clip rather than to the whole media.
        final Timeline.Window window = timeline.getWindow(0, new Timeline.Window());
        final long clipDurationMs = getDuration();
        return new VdoTimeLine() {
            @Override
            public int getWindowCount() {
                return 1;
            }

            @Override
            public VdoWindow getWindow(int windowIndex, long defaultPositionMs) {
                if (windowIndex != 0) throw new IndexOutOfBoundsException();
                // The clip duration is passed as is and multiplied by 1000, with C.TIME_UNSET kept
                // unmultiplied.
                return new VdoWindow().set(window.uid, window.presentationStartTimeMs, window.windowStartTimeMs,
                        window.elapsedRealtimeEpochOffsetMs, window.isSeekable, window.isDynamic,
                        defaultPositionMs, clipDurationMs,
                        clipDurationMs == C.TIME_UNSET ? C.TIME_UNSET : clipDurationMs * 1000);
            }

            @Override
            public VdoWindow getWindow(int windowIndex) {
                return getWindow(windowIndex, 0);
            }
        };
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return player.getCurrentMediaItemIndex();
    }

    @Override
    public MediaInfo getCurrentMedia() {
        return mediaInfo;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return player.isCurrentMediaItemSeekable();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return player.isCurrentMediaItemLive();
    }

    @Override
    public void seekTo(long timeMs) {
        // Ignored until the media is handed to the player.
        if (!prepared) return;
        // Closes the run at the old position before the jump.
        endRun();
        // Clip time becomes a media position, capped at the clip end; e.g. clip start 30000 and
        // seekTo(5000) gives 35000, negative times give the clip start.
        long target = clipStartMs + Math.max(0, timeMs);
        if (target > clipEndMs) target = clipEndMs;
        // Cleared so the state follows the player again after leaving the clip end.
        clipEnded = false;
        // Analytics get the requested clip time, not the capped target; it stays pending until the
        // state leaves buffering.
        seekTargetMs = (int) timeMs;
        seekCount++;
        seekStartMs = SystemClock.elapsedRealtime();
        reportSeek(true, seekTargetMs);
        // A run left open because playback continues restarts at the target, so the skipped span
        // is not counted as played.
        if (runStartMs >= 0) runStartMs = target;
        player.seekTo(target);
        // Listeners get the capped target as clip time.
        for (PlaybackEventListener l : listeners.all()) l.onSeekTo(target - clipStartMs);
    }

    private void reportSeek(boolean started, int timeMs) {
        try {
            PlayerEventReporter.reportSeek(session, started, timeMs);
        } catch (JSONException e) {
            Logger.error(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void seekToDefaultPosition() {
        // Live media go to the player's default position; other media go to the clip start.
        if (player.isCurrentMediaItemLive()) {
            player.seekToDefaultPosition();
        } else {
            seekTo(0);
        }
    }

    @Override
    public long getCurrentTime() {
        return clipTime(player.getCurrentPosition());
    }

    /** A media position as a time in the clip, within 0 and the clip's duration (when known). */
    private long clipTime(long positionMs) {
        // Example: clip start 30000 and duration 60000 give 65000 for position 95000, capped to
        // 60000; position 10000 gives 0.
        long time = positionMs - clipStartMs;
        long duration = getDuration();
        return Math.max(0, duration > 0 ? Math.min(time, duration) : time);
    }

    @Override
    public long getDuration() {
        // Falls back to the meta duration when the player's is unset; 0 when neither is known.
        long duration = player.getDuration();
        if (duration == C.TIME_UNSET) duration = durationMs;
        if (duration <= 0) return 0;
        // Example: duration 120000 with a clip of 30000–90000 gives 60000; with no clip end it
        // gives 90000.
        return Math.max(0, Math.min(duration, clipEndMs) - clipStartMs);
    }

    @Override
    public long getCurrentLiveOffset() {
        return player.getCurrentLiveOffset();
    }

    @Override
    public long getBufferedTime() {
        return clipTime(player.getBufferedPosition());
    }

    @Override
    public void setAutoResumeCallback(AutoResumeCallback callback) {
        autoResumeCallback = callback;
    }

    // tracks

    private static final class TrackRef {
        /**
         * Links a Track to the group and index needed to build a selection override for it.
         */
        final Tracks.Group group;
        final int index;
        final Track track;

        TrackRef(Tracks.Group group, int index, Track track) {
            this.group = group;
            this.index = index;
            this.track = track;
        }
    }

    /**
     * Ids count up across all groups in the player's current order, so a Track matches only the
     * tracks as they stand now; the list is rebuilt on every call.
     */
    private List<TrackRef> trackRefs() {
        List<TrackRef> refs = new ArrayList<>();
        int id = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // Group types other than video, audio and text become TYPE_UNKNOWN.
            int type = group.getType() == C.TRACK_TYPE_VIDEO ? Track.TYPE_VIDEO
                    : group.getType() == C.TRACK_TYPE_AUDIO ? Track.TYPE_AUDIO
                    : group.getType() == C.TRACK_TYPE_TEXT ? Track.TYPE_CAPTIONS : Track.TYPE_UNKNOWN;
            for (int i = 0; i < group.length; i++) {
                Format f = group.getTrackFormat(i);
                refs.add(new TrackRef(group, i, new Track(id++, type, f.height, f.width, f.bitrate, f.language,
                        f.label, f.codecs, f.sampleMimeType)));
            }
        }
        return refs;
    }

    @Override
    public Track[] getAvailableTracks() {
        List<TrackRef> refs = trackRefs();
        Track[] tracks = new Track[refs.size()];
        for (int i = 0; i < tracks.length; i++) tracks[i] = refs.get(i).track;
        return tracks;
    }

    @Override
    public Track[] getSelectedTracks() {
        VideoSize size = player.getVideoSize();
        List<Track> selected = new ArrayList<>();
        Tracks.Group lastGroup = null;
        List<TrackRef> groupSelection = new ArrayList<>();
        for (TrackRef ref : trackRefs()) {
            // Refs of one group are consecutive, so a new group flushes the previous group's
            // selection; the first flush adds nothing.
            if (ref.group != lastGroup) {
                addSelection(selected, groupSelection, size);
                groupSelection.clear();
                lastGroup = ref.group;
            }
            if (ref.group.isTrackSelected(ref.index)) groupSelection.add(ref);
        }
        addSelection(selected, groupSelection, size);
        return selected.toArray(new Track[0]);
    }

    /** Adds a group's selection; of an adaptive video selection only the variant playing now. */
    private static void addSelection(List<Track> selected, List<TrackRef> groupSelection, VideoSize size) {
        // An adaptive video selection has several selected tracks; the one matching the current
        // video size wins, else the last selected one.
        if (groupSelection.size() > 1 && groupSelection.get(0).track.type == Track.TYPE_VIDEO) {
            TrackRef playing = groupSelection.get(groupSelection.size() - 1);
            for (TrackRef ref : groupSelection) {
                if (ref.track.width == size.width && ref.track.height == size.height) playing = ref;
            }
            selected.add(playing.track);
        } else {
            for (TrackRef ref : groupSelection) selected.add(ref.track);
        }
    }

    @Override
    public void setSelectedTracks(Track[] tracks) {
        if (tracks == null) throw new IllegalArgumentException("tracks is null");
        List<TrackRef> refs = trackRefs();
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        // Null means nothing to remember in the session prefs.
        Integer quality = null;
        String caption = null;
        for (Track track : tracks) {
            // Returns video to adaptive selection and remembers quality 0, which
            // initialTrackSelection treats as nothing pending.
            if (Track.SET_ADAPTIVE.equals(track)) {
                builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        .setForceLowestBitrate(false).setForceHighestSupportedBitrate(false);
                quality = 0;
                continue;
            }
            if (Track.DISABLE_CAPTIONS.equals(track)) {
                // Remembers the empty caption that initialTrackSelection reads as captions off.
                builder.clearOverridesOfType(C.TRACK_TYPE_TEXT).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
                caption = "";
                continue;
            }
            TrackRef match = null;
            // Matched by equals against the current tracks; the last match wins.
            for (TrackRef ref : refs) {
                if (ref.track.equals(track)) match = ref;
            }
            // Thrown before any parameter is applied, so an unknown track leaves the selection
            // unchanged.
            if (match == null) throw new IllegalArgumentException("Unknown track: " + track);
            builder.setOverrideForType(new TrackSelectionOverride(match.group.getMediaTrackGroup(), match.index));
            if (match.track.type == Track.TYPE_CAPTIONS) {
                // Selecting a caption track turns the text type back on, which DISABLE_CAPTIONS
                // may have turned off.
                builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                caption = match.track.language != null ? match.track.language : "";
            } else if (match.track.type == Track.TYPE_VIDEO) {
                quality = match.track.bitrate;
            }
        }
        if (quality != null && conserves(Conserve.QUALITY)) SessionPrefs.getInstance().setQuality(context, quality);
        if (caption != null && conserves(Conserve.CAPTION)) SessionPrefs.getInstance().setCaption(context, caption);
        // All entries are applied in one update at the end.
        player.setTrackSelectionParameters(builder.build());
    }

    @Override
    public boolean isAdaptive() {
        // Adaptive means no video override is set.
        for (TrackSelectionOverride override : player.getTrackSelectionParameters().overrides.values()) {
            if (override.getType() == C.TRACK_TYPE_VIDEO) return false;
        }
        return true;
    }

    /** The caption of the selected caption track (a downloaded one by its file path), or null. */
    @Nullable
    Caption getSelectedCaption() {
        // Counts text groups so the nth one maps to the nth entry of captions.
        int textIndex = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            if (group.isSelected() && textIndex < captions.size()) {
                Caption caption = captions.get(textIndex);
                String url = caption.getUrl();
                // A file URL is turned into a plain path for the caption searcher.
                if (url != null && url.startsWith("file:")) {
                    caption = new Caption(Uri.parse(url).getPath(), caption.getLang(), caption.getLabel(),
                            caption.isDefault(), caption.getCaptionName());
                }
                return caption;
            }
            textIndex++;
        }
        return null;
    }

    @Override
    public PlayerOption getPlayerOptions() {
        return playerOptions;
    }

    // speed

    @Override
    public float getPlaybackSpeed() {
        return player.getPlaybackParameters().speed;
    }

    @Override
    public void setPlaybackSpeed(float newSpeed) {
        // Only speeds above 0 and up to 16 are accepted; NaN fails the first test.
        if (!(newSpeed > 0) || newSpeed > 16) throw new IllegalArgumentException("Invalid playback speed: " + newSpeed);
        // Kept in the session prefs only when the options conserve speed.
        if (conserves(Conserve.SPEED)) SessionPrefs.getInstance().setSpeed(context, newSpeed);
        player.setPlaybackSpeed(newSpeed);
    }

    @Override
    public boolean isSpeedControlSupported() {
        return !player.isCurrentMediaItemLive();
    }

    private enum Conserve { SPEED, QUALITY, CAPTION }

    private boolean conserves(Conserve what) {
        // False when any level of the configuration is missing.
        if (playerOptions == null || playerOptions.getPlayerConfig() == null) return false;
        PlayerOptions options = playerOptions.getPlayerConfig().getOptions();
        if (options == null) return false;
        switch (what) {
            case SPEED:
                // Only Boolean.TRUE counts; null is false.
                return Boolean.TRUE.equals(options.getConserveSpeedAcrossSession());
            case QUALITY:
                return Boolean.TRUE.equals(options.getConserveQualityAcrossSession());
            default:
                return Boolean.TRUE.equals(options.getConserveSelectedCaptionLanguage());
        }
    }

    // retry, search, stop, release

    @Override
    public void retry() {
        if (params == null || released) return;
        // Before prepare the meta is loaded again from the params; after it, the player is
        // re-prepared only when idle, as it is after a playback error.
        if (!prepared) {
            loadPlayback(params);
        } else if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
    }

    @Override
    public void searchInSelectedSubtitle(String query, SubtitleSearchListener searchListener) {
        // Search queries are recorded when there is a session.
        if (session != null) session.recordCaptionSearch(query);
        // Gets null when no caption track is selected.
        captionSearcher.search(getSelectedCaption(), query, searchListener);
    }

    @Override
    public void stop() {
        // The run and the position are saved before stopping, while the player still reports where
        // playback was.
        endRun();
        handler.removeCallbacks(progressTask);
        if (prepared) saveResumePosition();
        player.stop();
    }

    /** Detaches from the media3 player and closes the analytics session; the player keeps its media. */
    @Override
    public void release() {
        // Repeated calls do nothing.
        if (released) return;
        endRun();
        // Saved before prepared is cleared, since saveAutoResume does nothing without it.
        if (prepared) saveResumePosition();
        released = true;
        prepared = false;
        // Drops pending ticks and any subclass results still queued.
        handler.removeCallbacksAndMessages(null);
        player.removeListener(playerListener);
        if (surfaceView != null) player.clearVideoSurfaceView(surfaceView);
        if (session != null) {
            try {
                // Built from this instance's played, rebuffer and seek counters.
                PlayerEventReporter.reportPlaybackStats(session, new PlaybackStats(playedMs, rebufferCount, rebufferTimeMs,
                        C.TIME_UNSET, C.TIME_UNSET, seekCount, seekTimeMs, 0, 0));
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            SessionManager.getInstance().removeSession(session);
        }
        listeners.clear();
        // The subclass forgets its media last, after all reporting that reads it.
        onReset();
    }

    /** Releases and also stops the media3 player. */
    @Override
    public void releaseWithPlayer() {
        release();
        // Stopped after release, so the stop's events no longer reach this instance's listeners.
        player.stop();
    }

    // listeners

    @Override
    public void addPlaybackEventListener(PlaybackEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removePlaybackEventListener(PlaybackEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addPlayerListener(WeakReference<EventListener> listener) {
        // Held weakly, so these listeners are not kept alive by this player.
        listeners.addWeak(listener);
    }

    @Override
    public void removePlayerListener(WeakReference<EventListener> listener) {
        listeners.removeWeak(listener);
    }

    @Override
    public void setTracksListener(WeakReference<TracksListener> listener) {
        tracksListener = listener;
    }

    /**
     * A null message becomes an empty string, and the HTTP status is -1 when the report has no
     * info.
     */
    static ErrorDescription describe(ErrorReport report) {
        String message = report.message != null ? report.message : "";
        int httpStatus = report.info != null ? report.info.errorCode : -1;
        return new ErrorDescription(report.errorCode, message, httpStatus);
    }
}
