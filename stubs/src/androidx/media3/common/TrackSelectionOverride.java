/* Stand-in for androidx.media3.common.TrackSelectionOverride (stubs/): forces one track of a group. */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

/**
 * Lacks the library's constructor that takes a list of track indices.
 */
public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    public final List<Integer> trackIndices;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        if (trackIndex < 0 || trackIndex >= mediaTrackGroup.length) throw new IndexOutOfBoundsException();
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndices = Collections.singletonList(trackIndex);
    }

    public int getType() {
        return mediaTrackGroup.type;
    }
}
