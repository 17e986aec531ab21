/* Stand-in for androidx.media3.datasource.DataSpec (stubs/): the uri and byte range a DataSource opens. */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.common.C;

public final class DataSpec {

    public final Uri uri;
    /** Offset of the first byte to read. */
    public final long position;
    /** Number of bytes to read, or C.LENGTH_UNSET for all up to the end. */
    public final long length;
    /** Key under which a cache stores the resource; null means the uri string. */
    @Nullable
    public final String key;

    public DataSpec(Uri uri) {
        this(uri, 0, C.LENGTH_UNSET, null);
    }

    public DataSpec(Uri uri, long position, long length) {
        this(uri, position, length, null);
    }

    public DataSpec(Uri uri, long position, long length, @Nullable String key) {
        this.uri = uri;
        this.position = position;
        this.length = length;
        this.key = key;
    }

    /** The key a cache uses for this resource. */
    public String cacheKey() {
        return key != null ? key : uri.toString();
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + ", " + position + ", " + length + "]";
    }
}
