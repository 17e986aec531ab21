package com.ralronia.aegis.core.events;

import android.content.Context;

/**
 * The playback service's name for {@link VdoPlaybackSession}: the same registry, player and
 * release; a holder is created for the service's own session id.
 */
public class PlaybackHolder extends VdoPlaybackSession {

    PlaybackHolder(Context context, String sessionId) {
        super(context, sessionId);
    }

    /**
     * Returns the holder of the given session id, creating it (and its player) if needed.
     */
    public static PlaybackHolder obtain(Context context, String sessionId) {
        return obtainHolder(context, sessionId);
    }
}
