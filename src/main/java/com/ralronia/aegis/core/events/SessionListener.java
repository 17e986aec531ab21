package com.ralronia.aegis.core.events;

/**
 * Hears the commands a media session receives for the playback it holds.
 *
 * @see MediaSessionCallback
 */
public interface SessionListener {

    /** The session was asked to stop playback (the notification's stop button). */
    void onStop();
}
