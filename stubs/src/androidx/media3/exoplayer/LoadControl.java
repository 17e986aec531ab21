/* Stand-in for androidx.media3.exoplayer.LoadControl (stubs/): decides how much media a player buffers ahead. */
package androidx.media3.exoplayer;

public interface LoadControl {
    /** How far ahead of the playback position the player buffers, in ms. */
    long getMaxBufferMs();
}
