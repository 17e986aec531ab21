/* Stand-in for com.google.android.gms.cast.MediaInfo (stubs/): what a Cast session plays remotely: content id,
 * duration, metadata and the sender's custom data (the SDK puts "playbackInfo" and "meta" there). */
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
    /** Duration value for an unknown (or live) stream. */
    public static final long UNKNOWN_DURATION = -1L;

    private final String contentId;
    private final long streamDuration;
    private final MediaMetadata metadata;
    private final JSONObject customData;

    private MediaInfo(Builder builder) {
        this.contentId = builder.contentId;
        this.streamDuration = builder.streamDuration;
        this.metadata = builder.metadata;
        this.customData = builder.customData;
    }

    public String getContentId() {
        return contentId;
    }

    /** Duration in ms, or UNKNOWN_DURATION. */
    public long getStreamDuration() {
        return streamDuration;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public JSONObject getCustomData() {
        return customData;
    }

    public static final class Builder {
        private final String contentId;
        private long streamDuration = UNKNOWN_DURATION;
        private MediaMetadata metadata;
        private JSONObject customData;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setStreamDuration(long durationMs) {
            this.streamDuration = durationMs;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
