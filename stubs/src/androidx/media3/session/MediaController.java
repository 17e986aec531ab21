/*
 * Stand-in for androidx.media3.session.MediaController (stubs/): binds to the session service named by a
 * SessionToken (Context.bindService), connects to its MediaLibrarySession in the same process and forwards every
 * Player call to the session's player. Before connecting and after release it acts as an idle, empty player.
 */
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;

public class MediaController implements Player {
    private static final int CONTROLLER_VERSION = 1_000_000;

    private final Context context;
    private final SessionToken token;
    private final Player disconnectedPlayer;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    @Nullable private ServiceConnection connection;
    @Nullable private MediaSession session;
    @Nullable private MediaSession.ControllerInfo controllerInfo;
    private SessionCommands availableSessionCommands = SessionCommands.EMPTY;
    private boolean connected;
    private boolean released;

    private MediaController(Context context, SessionToken token) {
        this.context = context;
        this.token = token;
        this.disconnectedPlayer = new ExoPlayer.Builder(context).setLooper(Looper.getMainLooper()).build();
        this.disconnectedPlayer.release();
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        /** Completes (on the main looper) once the session service has accepted the connection. */
        public ListenableFuture<MediaController> buildAsync() {
            SettableFuture<MediaController> future = SettableFuture.create();
            new MediaController(context, token).connect(future);
            return future;
        }
    }

    /** Releases the controller of a completed future, or cancels a pending connection. */
    public static void releaseFuture(Future<? extends MediaController> controllerFuture) {
        if (controllerFuture.cancel(true)) return;
        try {
            MediaController controller = Futures.getDone(controllerFuture);
            if (controller != null) controller.release();
        } catch (Exception ignored) {
            // the connection failed or was cancelled: nothing to release
        }
    }

    private void connect(SettableFuture<MediaController> future) {
        final String serviceClass = token.componentName.getClassName();
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MediaLibraryService.whenSessionAvailable(serviceClass, () -> finishConnect(serviceClass, future));
            }

            @Override
            public void onNullBinding(ComponentName name) {
                MediaLibraryService.whenSessionAvailable(serviceClass, () -> finishConnect(serviceClass, future));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                onSessionReleased();
            }
        };
        Intent intent = new Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(token.componentName);
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            connection = null;
            future.setException(e);
            return;
        }
        if (!bound) {
            connection = null;
            if (MediaLibraryService.getLiveService(serviceClass) == null) {
                future.setException(new IllegalStateException("Cannot bind to " + token.componentName));
                return;
            }
            // In the library a failed bind fails the connection, but here a service object still
            // alive in this process is joined anyway.
            MediaLibraryService.whenSessionAvailable(serviceClass, () -> finishConnect(serviceClass, future));
        }
    }

    private void finishConnect(String serviceClass, SettableFuture<MediaController> future) {
        if (connected || released) return;
        MediaLibraryService service = MediaLibraryService.getLiveService(serviceClass);
        if (future.isCancelled() || service == null) {
            if (!future.isDone()) future.setException(new IllegalStateException("Session service is gone"));
            release();
            return;
        }
        MediaSession.ControllerInfo info =
                new MediaSession.ControllerInfo(context.getPackageName(), CONTROLLER_VERSION, this);
        MediaSession candidate = service.onGetSession(info);
        MediaSession.ConnectionResult result = candidate == null || candidate.isReleased()
                ? MediaSession.ConnectionResult.reject() : candidate.callback.onConnect(candidate, info);
        if (!result.isAccepted) {
            future.setException(new SecurityException("Session rejected the connection"));
            release();
            return;
        }
        session = candidate;
        controllerInfo = info;
        availableSessionCommands = result.availableSessionCommands;
        connected = true;
        session.controllers.add(info);
        future.set(this);
        session.callback.onPostConnect(session, info);
    }

    /**
     * Leaves released false and keeps the listener list, so the controller falls back to the idle
     * player and stays usable. The library's controller is released once its session disconnects.
     */
    void onSessionReleased() {
        if (session != null) {
            for (Listener listener : listeners) session.getPlayer().removeListener(listener);
        }
        connected = false;
        session = null;
        unbind();
    }

    private void unbind() {
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException ignored) {
                // not bound
            }
            connection = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public SessionCommands getAvailableSessionCommands() {
        return availableSessionCommands;
    }

    /** The buttons the session set for this controller. */
    public List<CommandButton> getCustomLayout() {
        return controllerInfo != null ? controllerInfo.customLayout : Collections.<CommandButton>emptyList();
    }

    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        // There is no check that the command is a custom one, while the library rejects other
        // command codes with IllegalArgumentException.
        if (!connected || session == null) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED));
        }
        if (!availableSessionCommands.contains(command)) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
        }
        return session.callback.onCustomCommand(session, controllerInfo, command, args);
    }

    @Override
    public void release() {
        if (released) return;
        released = true;
        MediaSession current = session;
        if (connected && current != null) {
            current.controllers.remove(controllerInfo);
            current.callback.onDisconnected(current, controllerInfo);
        }
        onSessionReleased();
        listeners.clear();
    }

    private Player player() {
        return connected && session != null ? session.getPlayer() : disconnectedPlayer;
    }

    // Player: forwarded to the session's player

    @Override
    public Looper getApplicationLooper() {
        // Always the main looper, while the library returns the looper the controller was built
        // on.
        return Looper.getMainLooper();
    }

    @Override
    public void addListener(Listener listener) {
        if (released) return;
        listeners.add(listener);
        player().addListener(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        player().removeListener(listener);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        // Calls reach the session's player directly, so the session callback's media-item handling
        // and the available player commands are bypassed. The library routes media items set by a
        // controller through the session callback and ignores calls for which the controller lacks
        // the command.
        player().setMediaItem(mediaItem);
    }

    @Override
    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        player().setMediaItem(mediaItem, startPositionMs);
    }

    @Nullable
    @Override
    public MediaItem getCurrentMediaItem() {
        return player().getCurrentMediaItem();
    }

    @Override
    public void prepare() {
        player().prepare();
    }

    @Override
    public void play() {
        player().play();
    }

    @Override
    public void pause() {
        player().pause();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        player().setPlayWhenReady(playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return player().getPlayWhenReady();
    }

    @Override
    public int getPlaybackState() {
        return player().getPlaybackState();
    }

    @Override
    public boolean isPlaying() {
        return player().isPlaying();
    }

    @Nullable
    @Override
    public PlaybackException getPlayerError() {
        return player().getPlayerError();
    }

    @Override
    public void seekTo(long positionMs) {
        player().seekTo(positionMs);
    }

    @Override
    public void seekToDefaultPosition() {
        player().seekToDefaultPosition();
    }

    @Override
    public long getCurrentPosition() {
        return player().getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return player().getDuration();
    }

    @Override
    public long getBufferedPosition() {
        return player().getBufferedPosition();
    }

    @Override
    public Timeline getCurrentTimeline() {
        return player().getCurrentTimeline();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return player().getCurrentMediaItemIndex();
    }

    @Override
    public boolean isCurrentMediaItemSeekable() {
        return player().isCurrentMediaItemSeekable();
    }

    @Override
    public boolean isCurrentMediaItemDynamic() {
        return player().isCurrentMediaItemDynamic();
    }

    @Override
    public boolean isCurrentMediaItemLive() {
        return player().isCurrentMediaItemLive();
    }

    @Override
    public long getCurrentLiveOffset() {
        return player().getCurrentLiveOffset();
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        player().setPlaybackSpeed(speed);
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        player().setPlaybackParameters(playbackParameters);
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return player().getPlaybackParameters();
    }

    @Override
    public Tracks getCurrentTracks() {
        return player().getCurrentTracks();
    }

    @Override
    public TrackSelectionParameters getTrackSelectionParameters() {
        return player().getTrackSelectionParameters();
    }

    @Override
    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        player().setTrackSelectionParameters(parameters);
    }

    @Override
    public VideoSize getVideoSize() {
        return player().getVideoSize();
    }

    @Override
    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        player().setVideoSurfaceView(surfaceView);
    }

    @Override
    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        player().clearVideoSurfaceView(surfaceView);
    }

    @Override
    public void stop() {
        player().stop();
    }
}
