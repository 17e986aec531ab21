/* Stand-in for androidx.media3.datasource.DefaultDataSource (stubs/): hands http(s) URIs to the given upstream
 * factory's source and everything else (file:// or plain paths) to a FileDataSource. */
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import java.io.IOException;

public final class DefaultDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {

        private final Context context;
        private final DataSource.Factory baseDataSourceFactory;

        public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
            this.context = context.getApplicationContext();
            this.baseDataSourceFactory = baseDataSourceFactory;
        }

        @Override
        public DefaultDataSource createDataSource() {
            return new DefaultDataSource(baseDataSourceFactory.createDataSource());
        }
    }

    private final DataSource baseDataSource;
    @Nullable
    private FileDataSource fileDataSource;
    @Nullable
    private DataSource current;

    private DefaultDataSource(DataSource baseDataSource) {
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Only file or schemeless URIs go to the file source, whereas the library also routes
        // asset, content, data, android.resource, rtmp and udp URIs to dedicated sources.
        if (scheme == null || "file".equals(scheme)) {
            if (fileDataSource == null) {
                fileDataSource = new FileDataSource();
            }
            current = fileDataSource;
        } else {
            current = baseDataSource;
        }
        return current.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (current == null) {
            throw new IOException("Not open");
        }
        return current.read(buffer, offset, length);
    }

    @Nullable
    @Override
    public Uri getUri() {
        return current == null ? null : current.getUri();
    }

    @Override
    public void close() throws IOException {
        if (current != null) {
            try {
                current.close();
            } finally {
                current = null;
            }
        }
    }
}
