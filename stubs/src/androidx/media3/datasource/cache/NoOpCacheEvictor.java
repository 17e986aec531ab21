/* Stand-in for androidx.media3.datasource.cache.NoOpCacheEvictor (stubs/): an evictor that never evicts. */
package androidx.media3.datasource.cache;

public final class NoOpCacheEvictor implements CacheEvictor {

    public NoOpCacheEvictor() {
    }

    @Override
    public void onResourceCommitted(Cache cache, String key, long length) {
        // never evicts: the cache grows without bound
    }
}
