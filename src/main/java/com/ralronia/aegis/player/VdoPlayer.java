package com.ralronia.aegis.player;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.player.internal.util.AutoResumeCallback;

/**
 * Interface methods for interacting with the underlying player.
 */
public interface VdoPlayer {

    //----------
    // constants
    //----------

    int STATE_IDLE = 0x1;
    /**
     * State values start at 1, so 0 is not one of them.
     */
    int STATE_BUFFERING = 0x2;
    int STATE_READY = 0x3;
    int STATE_ENDED = 0x4;

    /**
     * Marks int values that should be one of the TIMELINE_CHANGE_REASON constants. It declares no
     * allowed values itself, so nothing checks them at compile time.
     */
    @interface TimelineChangeReason {}

    /** Timeline changed as a result of a change of the playlist. */
    int TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0x0;
    /** Timeline changed as a result of an update from a source. */
    int TIMELINE_CHANGE_REASON_SOURCE_UPDATE = 0x1;

    String TOTAL_PLAYED = "totalPlayed";
    String TOTAL_COVERED = "totalCovered";

    //-------------------------
    // player initialization
    //-------------------------

    /**
     * Loads the media based on the given VdoInitParams.
     */
    void load(VdoInitParams vdoLoadParams);

    /**
     * Sets whether playback should start when sufficient data is buffered.
     */
    void setPlayWhenReady(boolean playWhenReady);

    /**
     * Returns the play when ready flag
     */
    boolean getPlayWhenReady();


    //----------------------
    // playback states
    //----------------------

    /**
     * Returns the current playback state.
     */
    int getPlaybackState();

    /**
     * Returns true if currently selected media item is dynamic
     */
    boolean isCurrentWindowDynamic();

    //----------------------
    // playlist and media items
    //----------------------

    /**
     * Returns current {@link VdoTimeLine}
     */
    VdoTimeLine getCurrentTimeline();

    /**
     * Returns currently selected media item index
     */
    int getCurrentMediaItemIndex();

    /**
     * Returns media item information of currently playing media item.
     */
    MediaInfo getCurrentMedia();

    /**
     * Returns true if currently selected media item is seekable
     */
    boolean isCurrentMediaItemSeekable();

    /**
     * Returns true if currently selected media item is live
     */
    boolean isCurrentMediaItemLive();

    //----------------------
    // media positions
    //----------------------

    /**
     * Instructs the player to seek to the given {@code timeMs}
     */
    void seekTo(long timeMs);

    /**
     * Instructs the player to seek to the default position of the currently selected media item
     */
    void seekToDefaultPosition();

    /**
     * Returns current position in {@code timeMs}
     */
    long getCurrentTime();

    /**
     * Returns the duration of the current stream in {@code timeMs}.
     */
    long getDuration();

    /**
     * Returns current live offset if player is playing current item
     * {@link VdoPlayer#isCurrentMediaItemLive live}
     */
    long getCurrentLiveOffset();

    /**
     * Returns total buffered time in {@code timeMs}
     */
    long getBufferedTime();

    // auto resume state is in VdoInitParams
    void setAutoResumeCallback(AutoResumeCallback callback);


    //--------------------
    // stream availability
    //--------------------

    /**
     * Request for all tracks associated with current load.
     *
     * @return {@code Track[]} of available tracks
     */
    Track[] getAvailableTracks();

    /**
     * Returns currently selected tracks.
     *
     * @return {@code Track[]} of selected tracks, compatible with {@link #getAvailableTracks()}
     */
    Track[] getSelectedTracks();

    /**
     * Request switch to specified set of tracks.
     *
     * @param tracks {@link Track}
     */
    void setSelectedTracks(Track[] tracks);

    boolean isAdaptive();

    //--------
    // preset
    //--------

    PlayerOption getPlayerOptions();

    //--------
    // speed
    //------------

    float getPlaybackSpeed();
    void setPlaybackSpeed(float newSpeed);
    boolean isSpeedControlSupported();

    //--------
    // retry
    //--------

    /**
     * Retry loading the media.
     */
    void retry();

    //----------------
    // search
    //----------------

    void searchInSelectedSubtitle(String query, SubtitleSearchListener searchListener);

    //--------------------
    // player properties
    //--------------------

    Object getPlaybackProperty(String key);

    //--------------------
    // release
    //--------------------

    void stop();
    void release();

    //----------------
    // playback event listener
    //----------------

    void addPlaybackEventListener(PlaybackEventListener listener);

    void removePlaybackEventListener(PlaybackEventListener listener);

    //----------------------
    // inner interfaces
    //----------------------

    /**
     * For receiving callbacks on events that occur during the course of player usage.
     */
    interface PlaybackEventListener {

        /**
         * onLoading, onLoaded, onMediaEnded and both error callbacks receive a VdoInitParams.
         * Equality on it compares every field except by identity.
         */
        void onLoading(VdoInitParams vdoParams);

        void onLoaded(VdoInitParams vdoParams);

        void onMetaDataLoaded(PlayerOption playerOption);

        /**
         * playbackState is an int to compare against the STATE constants declared above.
         */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /**
         * reason is one of the TIMELINE_CHANGE_REASON constants, as its annotation marks.
         */
        void onTimelineChanged(VdoTimeLine timeLine, @TimelineChangeReason int reason);

        void onTracksChanged(Track[] availableTracks, Track[] selectedTracks);

        void onProgress(long timeMillis);

        void onBufferUpdate(long bufferTimeMillis);

        void onMediaEnded(VdoInitParams vdoParams);

        void onSeekTo(long position);

        void onPlaybackSpeedChanged(float speed);

        void onLoadError(VdoInitParams vdoParams, ErrorDescription errorDescription);

        void onError(VdoInitParams vdoParams, ErrorDescription errorDescription);
    }
}
