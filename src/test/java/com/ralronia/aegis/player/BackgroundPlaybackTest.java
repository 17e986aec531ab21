/*
 * Robolectric tests of playback hosted in VdoPlaybackService. Each test applies a VdoPlayerSetting
 * and initializes a player view. Robolectric does not create services on bind, so connect() builds
 * the service from the intent the view started and then waits for the view's controller to hand
 * back a player. The service is kept in a field so later views in the same test reuse it; tearDown
 * destroys it and resets the cast context. Tests drive it through the session's custom commands,
 * task removal, a cast session or a removed permission and check the resulting playback state.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastContext;
import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.player.VdoPlayerSetting.VdoPlaybackMode;
import com.ralronia.aegis.player.internal.VdoPlaybackService;
import com.ralronia.aegis.testing.Host;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlaybackTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until the first connect() in a test builds it; connect() builds it only once per test.
     */
    private ServiceController<VdoPlaybackService> service;

    @Before
    public void setUp() {
        Host.server();
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        // Resets the shared CastContext so a cast session started by one test is not seen by the
        // next.
        CastContext.resetForTest();
    }

    /**
     * Applies playback mode, maximum buffer and download location to the app before any view in
     * the test is initialized.
     */
    private void apply(VdoPlaybackMode mode, int maxBufferMs, String downloads) {
        new VdoPlayerSetting.Builder().setPlaybackBehavior(mode).setMaxBufferMs(maxBufferMs)
                .setDownloadLocation(downloads).build().applySettings(app);
    }

    /** Initializes a view; the platform creates the service its controller binds to (once). */
    private VdoPlayer connect(VdoPlayerView view, Host.Events events) {
        view.initialize(events);
        Host.surfaceCreated(view);
        Host.play(200);
        // The view must have bound to the service even though the service does not exist yet.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Only the first view in a test finds a pending start intent; later views bind to the
        // service already built.
        if (service == null) {
            Intent asked = shadowOf(app).getNextStartedService();
            assertEquals(VdoPlaybackService.class.getName(), asked.getComponent().getClassName());
            // Shows the player comes only after the service is created, not straight from
            // initialize.
            assertNull("no player before the service exists", events.player);
            service = Robolectric.buildService(VdoPlaybackService.class, asked).create();
        }
        Host.await("controller connected", () -> events.player != null, 10_000);
        // Added after the player exists, so progress and other events are counted from here on.
        events.player.addPlaybackEventListener(events);
        return events.player;
    }

    private VdoPlayer loadAlpha(VdoPlayer player, Host.Events events) {
        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
        // After READY, two seconds of play must advance progress by at least 1.5 seconds, proving
        // the service's player really runs.
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        player.setPlayWhenReady(true);
        Host.play(2000);
        assertTrue("progress " + events.progress, events.progress >= 1500);
        return player;
    }

    private static int send(MediaController controller, String action) throws Exception {
        // Blocks on the session's future and returns just the result code, e.g. RESULT_SUCCESS for
        // an accepted stop.
        return controller.sendCustomCommand(new SessionCommand(action, new Bundle()), new Bundle()).get().resultCode;
    }

    @Test
    public void playsThroughTheServiceAndStopsOnTheSessionsStopCommand() throws Exception {
        // A private directory under filesDir, so the test can check the download root follows the
        // setting.
        String downloads = new File(app.getFilesDir(), "my_downloads").getPath();
        apply(VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT, 4000, downloads);
        Host.Events events = new Host.Events();
        VdoPlayer player = loadAlpha(connect(Host.playerView(), events), events);

        assertEquals(Catalogue.ALPHA.title, events.option.getTitle());
        // With a 4000 ms buffer cap, buffered time sits exactly 4000 ms ahead, e.g. position 2000
        // gives 6000.
        assertEquals(player.getCurrentTime() + 4000, player.getBufferedTime());
        assertEquals(new File(downloads), DownloadComponents.getDownloadRoot(app));

        // A separate controller built from the service's session token reaches the same session;
        // its first custom button must be an enabled stop command.
        ListenableFuture<MediaController> future = new MediaController.Builder(app,
                new SessionToken(app, new ComponentName(app, VdoPlaybackService.class))).buildAsync();
        Host.await("notification controller", future::isDone, 5000);
        MediaController notification = future.get();
        CommandButton stop = notification.getCustomLayout().get(0);
        assertEquals("VDO_COMMAND_STOP", stop.sessionCommand.customAction);
        assertTrue(stop.isEnabled);

        // The first stop succeeds and leaves the player idle and paused; a second stop on the idle
        // player gets RESULT_ERROR_NOT_SUPPORTED.
        assertEquals(SessionResult.RESULT_SUCCESS, send(notification, "VDO_COMMAND_STOP"));
        Host.play(500);
        assertEquals(VdoPlayer.STATE_IDLE, player.getPlaybackState());
        assertFalse(player.getPlayWhenReady());
        assertEquals("an idle player is not stopped again",
                SessionResult.RESULT_ERROR_NOT_SUPPORTED, send(notification, "VDO_COMMAND_STOP"));

        // In app-exit mode, removing the task must not make the service stop itself.
        service.get().onTaskRemoved(null);
        assertFalse("app exit mode outlives the task", shadowOf(service.get()).isStoppedBySelf());
        notification.release();
    }

    @Test
    public void backPressModeEndsWithTheTask() throws Exception {
        apply(VdoPlaybackMode.CONTINUE_PLAYBACK_ON_BACK_PRESS, 50_000, null);
        Host.Events events = new Host.Events();
        VdoPlayer player = loadAlpha(connect(Host.playerView(), events), events);

        // In back-press mode, removing the task stops the service, and the player's position no
        // longer moves.
        service.get().onTaskRemoved(null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        long at = player.getCurrentTime();
        Host.play(1000);
        assertEquals("the released holder plays no more", at, player.getCurrentTime());
    }

    @Test
    public void aViewJoiningWhileACastSessionPlaysPausesTheBackgroundPlayer() {
        apply(VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT, 50_000, null);
        Host.Events first = new Host.Events();
        loadAlpha(connect(Host.playerView(), first), first);
        // The second view shares the service; with no cast session the running player keeps
        // playing.
        VdoPlayer joined = connect(Host.playerView(), new Host.Events());
        assertTrue("no cast session: playback goes on", joined.getPlayWhenReady());

        // Starts a session on the shared CastContext; a view connecting after that finds the
        // background player paused and still over one second.
        CastContext.getSharedInstance().getSessionManager().startSession(new CastDevice("Living Room TV"),
                new MediaInfo.Builder("remote").setStreamDuration(60_000).build());
        VdoPlayer paused = connect(Host.playerView(), new Host.Events());
        assertFalse(paused.getPlayWhenReady());
        long at = paused.getCurrentTime();
        Host.play(1000);
        assertEquals(at, paused.getCurrentTime());
    }

    @Test
    public void withoutTheMediaPlaybackPermissionTheViewShowsTheErrorAndDoesNotConnect() {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Drops FOREGROUND_SERVICE_MEDIA_PLAYBACK from the requested permissions, after which the
        // view must show its error text and never bind.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK)).toArray(String[]::new);
        apply(VdoPlaybackMode.CONTINUE_PLAYBACK_ON_APP_EXIT, 50_000, null);
        VdoPlayerView view = Host.playerView();
        Host.Events events = new Host.Events();
        view.initialize(events);
        Host.surfaceCreated(view);
        Host.play(500);

        // The error text is expected in the view's last child.
        TextView message = (TextView) view.getChildAt(view.getChildCount() - 1);
        assertEquals(app.getString(R.string.vdo_playback_error_message), message.getText().toString());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertNull(events.player);
    }
}
