/* Stand-in for com.google.android.gms.cast.framework.CastSession (stubs/): a session with a named, non-existent
 * device, made by SessionManager.startSession (the test hook). Connected until the session is ended. */
package com.google.android.gms.cast.framework;

import androidx.annotation.Nullable;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public final class CastSession {
    private final CastDevice device;
    @Nullable
    private final RemoteMediaClient remoteMediaClient;
    private volatile boolean connected = true;

    CastSession(CastDevice device, @Nullable RemoteMediaClient remoteMediaClient) {
        this.device = device;
        this.remoteMediaClient = remoteMediaClient;
    }

    public CastDevice getCastDevice() {
        return device;
    }

    /** The client of the remote media; null when the session has no remote media or is no longer connected. */
    @Nullable
    public RemoteMediaClient getRemoteMediaClient() {
        return connected ? remoteMediaClient : null;
    }

    public boolean isConnected() {
        return connected;
    }

    void disconnect(boolean stopCasting) {
        connected = false;
        if (stopCasting && remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }
}
