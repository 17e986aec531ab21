package com.ralronia.aegis.media;

import androidx.annotation.NonNull;

/**
 * Describes a media item: its type, id, title, description and duration.
 */
public final class MediaInfo {

    /**
     * How the media is delivered: 1 streamed online, 2 played from a download, 3 a download
     * (from the downloads store)
     */
    public final int type;

    /**
     * Media id
     */
    public final String mediaId;

    /**
     * Media title
     */
    public final String title;

    /**
     * Media description
     */
    public final String description;

    /**
     * Media duration in milliseconds
     */
    public final long durationMs;

    public MediaInfo(int type, String mediaId, String title, String description, long durationMs) {
        this.type = type;
        this.mediaId = mediaId;
        this.title = title;
        this.description = description;
        this.durationMs = durationMs;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediaInfo[" + type + ", " + mediaId + ", " + title + ", " + durationMs + " ms]";
    }
}
