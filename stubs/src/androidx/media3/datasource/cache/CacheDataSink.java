/* Stand-in for androidx.media3.datasource.cache.CacheDataSink (stubs/): writes a resource into a temporary file of
 * the cache and commits it on close(); discard() drops an incomplete write. */
package androidx.media3.datasource.cache;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class CacheDataSink implements DataSink {

    public static final class Factory implements DataSink.Factory {

        @Nullable
        private Cache cache;

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        @Override
        public CacheDataSink createDataSink() {
            if (cache == null) {
                throw new IllegalStateException("No cache set");
            }
            return new CacheDataSink(cache);
        }
    }

    private final Cache cache;
    @Nullable
    private String key;
    @Nullable
    private File file;
    @Nullable
    private OutputStream out;

    public CacheDataSink(Cache cache) {
        this.cache = cache;
    }

    @Override
    public void open(DataSpec dataSpec) throws IOException {
        key = dataSpec.cacheKey();
        file = cache.startFile(key);
        out = new FileOutputStream(file);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (out == null) {
            throw new IOException("Sink not open");
        }
        out.write(buffer, offset, length);
    }

    /** Closes the file and commits it to the cache. */
    @Override
    public void close() throws IOException {
        if (out == null) {
            return;
        }
        try {
            out.close();
            cache.commitFile(key, file);
        } finally {
            out = null;
            file = null;
        }
    }

    /** Closes the file and deletes it without committing (the resource was not read to its end). */
    public void discard() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
                // deleted below
            }
            out = null;
        }
        if (file != null) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            file = null;
        }
    }
}
