/*
 * Part of the ExoPlayer stand-in (stubs/): a player that renders nothing. It keeps one media item, reads its HLS
 * playlist on a background thread through its DataSource.Factory (variants, audio renditions, duration), goes IDLE -> BUFFERING -> READY on
 * prepare(), advances its position with SystemClock.uptimeMillis while playing, ends at the duration, seeks,
 * changes speed and track selection, and reports to its listeners on its application looper.
 */
package androidx.media3.exoplayer;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.offline.HlsPlaylists;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ExoPlayerImpl implements ExoPlayer {

    private static final ExecutorService LOADER = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ExoPlayerStandIn:Loader");
        thread.setDaemon(true);
        return thread;
    });

    private final Looper looper;
    private final Handler handler;
    private final long maxBufferMs;
    private final DataSource.Factory dataSourceFactory;
    @Nullable private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = this::checkEnd;

    @Nullable private MediaItem mediaItem;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    @Nullable private PlaybackException playerError;
    private long positionMs;
    private long positionTimeMs;
    private float speed = 1f;
    private volatile int loadGeneration;
    private boolean sourceReady;
    private long durationMs = C.TIME_UNSET;
    private boolean live;
    private Timeline timeline = Timeline.EMPTY;
    @Nullable private TrackGroup videoGroup;
    @Nullable private TrackGroup audioGroup;
    private final List<TrackGroup> textGroups = new ArrayList<>();
    private TrackSelectionParameters trackSelectionParameters = TrackSelectionParameters.DEFAULT;
    private Tracks tracks = Tracks.EMPTY;
    private VideoSize videoSize = VideoSize.UNKNOWN;
    @Nullable private Object surface;
    private boolean firstFrameRendered;
    private boolean released;

    ExoPlayerImpl(Looper looper, long maxBufferMs, DataSource.Factory dataSourceFactory,
                  @Nullable LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.looper = looper;
        this.handler = new Handler(looper);
        this.maxBufferMs = maxBufferMs;
        this.dataSourceFactory = dataSourceFactory;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    }

    @Override
    public Looper getApplicationLooper() {
        return looper;
    }

    @Override
    public void addListener(Listener listener) {
        if (!released) listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // media item and preparation

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        setMediaItem(mediaItem, 0);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        if (released) return;
        loadGeneration++;
        this.mediaItem = mediaItem;
        rebase();
        positionMs = Math.max(0, startPositionMs);
        sourceReady = false;
        durationMs = C.TIME_UNSET;
        live = false;
        firstFrameRendered = false;
        videoGroup = null;
        audioGroup = null;
        textGroups.clear();
        // Clearing the overrides changes the parameters without onTrackSelectionParametersChanged;
        // media3 keeps the parameters as they are when the media item changes.
        trackSelectionParameters = trackSelectionParameters.buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                .build();
        timeline = new SingleWindowTimeline(C.TIME_UNSET, false);
        // Only onTimelineChanged is sent for the new item; media3 also reports
        // onMediaItemTransition.
        for (Listener l : listeners) l.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED);
        updateTracks();
        if (playbackState != STATE_IDLE) {
            setState(STATE_BUFFERING);
            startLoad();
        }
    }

    @Nullable
    @Override
    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    @Override
    public void prepare() {
        if (released || playbackState != STATE_IDLE) return;
        playerError = null;
        if (mediaItem == null) {
            setState(STATE_ENDED);
            return;
        }
        setState(STATE_BUFFERING);
        startLoad();
    }

    private void startLoad() {
        final int generation = ++loadGeneration;
        final MediaItem item = mediaItem;
        LOADER.execute(() -> {
            try {
                if (item == null || item.localConfiguration == null) {
                    throw new IllegalStateException("media item has no uri");
                }
                HlsPlaylistReader.Result result = loadWithRetries(item.localConfiguration.uri, generation);
                handler.post(() -> onSourceLoaded(generation, result));
            } catch (IOException e) {
                handler.post(() -> onSourceError(generation,
                        ExoPlaybackException.createForSource(e, errorCodeOf(e))));
            } catch (RuntimeException e) {
                handler.post(() -> onSourceError(generation,
                        ExoPlaybackException.createForUnexpected(e, PlaybackException.ERROR_CODE_UNSPECIFIED)));
            }
        });
    }

    private HlsPlaylistReader.Result loadWithRetries(Uri uri, int generation) throws IOException {
        for (int errorCount = 1; ; errorCount++) {
            try {
                return HlsPlaylistReader.read(uri, dataSourceFactory);
            } catch (IOException e) {
                if (loadErrorHandlingPolicy == null || generation != loadGeneration) throw e;
                long delayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(
                        new LoadErrorHandlingPolicy.LoadErrorInfo(C.DATA_TYPE_MANIFEST, e, errorCount));
                if (delayMs == C.TIME_UNSET
                        || errorCount > loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MANIFEST)) {
                    throw e;
                }
                try {
                    Thread.sleep(Math.max(0, delayMs));
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    private static int errorCodeOf(IOException e) {
        if (e instanceof HttpDataSource.InvalidResponseCodeException) return PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS;
        if (e instanceof FileNotFoundException || e.getCause() instanceof FileNotFoundException) {
            return PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND;
        }
        if (e instanceof ParserException) return PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        if (cause instanceof UnknownHostException || cause instanceof ConnectException
                || cause instanceof SocketTimeoutException) {
            return PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED;
        }
        return PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }

    private void onSourceLoaded(int generation, HlsPlaylistReader.Result result) {
        if (released || generation != loadGeneration || mediaItem == null) return;
        sourceReady = true;
        live = result.live;
        durationMs = result.durationMs;
        buildTrackGroups(result, mediaItem);
        timeline = new SingleWindowTimeline(durationMs, live);
        for (Listener l : listeners) l.onTimelineChanged(timeline, TIMELINE_CHANGE_REASON_SOURCE_UPDATE);
        updateTracks();
        if (positionMs > durationMs) positionMs = durationMs;
        setState(!live && positionMs >= durationMs ? STATE_ENDED : STATE_READY);
        maybeRenderFirstFrame();
    }

    private void onSourceError(int generation, PlaybackException error) {
        if (released || generation != loadGeneration) return;
        playerError = error;
        // Only onPlayerError is sent; media3 also sends onPlayerErrorChanged.
        for (Listener l : listeners) l.onPlayerError(error);
        setState(STATE_IDLE);
    }

    // playback state and position

    private boolean isAdvancing() {
        return playbackState == STATE_READY && playWhenReady;
    }

    /** Moves the position base to now, so that a change of state or speed starts from the current position. */
    private void rebase() {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.uptimeMillis();
    }

    private void setState(int state) {
        boolean wasPlaying = isPlaying();
        rebase();
        boolean changed = playbackState != state;
        playbackState = state;
        // Each callback goes out as its change happens; nothing here calls onEvents, which media3
        // sends after each batch of changes.
        if (changed) {
            for (Listener l : listeners) l.onPlaybackStateChanged(state);
        }
        notifyIsPlaying(wasPlaying);
        scheduleEndCheck();
    }

    private void notifyIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing != wasPlaying) {
            for (Listener l : listeners) l.onIsPlayingChanged(playing);
        }
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        if (isAdvancing() && durationMs != C.TIME_UNSET && !live) {
            long remaining = Math.max(0, durationMs - positionMs);
            handler.postDelayed(endCheck, (long) Math.ceil(remaining / speed));
        }
    }

    private void checkEnd() {
        if (!isAdvancing()) return;
        if (getCurrentPosition() >= durationMs) {
            rebase();
            positionMs = durationMs;
            setState(STATE_ENDED);
        } else {
            scheduleEndCheck();
        }
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released || this.playWhenReady == playWhenReady) return;
        boolean wasPlaying = isPlaying();
        rebase();
        this.playWhenReady = playWhenReady;
        for (Listener l : listeners) l.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        notifyIsPlaying(wasPlaying);
        scheduleEndCheck();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean isPlaying() {
        return isAdvancing();
    }

    @Nullable
    @Override
    public PlaybackException getPlayerError() {
        return playerError;
    }

    @Override
    public void seekTo(long positionMs) {
        // No onPositionDiscontinuity is sent for a seek here, unlike media3, which reports one
        // with DISCONTINUITY_REASON_SEEK.
        if (released || mediaItem == null) return;
        long target = Math.max(0, positionMs);
        if (durationMs != C.TIME_UNSET && !live) target = Math.min(target, durationMs);
        rebase();
        this.positionMs = target;
        if (sourceReady && playbackState != STATE_IDLE) {
            // a seek re-buffers briefly, then the player is ready (or ended) at the new position
            setState(STATE_BUFFERING);
            final int generation = loadGeneration;
            handler.post(() -> {
                if (generation != loadGeneration || playbackState != STATE_BUFFERING) return;
                setState(!live && this.positionMs >= durationMs ? STATE_ENDED : STATE_READY);
            });
        }
    }

    @Override
    public void seekToDefaultPosition() {
        seekTo(live && durationMs != C.TIME_UNSET ? durationMs : 0);
    }

    @Override
    public long getCurrentPosition() {
        long position = positionMs;
        if (isAdvancing()) {
            position += (long) ((SystemClock.uptimeMillis() - positionTimeMs) * speed);
            if (durationMs != C.TIME_UNSET && !live) position = Math.min(position, durationMs);
        }
        return position;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getBufferedPosition() {
        long position = getCurrentPosition();
        if (!sourceReady || playbackState == STATE_IDLE) return position;
        // The whole maxBufferMs counts as loaded as soon as the source is ready; media3 reports
        // only what has actually been loaded.
        long buffered = position + maxBufferMs;
        return durationMs != C.TIME_UNSET ? Math.min(buffered, durationMs) : buffered;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return sourceReady && !live;
    }

    @Override
    public boolean isCurrentMediaItemDynamic() {
        return live;
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return live;
    }

    @Override
    public long getCurrentLiveOffset() {
        // Taken as duration minus position; media3 works from the window's windowStartTimeMs and
        // gives C.TIME_UNSET when that is unset, as SingleWindowTimeline always leaves it.
        return live && durationMs != C.TIME_UNSET ? Math.max(0, durationMs - getCurrentPosition()) : C.TIME_UNSET;
    }

    // speed

    @Override
    public void setPlaybackSpeed(float speed) {
        setPlaybackParameters(new PlaybackParameters(speed));
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        // Listeners hear every call, even one with the current speed; media3 returns early when
        // the parameters equal the current ones.
        if (released) return;
        rebase();
        speed = playbackParameters.speed;
        for (Listener l : listeners) l.onPlaybackParametersChanged(playbackParameters);
        scheduleEndCheck();
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return new PlaybackParameters(speed);
    }

    // tracks

    private void buildTrackGroups(HlsPlaylistReader.Result result, MediaItem item) {
        List<Format> video = new ArrayList<>();
        List<Format> audio = new ArrayList<>();
        for (int i = 0; i < result.master.variants.size(); i++) {
            HlsPlaylists.Variant v = result.master.variants.get(i);
            String codecs = v.attributes.get("CODECS");
            boolean hasVideo = v.getHeight() > 0 || (codecs != null && !codecs.matches("(?i)\\s*mp4a[^,]*\\s*"));
            if (hasVideo) {
                video.add(new Format.Builder().setId("video:" + i).setSampleMimeType(videoMimeType(codecs))
                        .setCodecs(codecs).setAverageBitrate(v.getBandwidth()).setWidth(v.getWidth())
                        .setHeight(v.getHeight()).build());
            } else {
                audio.add(new Format.Builder().setId("audio:" + i).setSampleMimeType(MimeTypes.AUDIO_AAC)
                        .setCodecs(codecs).setAverageBitrate(v.getBandwidth()).build());
            }
        }
        if (!video.isEmpty() || audio.isEmpty()) {
            audio.clear();
            for (int i = 0; i < result.master.audios.size(); i++) {
                HlsPlaylists.Rendition r = result.master.audios.get(i);
                audio.add(new Format.Builder().setId("audio:" + i).setSampleMimeType(MimeTypes.AUDIO_AAC)
                        .setLanguage(r.attributes.get("LANGUAGE")).setLabel(r.attributes.get("NAME")).build());
            }
            if (audio.isEmpty()) {
                audio.add(new Format.Builder().setId("audio:0").setSampleMimeType(MimeTypes.AUDIO_AAC).build());
            }
        }
        videoGroup = video.isEmpty() ? null : new TrackGroup("video", video.toArray(new Format[0]));
        audioGroup = new TrackGroup("audio", audio.toArray(new Format[0]));
        textGroups.clear();
        if (item.localConfiguration != null) {
            List<MediaItem.SubtitleConfiguration> subtitles = item.localConfiguration.subtitleConfigurations;
            for (int i = 0; i < subtitles.size(); i++) {
                MediaItem.SubtitleConfiguration s = subtitles.get(i);
                String mimeType = s.mimeType != null ? s.mimeType : MimeTypes.TEXT_VTT;
                textGroups.add(new TrackGroup("text:" + i, new Format.Builder().setId("text:" + i)
                        .setSampleMimeType(mimeType).setLanguage(s.language).setLabel(s.label).build()));
            }
        }
    }

    private static String videoMimeType(@Nullable String codecs) {
        if (codecs != null && codecs.toLowerCase(Locale.ROOT).matches(".*\\b(hvc1|hev1).*")) return "video/hevc";
        return MimeTypes.VIDEO_H264;
    }

    /** Applies the track selection parameters to the current track groups and reports the result. */
    private void updateTracks() {
        TrackSelectionParameters p = trackSelectionParameters;
        List<Tracks.Group> groups = new ArrayList<>();
        VideoSize newVideoSize = VideoSize.UNKNOWN;
        if (videoGroup != null) {
            boolean[] selected = new boolean[videoGroup.length];
            int playing = -1;
            TrackSelectionOverride override = p.overrides.get(videoGroup);
            if (!p.disabledTrackTypes.contains(C.TRACK_TYPE_VIDEO)) {
                if (override != null) {
                    // Only the override's first index is used; media3 makes an adaptive selection
                    // over all listed indices.
                    playing = override.trackIndices.get(0);
                    selected[playing] = true;
                } else {
                    int lowest = 0;
                    for (int i = 0; i < videoGroup.length; i++) {
                        int bitrate = videoGroup.getFormat(i).bitrate;
                        if (bitrate < videoGroup.getFormat(lowest).bitrate) lowest = i;
                        // Only maxVideoBitrate and the two force flags narrow the choice; media3
                        // also applies size, frame-rate and viewport limits from the parameters.
                        selected[i] = bitrate <= p.maxVideoBitrate;
                    }
                    int highest = -1;
                    int lowestSelected = -1;
                    for (int i = 0; i < videoGroup.length; i++) {
                        if (!selected[i]) continue;
                        int bitrate = videoGroup.getFormat(i).bitrate;
                        if (highest < 0 || bitrate > videoGroup.getFormat(highest).bitrate) highest = i;
                        if (lowestSelected < 0 || bitrate < videoGroup.getFormat(lowestSelected).bitrate) lowestSelected = i;
                    }
                    if (highest < 0) {
                        selected[lowest] = true;
                        highest = lowestSelected = lowest;
                    }
                    playing = p.forceLowestBitrate ? lowestSelected : highest;
                    if (p.forceLowestBitrate || p.forceHighestSupportedBitrate) {
                        java.util.Arrays.fill(selected, false);
                        selected[playing] = true;
                    }
                }
            }
            if (playing >= 0) {
                Format format = videoGroup.getFormat(playing);
                // The size comes from the playlist format; media3 reports it from the decoded
                // video output.
                if (format.width > 0 && format.height > 0) newVideoSize = new VideoSize(format.width, format.height);
            }
            groups.add(new Tracks.Group(videoGroup, selected));
        }
        if (audioGroup != null) {
            boolean[] selected = new boolean[audioGroup.length];
            if (!p.disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO)) {
                TrackSelectionOverride override = p.overrides.get(audioGroup);
                // The first audio track is taken unless overridden; media3 also weighs preferred
                // audio languages and other audio parameters.
                selected[override != null ? override.trackIndices.get(0) : 0] = true;
            }
            groups.add(new Tracks.Group(audioGroup, selected));
        }
        TrackGroup textSelection = null;
        if (!p.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
            for (TrackGroup group : textGroups) {
                if (p.overrides.containsKey(group)) textSelection = group;
            }
            if (textSelection == null && p.preferredTextLanguage != null) {
                for (TrackGroup group : textGroups) {
                    String language = group.getFormat(0).language;
                    if (language != null && matchesLanguage(language, p.preferredTextLanguage)) {
                        textSelection = group;
                        break;
                    }
                }
            }
        }
        for (TrackGroup group : textGroups) {
            groups.add(new Tracks.Group(group, new boolean[]{group == textSelection}));
        }
        tracks = new Tracks(groups);
        for (Listener l : listeners) l.onTracksChanged(tracks);
        if (newVideoSize.width != videoSize.width || newVideoSize.height != videoSize.height) {
            videoSize = newVideoSize;
            for (Listener l : listeners) l.onVideoSizeChanged(videoSize);
        }
    }

    private static boolean matchesLanguage(String language, String preferred) {
        String a = language.toLowerCase(Locale.ROOT);
        String b = preferred.toLowerCase(Locale.ROOT);
        return a.equals(b) || a.startsWith(b + "-") || b.startsWith(a + "-");
    }

    @Override
    public Tracks getCurrentTracks() {
        return tracks;
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelectionParameters;
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        if (released) return;
        // No onTrackSelectionParametersChanged is sent; media3 sends it when the parameters
        // change.
        trackSelectionParameters = parameters;
        if (sourceReady) updateTracks();
    }

    @Override
    public VideoSize getVideoSize() {
        return videoSize;
    }

    // output

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        setOutput(surfaceView);
    }

    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        if (surfaceView != null && surfaceView == surface) setOutput(null);
    }

    @Override
    public void setVideoSurface(@Nullable Surface surface) {
        setOutput(surface);
    }

    private void setOutput(@Nullable Object output) {
        surface = output;
        firstFrameRendered = false;
        maybeRenderFirstFrame();
    }

    /** Nothing is drawn; the first "frame" counts as rendered once video is ready and there is an output. */
    private void maybeRenderFirstFrame() {
        if (firstFrameRendered || surface == null || videoGroup == null
                || (playbackState != STATE_READY && playbackState != STATE_ENDED)) {
            return;
        }
        firstFrameRendered = true;
        final int generation = loadGeneration;
        handler.post(() -> {
            if (generation != loadGeneration || released) return;
            for (Listener l : listeners) l.onRenderedFirstFrame();
        });
    }

    // stop and release

    @Override
    public void stop() {
        if (released) return;
        loadGeneration++;
        playerError = null;
        sourceReady = false;
        firstFrameRendered = false;
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        if (released) return;
        // stop() still sends state callbacks to the listeners before they are cleared; media3's
        // release sends none.
        stop();
        released = true;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
        surface = null;
    }

    private static final class SingleWindowTimeline extends Timeline {
        private final Object uid = new Object();
        private final long durationMs;
        private final boolean live;

        SingleWindowTimeline(long durationMs, boolean live) {
            this.durationMs = durationMs;
            this.live = live;
        }

        @Override
        public int getWindowCount() {
            return 1;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            if (windowIndex != 0) throw new IndexOutOfBoundsException();
            window.uid = uid;
            window.isSeekable = durationMs != C.TIME_UNSET && !live;
            window.isDynamic = live;
            window.defaultPositionMs = live && durationMs != C.TIME_UNSET ? durationMs : 0;
            window.durationMs = durationMs;
            window.windowStartTimeMs = C.TIME_UNSET;
            window.presentationStartTimeMs = C.TIME_UNSET;
            window.elapsedRealtimeEpochOffsetMs = C.TIME_UNSET;
            return window;
        }
    }
}
