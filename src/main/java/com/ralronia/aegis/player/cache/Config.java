package com.ralronia.aegis.player.cache;

/**
 * Preload cache settings: how much of a video is cached ahead of playback.
 */
public class Config {

    /** Default preload size in MB */
    private static final long DEFAULT_CACHE_SIZE_MB = 5;

    private final long cacheSize;

    public Config() {
        this.cacheSize = DEFAULT_CACHE_SIZE_MB;
    }

    /**
     * @return how much of a video is preloaded, in MB
     */
    public long getCacheSize() {
        return cacheSize;
    }
}
