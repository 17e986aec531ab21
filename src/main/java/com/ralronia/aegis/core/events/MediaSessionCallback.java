/*
 * Exposes a single custom stop action to controllers connecting to a media library session, and
 * handles that action. On connect, the default session commands are extended with the stop
 * command. After connect, the controller gets a one-button custom layout whose enabled state
 * follows whether the player is idle. When the stop command arrives while the player is not idle,
 * the optional listener is told first and then the player is stopped; every other case answers not
 * supported.
 */
package com.ralronia.aegis.core.events;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MediaSessionCallback implements MediaLibraryService.MediaLibrarySession.Callback {
    private final SessionListener sessionListener;

    /**
     * Both stop buttons share this one command, so its custom action string must stay equal to the
     * one checked in onCustomCommand.
     */
    SessionCommand stopCommand = new SessionCommand("VDO_COMMAND_STOP", new Bundle());
    CommandButton stopButton =
            new CommandButton.Builder()
                    .setDisplayName("Stop")
                    .setEnabled(true)
                    .setSessionCommand(stopCommand)
                    .setIconResId(R.drawable.vdo_media3_notification_stop)
                    .build();
    CommandButton disabledStopButton =
            new CommandButton.Builder()
                    .setDisplayName("Stop")
                    .setEnabled(false)
                    .setSessionCommand(stopCommand)
                    .setIconResId(R.drawable.vdo_media3_notification_stop)
                    .build();
    /**
     * Index 0 is the enabled button and index 1 the disabled one; onConnect and onPostConnect pick
     * by index, so this order matters.
     */
    private final List<CommandButton> buttons = Arrays.asList(stopButton, disabledStopButton);

    /**
     * A null listener is allowed; the stop command then only halts the player, with no
     * notification.
     */
    public MediaSessionCallback(@Nullable SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    @Override
    public MediaSession.ConnectionResult onConnect(
            MediaSession session, MediaSession.ControllerInfo controller) {
        MediaSession.ConnectionResult connectionResult =
                MediaLibraryService.MediaLibrarySession.Callback.super.onConnect(session, controller);

        SessionCommands.Builder sessionCommandsBuilder =
                connectionResult.availableSessionCommands.buildUpon();
        // Both buttons carry the same command, so the command added below is the stop command
        // whatever the playback state; the choice only decides which button is read.
        CommandButton button =
                session.getPlayer().getPlaybackState() == Player.STATE_IDLE ? buttons.get(1) : buttons.get(0);
        SessionCommand sessionCommand = button.sessionCommand;
        if (sessionCommand != null) {
            sessionCommandsBuilder.add(sessionCommand);
        }

        // Player commands are passed through unchanged from the default connection result.
        return MediaSession.ConnectionResult.accept(
                sessionCommandsBuilder.build(), connectionResult.availablePlayerCommands);
    }

    @Override
    public void onDisconnected(MediaSession session, MediaSession.ControllerInfo controller) {
        MediaLibraryService.MediaLibrarySession.Callback.super.onDisconnected(session, controller);
    }

    @Override
    public ListenableFuture onCustomCommand(MediaSession session, MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
        if ("VDO_COMMAND_STOP".equals(command.customAction)) {
            // A stop request on a player that is already idle is refused and falls through to the
            // not supported result.
            if(session.getPlayer().getPlaybackState() != Player.STATE_IDLE) {
                // The listener runs before the player is stopped, so it is notified while playback
                // has not yet been halted.
                if (this.sessionListener != null) {
                    this.sessionListener.onStop();
                }
                session.getPlayer().stop();
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
        }
        return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
    }

    @Override
    public void onPostConnect(MediaSession session, MediaSession.ControllerInfo controller) {
        CommandButton button =
                session.getPlayer().getPlaybackState() == Player.STATE_IDLE ? buttons.get(1) : buttons.get(0);
        // Controllers whose reported version is 0 are skipped, so they receive no custom layout.
        if(controller.getControllerVersion() != 0) {
            session.setCustomLayout(controller, Collections.singletonList(button));
        }
    }
}
