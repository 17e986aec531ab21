/* Stand-in for androidx.media3.common.MimeTypes (stubs/): MIME type strings. */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class MimeTypes {
    private MimeTypes() {}

    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";
    public static final String VIDEO_UNKNOWN = "video/x-unknown";
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_AAC = "audio/mp4a-latm";
    public static final String TEXT_VTT = "text/vtt";

    /** Returns the track type of a sample MIME type (by its top-level type). */
    public static int getTrackType(@Nullable String mimeType) {
        if (mimeType == null) return C.TRACK_TYPE_UNKNOWN;
        if (mimeType.startsWith("video/")) return C.TRACK_TYPE_VIDEO;
        if (mimeType.startsWith("audio/")) return C.TRACK_TYPE_AUDIO;
        if (mimeType.startsWith("text/")) return C.TRACK_TYPE_TEXT;
        return C.TRACK_TYPE_UNKNOWN;
    }
}
