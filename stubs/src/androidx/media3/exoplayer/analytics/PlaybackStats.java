/* Stand-in for androidx.media3.exoplayer.analytics.PlaybackStats (stubs/): aggregated statistics of one playback. */
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.C;

public final class PlaybackStats {
    public final long totalPlayTimeMs;
    public final int totalRebufferCount;
    public final long totalRebufferTimeMs;
    public final long maxRebufferTimeMs;
    public final long totalValidJoinTimeMs;
    public final int totalAudioUnderruns;
    public final int totalDroppedFrames;
    public final int totalSeekCount;
    public final long totalSeekTimeMs;
    public final long totalBandwidthTimeMs;
    public final long totalBandwidthBytes;

    /**
     * Public here; in the library this constructor is private and instances come from
     * PlaybackStatsListener or PlaybackStats.merge.
     */
    public PlaybackStats(long totalPlayTimeMs, int totalRebufferCount, long totalRebufferTimeMs,
                         long maxRebufferTimeMs, long totalValidJoinTimeMs, int totalSeekCount,
                         long totalSeekTimeMs, long totalBandwidthTimeMs, long totalBandwidthBytes) {
        this.totalPlayTimeMs = totalPlayTimeMs;
        this.totalRebufferCount = totalRebufferCount;
        this.totalRebufferTimeMs = totalRebufferTimeMs;
        this.maxRebufferTimeMs = maxRebufferTimeMs;
        this.totalValidJoinTimeMs = totalValidJoinTimeMs;
        // Audio underruns and dropped frames are fixed at 0 in this stub, while the library counts
        // them during playback.
        this.totalAudioUnderruns = 0;
        this.totalDroppedFrames = 0;
        this.totalSeekCount = totalSeekCount;
        this.totalSeekTimeMs = totalSeekTimeMs;
        this.totalBandwidthTimeMs = totalBandwidthTimeMs;
        this.totalBandwidthBytes = totalBandwidthBytes;
    }

    /** Dropped frames per second of play time (nothing is rendered here, so none are dropped). */
    public float getDroppedFramesRate() {
        return totalPlayTimeMs == 0 ? 0f : 1000f * totalDroppedFrames / totalPlayTimeMs;
    }

    /** Rebuffers per hour of play time. */
    public float getRebufferRate() {
        return totalPlayTimeMs == 0 ? 0f : 3_600_000f * totalRebufferCount / totalPlayTimeMs;
    }

    public float getRebufferTimeRatio() {
        long total = totalPlayTimeMs + totalRebufferTimeMs;
        return total == 0 ? 0f : (float) totalRebufferTimeMs / total;
    }

    /** Mean bandwidth in bits per second, or {@link C#LENGTH_UNSET}. */
    public int getMeanBandwidth() {
        return totalBandwidthTimeMs == 0 ? C.LENGTH_UNSET : (int) (totalBandwidthBytes * 8000L / totalBandwidthTimeMs);
    }

    public long getMeanSeekTimeMs() {
        return totalSeekCount == 0 ? C.TIME_UNSET : totalSeekTimeMs / totalSeekCount;
    }
}
