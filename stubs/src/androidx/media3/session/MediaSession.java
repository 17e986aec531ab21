/* Stand-in for androidx.media3.session.MediaSession (stubs/): hands a player to controllers in the same process. */
package androidx.media3.session;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaSession {
    private final Player player;
    final Callback callback;
    final List<ControllerInfo> controllers = new CopyOnWriteArrayList<>();
    private boolean released;

    MediaSession(Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    public final Player getPlayer() {
        return player;
    }

    public final List<ControllerInfo> getConnectedControllers() {
        return new ArrayList<>(controllers);
    }

    /** Sets the buttons the given controller shows ({@link MediaController#getCustomLayout()}). */
    public final void setCustomLayout(ControllerInfo controller, List<CommandButton> layout) {
        // The layout is stored at once and nothing is returned. In media3 this method returns a
        // ListenableFuture of SessionResult.
        controller.customLayout = Collections.unmodifiableList(new ArrayList<>(layout));
    }

    /** Disconnects every controller; the player is not released (its owner does that). */
    public final void release() {
        if (released) return;
        released = true;
        for (ControllerInfo info : controllers) {
            if (info.controller != null) info.controller.onSessionReleased();
        }
        controllers.clear();
    }

    final boolean isReleased() {
        return released;
    }

    /** A connected (or connecting) controller, as the session's callback sees it. */
    public static final class ControllerInfo {
        private final String packageName;
        private final int controllerVersion;
        @Nullable final MediaController controller;
        List<CommandButton> customLayout = Collections.emptyList();

        ControllerInfo(String packageName, int controllerVersion, @Nullable MediaController controller) {
            this.packageName = packageName;
            this.controllerVersion = controllerVersion;
            this.controller = controller;
        }

        public String getPackageName() {
            return packageName;
        }

        public int getControllerVersion() {
            return controllerVersion;
        }
    }

    public static final class ConnectionResult {
        public final boolean isAccepted;
        public final SessionCommands availableSessionCommands;
        public final Player.Commands availablePlayerCommands;

        private ConnectionResult(boolean isAccepted, SessionCommands sessionCommands, Player.Commands playerCommands) {
            this.isAccepted = isAccepted;
            this.availableSessionCommands = sessionCommands;
            this.availablePlayerCommands = playerCommands;
        }

        public static ConnectionResult accept(SessionCommands availableSessionCommands,
                                              Player.Commands availablePlayerCommands) {
            return new ConnectionResult(true, availableSessionCommands, availablePlayerCommands);
        }

        public static ConnectionResult reject() {
            return new ConnectionResult(false, SessionCommands.EMPTY, new Player.Commands.Builder().build());
        }
    }

    public interface Callback {
        /** By default accepts every controller with all player commands and no custom commands. */
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            // This default grants no session commands. Media3's default accepts with its own
            // default set of session commands, which is not empty.
            return ConnectionResult.accept(SessionCommands.EMPTY, new Player.Commands.Builder().addAllCommands().build());
        }

        default void onPostConnect(MediaSession session, ControllerInfo controller) {}

        default void onDisconnected(MediaSession session, ControllerInfo controller) {}

        default ListenableFuture<SessionResult> onCustomCommand(MediaSession session, ControllerInfo controller,
                                                                SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
    }
}
