package com.ralronia.aegis.media;

import androidx.annotation.Nullable;

import com.ralronia.aegis.core.config.PlayerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a loaded media item from its meta: title, duration, aspect ratio, chapters, captions,
 * posters and the player configuration.
 */
public class PlayerOption {

    private final String otp;
    private final String title;
    private final long durationMs;
    private final Double aspectRatio;
    private final boolean audioOnly;
    private final List<Chapter> chapters;
    private final List<Caption> captions;
    private final List<Posters> posters;
    private final PlayerConfig playerConfig;
    private final String scrubbingPreviewUrl;

    /**
     * Options of a media item whose meta could not be read: nothing known, default player config.
     */
    public PlayerOption() {
        this(null, "", 0L, null, false, new ArrayList<Chapter>(), new ArrayList<Caption>(), null,
                new PlayerConfig(), "");
    }

    public PlayerOption(String otp, String title, long durationMs, Double aspectRatio, boolean audioOnly,
                        ArrayList<Chapter> chapters, ArrayList<Caption> captions, ArrayList<Posters> posters,
                        PlayerConfig playerConfig, String scrubbingPreviewUrl) {
        this.otp = otp;
        this.title = title;
        this.durationMs = durationMs;
        this.aspectRatio = aspectRatio;
        this.audioOnly = audioOnly;
        this.chapters = chapters;
        this.captions = captions;
        this.posters = posters;
        this.playerConfig = playerConfig;
        this.scrubbingPreviewUrl = scrubbingPreviewUrl;
    }

    public String getOtp() {
        return otp;
    }

    public String getTitle() {
        return title;
    }

    public long getDurationMs() {
        return durationMs;
    }

    /**
     * @return width / height of the video, or null (or NaN) if not known
     */
    @Nullable
    public Double getAspectRatio() {
        return aspectRatio;
    }

    public boolean getAudioOnly() {
        return audioOnly;
    }

    @Nullable
    public List<Chapter> getChapters() {
        return chapters;
    }

    @Nullable
    public List<Caption> getCaptions() {
        return captions;
    }

    @Nullable
    public List<Posters> getPosters() {
        return posters;
    }

    public PlayerConfig getPlayerConfig() {
        return playerConfig;
    }

    public String getScrubbingPreviewUrl() {
        return scrubbingPreviewUrl;
    }
}
