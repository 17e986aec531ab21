/* Stand-in for androidx.media3.common.Tracks (stubs/): the track groups of the current media and which tracks are selected. */
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.<Group>emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        // The list is wrapped, not copied, so later changes to the caller's list show through,
        // whereas the library's Tracks copies it.
        this.groups = Collections.unmodifiableList(groups);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public boolean isTypeSelected(int trackType) {
        for (Group group : groups) {
            if (group.getType() == trackType && group.isSelected()) return true;
        }
        return false;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] trackSelected;

        public Group(TrackGroup mediaTrackGroup, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.trackSelected = trackSelected.clone();
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public int getType() {
            return mediaTrackGroup.type;
        }

        public Format getTrackFormat(int trackIndex) {
            return mediaTrackGroup.getFormat(trackIndex);
        }

        public boolean isTrackSelected(int trackIndex) {
            return trackSelected[trackIndex];
        }

        public boolean isSelected() {
            for (boolean selected : trackSelected) {
                if (selected) return true;
            }
            return false;
        }
    }
}
