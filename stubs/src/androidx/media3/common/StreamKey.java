/* Stand-in for androidx.media3.common.StreamKey (stubs/, added by the download stand-ins): names one stream of a
 * multi-stream manifest. For HLS, groupIndex 0 = the master playlist's variants (#EXT-X-STREAM-INF), 1 = its audio
 * renditions, 2 = its subtitle renditions (#EXT-X-MEDIA), and streamIndex is the position in that list, in
 * playlist order. */
package androidx.media3.common;

import androidx.annotation.Nullable;

public final class StreamKey {

    public final int periodIndex;
    public final int groupIndex;
    public final int streamIndex;

    public StreamKey(int groupIndex, int streamIndex) {
        this(0, groupIndex, streamIndex);
    }

    public StreamKey(int periodIndex, int groupIndex, int streamIndex) {
        this.periodIndex = periodIndex;
        this.groupIndex = groupIndex;
        this.streamIndex = streamIndex;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!(o instanceof StreamKey)) {
            return false;
        }
        StreamKey other = (StreamKey) o;
        return periodIndex == other.periodIndex && groupIndex == other.groupIndex && streamIndex == other.streamIndex;
    }

    @Override
    public int hashCode() {
        return (periodIndex * 31 + groupIndex) * 31 + streamIndex;
    }

    @Override
    public String toString() {
        return periodIndex + "." + groupIndex + "." + streamIndex;
    }
}
