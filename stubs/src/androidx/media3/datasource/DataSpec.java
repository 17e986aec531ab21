/* Stand-in for androidx.media3.datasource.DataSpec (stubs/): the uri a DataSource opens (always whole: nothing
 * here asks for a byte range). */
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }

    /** The key a cache uses for this resource. */
    public String cacheKey() {
        return uri.toString();
    }

    @Override
    public String toString() {
        return "DataSpec[" + uri + "]";
    }
}
