/* Stand-in for androidx.media3.datasource.cache.CacheDataSource (stubs/): reads a resource from the cache when it
 * holds it whole, otherwise from upstream while writing the bytes into the cache (committed once the resource has
 * been read to its end). */
package androidx.media3.datasource.cache;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSink;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;

import java.io.File;
import java.io.IOException;

public final class CacheDataSource implements DataSource {

    /** On a cache read or write error, carry on from upstream without the cache. */
    public static final int FLAG_IGNORE_CACHE_ON_ERROR = 1 << 1;

    /* what read() returns at the end of the data (C.RESULT_END_OF_INPUT in the library) */
    private static final int END_OF_INPUT = -1;

    public static final class Factory implements DataSource.Factory {

        @Nullable
        private Cache cache;
        private DataSource.Factory cacheReadDataSourceFactory = new FileDataSource.Factory();
        @Nullable
        private DataSink.Factory cacheWriteDataSinkFactory;
        private boolean cacheWriteSinkSet;
        @Nullable
        private DataSource.Factory upstreamDataSourceFactory;
        private int flags;

        public Factory setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Factory setCacheReadDataSourceFactory(DataSource.Factory cacheReadDataSourceFactory) {
            this.cacheReadDataSourceFactory = cacheReadDataSourceFactory;
            return this;
        }

        /** Sink the upstream bytes are written to; null makes the source read-only. */
        public Factory setCacheWriteDataSinkFactory(@Nullable DataSink.Factory cacheWriteDataSinkFactory) {
            this.cacheWriteDataSinkFactory = cacheWriteDataSinkFactory;
            this.cacheWriteSinkSet = true;
            return this;
        }

        /** Source of what the cache does not hold; null makes the source cache-only. */
        public Factory setUpstreamDataSourceFactory(@Nullable DataSource.Factory upstreamDataSourceFactory) {
            this.upstreamDataSourceFactory = upstreamDataSourceFactory;
            return this;
        }

        public Factory setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        @Override
        public CacheDataSource createDataSource() {
            if (cache == null) {
                throw new IllegalStateException("No cache set");
            }
            DataSink sink;
            if (cacheWriteSinkSet) {
                sink = cacheWriteDataSinkFactory == null ? null : cacheWriteDataSinkFactory.createDataSink();
            } else {
                sink = new CacheDataSink(cache);
            }
            return new CacheDataSource(cache, cacheReadDataSourceFactory.createDataSource(),
                    upstreamDataSourceFactory == null ? null : upstreamDataSourceFactory.createDataSource(),
                    sink, flags);
        }
    }

    private final Cache cache;
    private final DataSource cacheReadDataSource;
    @Nullable
    private final DataSource upstreamDataSource;
    @Nullable
    private final DataSink cacheWriteSink;
    private final int flags;

    @Nullable
    private DataSource current;
    @Nullable
    private DataSink activeSink;
    private boolean reachedEnd;
    @Nullable
    private Uri uri;

    /**
     * Cache-read source comes before upstream here, whereas the library's constructor takes
     * upstream second and cache-read third.
     */
    public CacheDataSource(Cache cache, DataSource cacheReadDataSource, @Nullable DataSource upstreamDataSource,
                           @Nullable DataSink cacheWriteSink, int flags) {
        this.cache = cache;
        this.cacheReadDataSource = cacheReadDataSource;
        this.upstreamDataSource = upstreamDataSource;
        this.cacheWriteSink = cacheWriteSink;
        this.flags = flags;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        reachedEnd = false;
        // Only a resource cached whole is read from the cache, and the DataSpec's position and
        // length are dropped, whereas the library serves cached spans of partly cached resources
        // and honors the requested range.
        File cached = cache.getCachedFile(dataSpec.cacheKey());
        if (cached != null) {
            try {
                current = cacheReadDataSource;
                return cacheReadDataSource.open(new DataSpec(Uri.fromFile(cached)));
            } catch (IOException e) {
                current = null;
                if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0 || upstreamDataSource == null) {
                    throw e;
                }
            }
        }
        if (upstreamDataSource == null) {
            throw new IOException("Not in cache and no upstream: " + dataSpec.uri);
        }
        current = upstreamDataSource;
        long length = upstreamDataSource.open(dataSpec);
        if (cacheWriteSink != null) {
            try {
                cacheWriteSink.open(dataSpec);
                activeSink = cacheWriteSink;
            } catch (IOException e) {
                onSinkError(e);
            }
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (current == null) {
            throw new IOException("Not open");
        }
        int read = current.read(buffer, offset, length);
        if (read == END_OF_INPUT) {
            reachedEnd = true;
            return read;
        }
        if (read > 0 && activeSink != null) {
            try {
                activeSink.write(buffer, offset, read);
            } catch (IOException e) {
                onSinkError(e);
            }
        }
        return read;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        DataSink sink = activeSink;
        activeSink = null;
        try {
            if (sink != null) {
                if (reachedEnd) {
                    try {
                        sink.close();
                    } catch (IOException e) {
                        discard(sink);
                        if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                            throw e;
                        }
                    }
                } else {
                    // A write that stopped before the end is thrown away, whereas the library's
                    // cache keeps the spans already written.
                    discard(sink);
                }
            }
        } finally {
            DataSource source = current;
            current = null;
            if (source != null) {
                source.close();
            }
        }
    }

    private void onSinkError(IOException e) throws IOException {
        DataSink sink = activeSink != null ? activeSink : cacheWriteSink;
        activeSink = null;
        if (sink != null) {
            discard(sink);
        }
        if ((flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
            throw e;
        }
    }

    private static void discard(DataSink sink) {
        if (sink instanceof CacheDataSink) {
            ((CacheDataSink) sink).discard();
        } else {
            try {
                sink.close();
            } catch (IOException ignored) {
                // giving up on this write
            }
        }
    }
}
