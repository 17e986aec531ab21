/* Stand-in for androidx.media3.datasource.cache.CacheEvictor (stubs/): told of every resource the cache commits,
 * may remove others to make room. */
package androidx.media3.datasource.cache;

public interface CacheEvictor {

    void onResourceCommitted(Cache cache, String key, long length);
}
