/*
 * Hosts a media library session for background playback. onCreate obtains a playback holder under
 * a fresh random session id, takes the holder's player and builds one session around it, and every
 * connecting controller is handed that same session. Teardown goes through releaseResources, which
 * passes the same id back to the holder and releases the session. It runs on destroy and, in one
 * playback mode, when the task is removed.
 */
package com.ralronia.aegis.player.internal;

import android.content.Intent;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.ralronia.aegis.core.events.MediaSessionCallback;
import com.ralronia.aegis.core.events.PlaybackHolder;
import com.ralronia.aegis.player.VdoPlayerSetting;

import java.util.UUID;

public class VdoPlaybackService extends MediaLibraryService implements MediaLibraryService.MediaLibrarySession.Callback {

    private String sessionId;
    private PlaybackHolder playbackHolder;
    private MediaLibrarySession session = null;
    @Override
    public void onCreate() {
        super.onCreate();
        sessionId = UUID.randomUUID().toString();

        // The id is kept in a field because release later needs the same value that was used to
        // obtain the holder.
        playbackHolder = PlaybackHolder.obtain(getBaseContext(), sessionId);
        ExoPlayer player = playbackHolder.getPlayer();
        MediaSessionCallback mediaSessionCallback = new MediaSessionCallback(playbackHolder.getSessionListener());
        session = new MediaLibrarySession.Builder(this, player, mediaSessionCallback)
                .build();
    }

    @Override
    public MediaLibraryService.MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // The task removal stops the service and frees the player only when the holder's mode
        // string equals this enum constant's name. In any other mode the service and session stay
        // up.
        if(playbackHolder.getPlaybackMode().equals(VdoPlayerSetting.VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS.toString())) {
            stopSelf();
            releaseResources();
        }
    }

    /**
     * The null checks, together with nulling the fields, make a second call a no-op. This matters
     * because onDestroy runs this again after onTaskRemoved has already done so.
     */
    private void releaseResources() {
        if(playbackHolder != null) {
            playbackHolder.release(getBaseContext(), sessionId);
        }
        playbackHolder = null;
        if(session != null) {
            session.release();
            session = null;
        }
    }
}
