/*
 * Builds, once per process, a Media3 data source factory that reads through a disk cache. Data
 * fetched upstream through DefaultDataSource (HTTP via DefaultHttpDataSource) is written into a
 * SimpleCache in a "vdo_scrub_preview" folder and read back from there. The first call fixes the
 * context and directory, and later calls return the same factory whatever they pass.
 */
package com.ralronia.aegis.core.cache;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

public abstract class ScrubCache {

    /**
     * Shared by every caller, so only one SimpleCache exists; SimpleCache does not allow two
     * instances on the same directory at once.
     */
    private static CacheDataSource.Factory cacheFactory;

    public static CacheDataSource.Factory getCacheDataSourceFactory(Context context, File rootDirectory) {
        if (cacheFactory == null) {
            File cacheDir = new File(rootDirectory, "vdo_scrub_preview");
            // NoOpCacheEvictor never evicts, so cached data is not trimmed by size.
            SimpleCache cache = new SimpleCache(
                    cacheDir,
                    new NoOpCacheEvictor(),
                    new StandaloneDatabaseProvider(context)
            );

            CacheDataSink.Factory cacheDataSinkFactory = new CacheDataSink.Factory()
                .setCache(cache);

            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(
                    context,
                    new DefaultHttpDataSource.Factory()
            );

            FileDataSource.Factory fileDataSourceFactory = new FileDataSource.Factory();

            // FLAG_IGNORE_CACHE_ON_ERROR makes a failed cache read fall back to the upstream
            // source for that request instead of failing it.
            cacheFactory = new CacheDataSource.Factory()
                    .setCache(cache)
                    .setCacheWriteDataSinkFactory(cacheDataSinkFactory)
                    .setCacheReadDataSourceFactory(fileDataSourceFactory)
                    .setUpstreamDataSourceFactory(dataSourceFactory)
                    .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        }

        return cacheFactory;
    }
}
