/* Stand-in for androidx.media3.common.Player (stubs/): the player interface the project, ExoPlayer and MediaController share. */
package androidx.media3.common;

import android.os.Looper;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

/**
 * The library's Player declares many more methods, constants and listener callbacks; classes
 * implementing this interface need not provide them.
 */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;
    int PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM = 5;

    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0;
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 1;

    /** Receives the player's events on its application looper. */
    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}

        default void onTimelineChanged(Timeline timeline, int reason) {}

        default void onTracksChanged(Tracks tracks) {}

        default void onVideoSizeChanged(VideoSize videoSize) {}

        default void onRenderedFirstFrame() {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
    }

    /** The commands a player (or a session's player, for a controller) accepts. */
    final class Commands {
        /**
         * Only all or none is held here, unlike the library's per-command set, and there is no
         * contains check.
         */
        private final boolean all;

        private Commands(boolean all) {
            this.all = all;
        }

        public boolean isEmpty() {
            return !all;
        }

        public static final class Builder {
            private boolean all;

            public Builder addAllCommands() {
                all = true;
                return this;
            }

            public Commands build() {
                return new Commands(all);
            }
        }
    }

    Looper getApplicationLooper();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    @Nullable
    MediaItem getCurrentMediaItem();

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    boolean isPlaying();

    @Nullable
    PlaybackException getPlayerError();

    void seekTo(long positionMs);

    void seekToDefaultPosition();

    long getCurrentPosition();

    long getDuration();

    long getBufferedPosition();

    Timeline getCurrentTimeline();

    int getCurrentMediaItemIndex();

    boolean isCurrentMediaItemSeekable();

    boolean isCurrentMediaItemDynamic();

    boolean isCurrentMediaItemLive();

    long getCurrentLiveOffset();

    void setPlaybackSpeed(float speed);

    void setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();

    Tracks getCurrentTracks();

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    VideoSize getVideoSize();

    void setVideoSurfaceView(@Nullable SurfaceView surfaceView);

    void clearVideoSurfaceView(@Nullable SurfaceView surfaceView);

    void stop();

    void release();
}
