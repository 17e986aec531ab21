/* Stand-in for androidx.media3.exoplayer.offline.DownloadIndex (stubs/): read access to the persisted downloads.
 * (The library returns a cursor from getDownloads; this stand-in returns a list.) */
package androidx.media3.exoplayer.offline;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;

public interface DownloadIndex {

    @Nullable
    Download getDownload(String id) throws IOException;

    /** The downloads in any of the given states (all when none is given), oldest first. */
    List<Download> getDownloads(int... states) throws IOException;
}
