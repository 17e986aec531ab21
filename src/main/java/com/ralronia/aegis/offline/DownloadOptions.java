package com.ralronia.aegis.offline;

import androidx.annotation.NonNull;

import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.media.Track;

/**
 * Download options of a media, as received by {@link OptionsDownloader.Callback#onOptionsReceived}:
 * the media and the tracks that can be downloaded. Choose among them with
 * {@link DownloadSelections}.
 */
public class DownloadOptions {

    /** the media these options are for */
    @NonNull
    public final MediaInfo mediaInfo;

    /** video, audio and caption tracks that can be selected for download */
    @NonNull
    public final Track[] availableTracks;

    protected DownloadOptions(@NonNull MediaInfo mediaInfo, @NonNull Track[] availableTracks) {
        this.mediaInfo = mediaInfo;
        this.availableTracks = availableTracks;
    }
}
