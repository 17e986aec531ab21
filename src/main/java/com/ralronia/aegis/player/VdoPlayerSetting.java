package com.ralronia.aegis.player;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.exoplayer.DefaultLoadControl;

import com.ralronia.aegis.core.events.PlayerSettings;

/**
 * Immutable-style settings object made only through Builder. Its values are stored in the
 * inherited PlayerSettings fields.
 */
public final class VdoPlayerSetting extends PlayerSettings {

    public VdoPlayerSetting(Builder builder) {
        super(builder);
        // Values are copied from the builder at construction. Later calls on the same builder do
        // not change this object.
        playbackMode = builder.vdoPlaybackMode;
        downloadLocation = builder.downloadLocation;
        this.maxBufferMs = builder.maxBufferMs;
    }

    /**
     * Applies these settings to VdoPlayer
     * @param context app context
     */
    public void applySettings(Context context) {
        // Applying only persists the values through saveSettings. Nothing else is touched here.
        saveSettings(context);
    }


    /**
     * Sets the playback behaviour
     */
    public enum VdoPlaybackMode {
        DEFAULT,
        CONTINUE_PLAYBACK_ON_BACK_PRESS,
        CONTINUE_PLAYBACK_ON_APP_EXIT
    }


    /**
     * Builder to build VdoPlayerSettings object
     */
    public static final class Builder {
        public VdoPlaybackMode vdoPlaybackMode = VdoPlaybackMode.DEFAULT;
        /**
         * Defaults to media3's DefaultLoadControl maximum. setMaxBufferMs stores any int as given,
         * including zero or negative.
         */
        public int maxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
        /**
         * Stays null unless setDownloadLocation is called.
         */
        public String downloadLocation;

        /**
         * Builder constructor
         */
        public Builder() {}

        /**
         * Sets maximum buffer Ms on a vdoPlayer instance
         *
         * @param maxBufferMs maximum buffer duration in milliseconds
         * @return builder object
         */
        public Builder setMaxBufferMs(int maxBufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        /**
         * Builder constructor to copy values from VdoPlayerSetting object
         *
         * @param vdoPlayerSetting object to copy values from
         */
        public Builder(VdoPlayerSetting vdoPlayerSetting) {
            // Copies all three fields, so build() on an unchanged copy reproduces the same
            // settings.
            this.vdoPlaybackMode = vdoPlayerSetting.playbackMode;
            this.downloadLocation = vdoPlayerSetting.downloadLocation;
            this.maxBufferMs = vdoPlayerSetting.maxBufferMs;
        }

        /**
         * Setter to configure download location of the app
         *
         * @param downloadLocation path of download location
         * @return builder object
         */
        public Builder setDownloadLocation(String downloadLocation) {
            this.downloadLocation = downloadLocation;
            return this;
        }

        /**
         * Setter to configure playback behaviour of the app
         *
         * @param vdoPlaybackMode playback behaviour
         * @return VdoPlayerSetting.Builder
         */
        public Builder setPlaybackBehavior(@NonNull VdoPlaybackMode vdoPlaybackMode) {
            // @NonNull is only an annotation; a null passed anyway is stored as is.
            this.vdoPlaybackMode = vdoPlaybackMode;
            return this;
        }

        /**
         * Builder for VdoPlayerSettings
         *
         * @return build settings object
         */

        public VdoPlayerSetting build() {
            return new VdoPlayerSetting(this);
        }
    }
}
