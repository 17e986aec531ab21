/* Stand-in for com.google.android.gms.cast.framework.SessionManager (stubs/): no Cast device exists, so there is no
 * current session until a test's own call starts one:
 *
 *   TEST HOOK:  CastSession s = CastContext.getSharedInstance().getSessionManager()
 *                   .startSession(new CastDevice("Living Room TV"), remoteMediaOrNull);
 *
 * The session is connected at once; with a non-null MediaInfo its RemoteMediaClient plays that media from position 0
 * (the position advances with SystemClock.elapsedRealtime()), with null it has no remote media client.
 * endCurrentSession(stopCasting) disconnects it (stopping the remote media when stopCasting) and clears it. */
package com.google.android.gms.cast.framework;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class SessionManager {
    private CastSession currentSession;

    SessionManager() {
    }

    /** The connected session, or null when none has been started (or it was ended). */
    @Nullable
    public synchronized CastSession getCurrentCastSession() {
        return currentSession;
    }

    /**
     * Test hook: starts (and connects) a session with {@code device}, ending any current one first.
     * @param remoteMedia media already playing on the device, or null for a session without remote media
     */
    public synchronized CastSession startSession(CastDevice device, @Nullable MediaInfo remoteMedia) {
        if (currentSession != null) {
            endCurrentSession(false);
        }
        RemoteMediaClient client = remoteMedia != null ? new RemoteMediaClient(remoteMedia) : null;
        currentSession = new CastSession(device, client);
        return currentSession;
    }

    public synchronized void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        currentSession = null;
        if (session != null) {
            session.disconnect(stopCasting);
        }
    }
}
