package com.ralronia.aegis.core.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;

/**
 * Download options with what the download needs later: the meta they were read from, the HLS
 * manifest, the poster, and the credentials of the options request.
 */
public final class DownloadOptionsImpl extends DownloadOptions {

    /** custom data of the media's meta ("customData"), passed on to the download's analytics session */
    @Nullable
    public final String customData;

    /** meta JSON of the media */
    @NonNull
    public final String meta;

    /** url of the HLS master playlist ("h6" manifest) */
    @NonNull
    public final String manifestUrl;

    /**
     * remote url of each available track's media (variant or rendition playlist, caption file),
     * index for index with availableTracks; null where the track has none of its own
     */
    @NonNull
    public final String[] trackUrls;

    /** url and height of the poster downloaded with the media; null url if the meta has none */
    @Nullable
    public final String posterUrl;
    public final int posterHeight;

    /** otp (or token) and playbackInfo of the options request */
    @Nullable
    public final String otp;
    @Nullable
    public final String playbackInfo;

    public DownloadOptionsImpl(@NonNull MediaInfo mediaInfo, @NonNull Track[] availableTracks,
                               @NonNull String[] trackUrls, @Nullable String customData, @NonNull String meta,
                               @NonNull String manifestUrl, @Nullable String posterUrl, int posterHeight,
                               @Nullable String otp, @Nullable String playbackInfo) {
        super(mediaInfo, availableTracks);
        this.trackUrls = trackUrls;
        this.customData = customData;
        this.meta = meta;
        this.manifestUrl = manifestUrl;
        this.posterUrl = posterUrl;
        this.posterHeight = posterHeight;
        this.otp = otp;
        this.playbackInfo = playbackInfo;
    }
}
