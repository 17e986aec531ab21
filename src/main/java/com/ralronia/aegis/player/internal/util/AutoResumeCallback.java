package com.ralronia.aegis.player.internal.util;

/**
 * Called when a load resumes playback from a saved auto-resume position.
 */
public interface AutoResumeCallback {

    /**
     * @param positionMs the position playback resumes from, in milliseconds
     */
    void onAutoResume(long positionMs);
}
