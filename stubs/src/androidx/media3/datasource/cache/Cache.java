/* Stand-in for androidx.media3.datasource.cache.Cache (stubs/): a store of whole resources, one file per key.
 * (The library caches byte spans; this stand-in keeps complete resources only.) */
package androidx.media3.datasource.cache;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface Cache {

    /** The committed file holding the resource under key, or null if it is not cached. */
    @Nullable
    File getCachedFile(String key);

    /** A new temporary file to write the resource under key into; see commitFile. */
    File startFile(String key) throws IOException;

    /** Makes the written temporary file the cached resource under key. */
    void commitFile(String key, File file) throws IOException;

    /** Keys of all cached resources. */
    Set<String> getKeys();

    /** Total bytes of the cached resources. */
    long getCacheSpace();

    void removeResource(String key);

    void release();
}
