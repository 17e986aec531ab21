/* Stand-in for androidx.media3.common.TrackGroup (stubs/): formats of the same content of one track type. */
package androidx.media3.common;

/**
 * No equals override: groups compare by identity, unlike the library's TrackGroup.
 */
public final class TrackGroup {
    public final String id;
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(String id, Format... formats) {
        if (formats.length == 0) throw new IllegalArgumentException("empty track group");
        this.id = id;
        this.formats = formats;
        this.length = formats.length;
        this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    public int indexOf(Format format) {
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] == format) return i;
        }
        return C.INDEX_UNSET;
    }
}
