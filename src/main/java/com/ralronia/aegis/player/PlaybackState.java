/*
 * Immutable snapshot of a playback session, holding the init params, position, speed, caption
 * override, chosen non-adaptive tracks and whether it was playing, so that playback can later be
 * rebuilt and resumed.
 */
package com.ralronia.aegis.player;

import com.ralronia.aegis.media.Track;

/**
 * Class to indicate the current state of playback used to restore/resume playback
 */
public final class PlaybackState {
    public final VdoInitParams initParams;
    public final String captionsOverride;
    public final Track[] nonAdaptiveSelectedTracks;
    public final long playbackTimeMs;
    public final float playbackSpeed;
    public final boolean wasPlaying;

    public PlaybackState(VdoInitParams initParams,
                         long playbackTimeMs,
                         String captionsOverride,
                         Track[] nonAdaptiveSelectedTracks,
                         float playbackSpeed,
                         boolean wasPlaying) {
        this.initParams = initParams;
        this.playbackTimeMs = playbackTimeMs;
        this.captionsOverride = captionsOverride;
        // The array is stored as passed without copying, so changes to its elements made through
        // the caller's reference show up here.
        this.nonAdaptiveSelectedTracks = nonAdaptiveSelectedTracks;
        this.playbackSpeed = playbackSpeed;
        this.wasPlaying = wasPlaying;
    }
}
