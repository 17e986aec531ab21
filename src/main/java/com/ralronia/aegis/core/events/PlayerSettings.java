/*
 * Persists player settings in one private SharedPreferences file. Static helpers read the playing
 * and requested playback modes, each falling back to the DEFAULT mode's string when unset, and
 * write the playing mode. Subclasses hold the mode, download location and buffer length taken from
 * a builder, and write them with saveSettings. Within this class the requested mode is written
 * only by saveSettings.
 */
package com.ralronia.aegis.core.events;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.ralronia.aegis.player.VdoPlayerSetting;

public abstract class PlayerSettings {

  public static final String VDO_PREFERENCES_FILE_NAME = "com_ralronia_aegis_setting";
  public static final String VDO_REQUESTED_PLAYBACK_MODE = "VDO_REQUESTED_PLAYBACK_MODE";
  public static final String VDO_PLAYING_PLAYBACK_MODE = "VDO_PLAYING_PLAYBACK_MODE";

  public static String getVdoPlayingPlaybackMode(@NonNull Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences(
            VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    return prefs.getString(
        VDO_PLAYING_PLAYBACK_MODE,
        VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
  }

  public static String getVdoRequestedPlaybackMode(@NonNull Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences(
            VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    return prefs.getString(
        VDO_REQUESTED_PLAYBACK_MODE,
        VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString());
  }

  /**
   * Stored with apply, so the disk write finishes after this call returns, while reads through
   * SharedPreferences in the same process see the new value at once.
   */
  public static void setVdoPlayingPlaybackMode(@NonNull Context context, String playingPlaybackMode) {
    SharedPreferences prefs =
            context.getSharedPreferences(
                    VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    prefs.edit().putString(VDO_PLAYING_PLAYBACK_MODE, playingPlaybackMode).apply();
  }

  protected VdoPlayerSetting.VdoPlaybackMode playbackMode;
  protected String downloadLocation;
  protected int maxBufferMs;

  /**
   * Values are read from the builder once at construction; later builder changes do not reach this
   * object.
   */
  public PlayerSettings(VdoPlayerSetting.Builder builder) {
    this.playbackMode = builder.vdoPlaybackMode;
    this.downloadLocation = builder.downloadLocation;
    this.maxBufferMs = builder.maxBufferMs;
  }

  /**
   * Each value is committed with its own edit and apply, so the three writes are separate. The
   * mode is stored in its toString form, the same form the static getters return.
   */
  protected void saveSettings(@NonNull Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences(VDO_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    prefs.edit().putString("VDO_DOWNLOAD_LOCATION", this.downloadLocation).apply();
    prefs.edit().putString(VDO_REQUESTED_PLAYBACK_MODE, this.playbackMode.toString()).apply();
    prefs.edit().putInt("BUFFERING_GOAL_MS", this.maxBufferMs).apply();
  }
}
