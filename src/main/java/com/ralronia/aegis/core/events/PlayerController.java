/*
 * Declares the control surface of a player on top of VdoPlayer. It covers loading a playback from
 * a parameter bundle, releasing together with the underlying player, and registering listeners for
 * events, tracks, player options and video size. Listeners are passed as weak references, so a
 * caller must hold its own strong reference or the listener can be collected and stop receiving
 * callbacks. PlaybackParams is the bundle of final fields handed to loadPlayback.
 */
package com.ralronia.aegis.core.events;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.watermark.WatermarkConfig;
import com.ralronia.aegis.core.session.Session;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;

import java.lang.ref.WeakReference;

public interface PlayerController extends VdoPlayer {
  void releaseWithPlayer();

  /**
   * An implementation such as NonSecurePlayer reads the init params, video info JSON, playback
   * info, download and stream state from this bundle in startLoading.
   */
  void loadPlayback(PlaybackParams playbackParams);

  void addPlayerListener(WeakReference<EventListener> listener);

  void removePlayerListener(WeakReference<EventListener> listener);

  /**
   * Takes a single listener, unlike the add and remove pair used for event listeners.
   */
  void setTracksListener(WeakReference<TracksListener> listener);

  interface EventListener extends PlaybackEventListener {}

  interface TracksListener {
    void onTracks(WatermarkConfig[] tracks);
  }

  interface PlayerOptionsListener {
    void onPlayerOptions(PlayerOption playerOptions);
  }

  interface VideoSizeListener {
    void onVideoSize(int width, int height, float pixelWidthHeightRatio);
  }

  /**
   * Every field is final and set once in the constructor; arrays and objects passed in are stored
   * as given, not copied, so they stay shared with the caller.
   */
  class PlaybackParams {
    public final VdoInitParams initParams;
    public final String videoInfoJson;
    public final int mode;
    public final String playbackInfo;
    public final Track[] tracks;
    public final Session session;
    public final String thumbnailUrl;
    public final String token;
    public final Download download;
    /**
     * In NonSecurePlayer its ended state decides, together with offline playback, whether captions
     * load and which type value MediaInfo receives.
     */
    public final StreamState connectivity;
    public final float playbackSpeed;
    public final boolean audioOnly;
    public final boolean muted;
    public final String captionsUrl;
    public final String logoUrl;
    public final boolean autoplay;

    public PlaybackParams(
        final VdoInitParams initParams,
        final String videoInfoJson,
        final int mode,
        final String playbackInfo,
        final Track[] tracks,
        final Session session,
        final String thumbnailUrl,
        final String token,
        final Download download,
        final StreamState connectivity,
        final float playbackSpeed,
        final boolean audioOnly,
        final boolean muted,
        final String captionsUrl,
        final String logoUrl,
        final boolean autoplay) {
      this.initParams = initParams;
      this.videoInfoJson = videoInfoJson;
      this.mode = mode;
      this.playbackInfo = playbackInfo;
      this.tracks = tracks;
      this.session = session;
      this.thumbnailUrl = thumbnailUrl;
      this.muted = muted;
      this.token = token;
      this.download = download;
      this.connectivity = connectivity;
      this.playbackSpeed = playbackSpeed;
      this.audioOnly = audioOnly;
      this.captionsUrl = captionsUrl;
      this.logoUrl = logoUrl;
      this.autoplay = autoplay;
    }
  }
}
