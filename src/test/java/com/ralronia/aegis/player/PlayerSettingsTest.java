/*
 * Robolectric tests of player settings against the stub server. Each test gets a fresh view and
 * initialized player, and load() clears the event log and waits for both READY and a tracks event,
 * so later has() checks see only that load's events. Helpers find tracks by type, height or
 * language, and select() applies one track and checks that a tracks change followed. The tests
 * cover speed limits, manual and adaptive track choice, init-param preferences, what carries over
 * to the next load, played and covered time, auto-resume, pack-up and restore, a second view
 * taking over, and resize modes.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Pair;
import android.view.View;
import android.view.View.MeasureSpec;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.events.ResizableContainer;
import com.ralronia.aegis.core.events.VideoSurfaceView;
import com.ralronia.aegis.core.views.PosterView;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.testing.Host;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class PlayerSettingsTest {

    private final Host.Events events = new Host.Events();
    private VdoPlayerView view;
    private VdoPlayer player;

    @Before
    public void setUp() {
        Host.server();
        view = Host.playerView();
        player = Host.initialize(view, events);
    }

    private void load(VdoInitParams params) {
        // Clearing first keeps a tracks event from an earlier load from ending the wait.
        events.log.clear();
        player.load(params);
        Host.await("READY with tracks", () -> player.getPlaybackState() == VdoPlayer.STATE_READY
                && events.has("tracks"), 15_000);
    }

    private static VdoInitParams.Builder alpha() {
        return new VdoInitParams.Builder().setOtp(Catalogue.ALPHA.otp).setPlaybackInfo(Catalogue.ALPHA.playbackInfo);
    }

    private static VdoInitParams beta() {
        return VdoInitParams.createParamsWithOtp(Catalogue.BETA.otp, Catalogue.BETA.playbackInfo);
    }

    /**
     * Returns the first match in array order, or null if none matches.
     */
    private static Track find(Track[] tracks, Predicate<Track> which) {
        for (Track t : tracks) if (which.test(t)) return t;
        return null;
    }

    private static Track video(Track[] tracks, int height) {
        return find(tracks, t -> t.type == Track.TYPE_VIDEO && t.height == height);
    }

    private static Track caption(Track[] tracks) {
        return find(tracks, t -> t.type == Track.TYPE_CAPTIONS);
    }

    private void select(Track track) {
        events.log.clear();
        player.setSelectedTracks(new Track[]{track});
        Host.play(100);
        assertTrue("onTracksChanged after " + track, events.has("tracks"));
        // The membership check is made only for tracks whose id is 0 or more.
        if (track.id >= 0) assertTrue(Arrays.asList(events.selected).contains(track));
    }

    @Test
    public void speedAndTrackChoicesReachThePlayer() {
        load(alpha().build());
        assertEquals(Arrays.asList(0.5, 0.75, 1.0, 1.25, 1.5, 2.0),
                events.option.getPlayerConfig().getOptions().getPlaybackSpeedOptions());
        assertTrue(player.isSpeedControlSupported());
        assertEquals(1f, player.getPlaybackSpeed(), 0);
        player.setPlaybackSpeed(1.5f);
        Host.play(100);
        assertTrue(events.has("speed:1.5"));
        assertEquals(1.5f, player.getPlaybackSpeed(), 0);
        // Zero and 16.5 are both rejected and leave the earlier 1.5 in place.
        assertThrows(IllegalArgumentException.class, () -> player.setPlaybackSpeed(0f));
        assertThrows(IllegalArgumentException.class, () -> player.setPlaybackSpeed(16.5f));
        assertEquals(1.5f, player.getPlaybackSpeed(), 0);

        Track[] available = player.getAvailableTracks();
        Set<Integer> ids = new HashSet<>();
        for (Track t : available) ids.add(t.id);
        // Track ids must be unique, so the set is as large as the array.
        assertEquals(Arrays.toString(available), available.length, ids.size());
        Track low = video(available, 240);
        Track fr = find(available, t -> t.type == Track.TYPE_CAPTIONS && "fr".equals(t.language));
        assertNotNull(Arrays.toString(available), video(available, 480));
        assertNotNull(find(available, t -> t.type == Track.TYPE_AUDIO));
        assertNotNull(fr);
        assertTrue(player.isAdaptive());
        assertNull(caption(player.getSelectedTracks()));

        // Choosing one video height turns adaptive off; SET_ADAPTIVE turns it back on, and
        // DISABLE_CAPTIONS clears the French caption.
        select(low);
        assertFalse(player.isAdaptive());
        assertEquals(low, video(player.getSelectedTracks(), 240));
        select(Track.SET_ADAPTIVE);
        assertTrue(player.isAdaptive());
        select(fr);
        assertEquals(fr, caption(player.getSelectedTracks()));
        select(Track.DISABLE_CAPTIONS);
        assertNull(caption(player.getSelectedTracks()));

        // Id 99 is not among the available tracks, so the call throws and adaptive mode stays on.
        Track unknown = new Track(99, Track.TYPE_VIDEO, 1080, 1920, 5_000_000, null, null, null, null);
        assertThrows(IllegalArgumentException.class, () -> player.setSelectedTracks(new Track[]{unknown}));
        assertTrue(player.isAdaptive());
    }

    @Test
    public void initParamsChooseTheFirstSelection() {
        // Preferred caption language plus lowest bitrate select the 240 video and the French
        // caption on the first load.
        load(alpha().setPreferredCaptionsLanguage("fr").setForceLowestBitrate(true).build());
        Track[] selected = player.getSelectedTracks();
        assertNotNull(Arrays.toString(selected), video(selected, 240));
        assertEquals("fr", caption(selected).language);

        // Highest bitrate selects 480 and, with no preferred language, no caption.
        load(alpha().setForceHighestSupportedBitrate(true).build());
        assertNotNull(video(player.getSelectedTracks(), 480));
        assertNull(caption(player.getSelectedTracks()));

        // A 500 kbps cap brings the highest-bitrate choice down to the 240 video.
        load(alpha().setForceHighestSupportedBitrate(true).setMaxVideoBitrateKbps(500).build());
        assertNotNull(video(player.getSelectedTracks(), 240));
    }

    @Test
    public void conservedSpeedQualityAndCaptionApplyOnTheNextLoadOnlyWhereTheConfigSaysSo() {
        // BETA is loaded twice and keeps speed 1.25, the 240 video and the English caption; ALPHA
        // loaded after it starts at normal speed, adaptive and without captions.
        load(beta());
        assertNull(caption(player.getSelectedTracks()));
        player.setPlaybackSpeed(1.25f);
        select(video(player.getAvailableTracks(), 240));
        select(caption(player.getAvailableTracks()));

        load(beta());
        // A short play lets the carried-over choices apply before they are checked.
        Host.play(200);
        assertEquals(1.25f, player.getPlaybackSpeed(), 0);
        assertFalse(player.isAdaptive());
        assertNotNull(Arrays.toString(player.getSelectedTracks()), video(player.getSelectedTracks(), 240));
        assertEquals("en", caption(player.getSelectedTracks()).language);

        load(alpha().build());
        Host.play(200);
        assertEquals(1f, player.getPlaybackSpeed(), 0);
        assertTrue(player.isAdaptive());
        assertNull(caption(player.getSelectedTracks()));
    }

    @Test
    public void totalPlayedAndCoveredFollowThePlayback() {
        load(alpha().build());
        player.setPlayWhenReady(true);
        Host.play(3000);
        player.seekTo(1000);
        Host.play(2000);
        Object played = player.getPlaybackProperty(VdoPlayer.TOTAL_PLAYED);
        Object covered = player.getPlaybackProperty(VdoPlayer.TOTAL_COVERED);
        assertTrue(String.valueOf(played), played instanceof Long);
        // Three seconds from 0, then a seek back to 1 s and two seconds more: played counts both
        // spans, 3000 + 2000 = 5000, while covered counts 0 to 3 s only once, 3000.
        assertEquals(5000, (Long) played, 300);
        assertEquals(3000, (Long) covered, 300);

        // a forward seek while playing skips its span
        player.seekTo(8000);
        Host.play(2000);
        // From 3 s, a seek to 8 s and two seconds of play add 2000 to both: played 7000, covered
        // 5000, and the 3 to 8 s gap adds nothing.
        assertEquals(7000, (Long) player.getPlaybackProperty(VdoPlayer.TOTAL_PLAYED), 300);
        assertEquals(5000, (Long) player.getPlaybackProperty(VdoPlayer.TOTAL_COVERED), 300);
    }

    @Test
    public void autoResumeStartsTheNextLoadWhereTheLastStopped() {
        // Array holder so the lambda can store the position; -1 means the callback did not run.
        long[] resumedAt = {-1};
        player.setAutoResumeCallback(ms -> resumedAt[0] = ms);
        load(alpha().enableAutoResume().build());
        // Nothing saved yet, so the first load does not call back.
        assertEquals(-1, resumedAt[0]);
        player.setPlayWhenReady(true);
        Host.play(4000);
        player.setPlayWhenReady(false);
        Host.play(100);
        // Pausing after about 4 seconds of play saves a position under ALPHA's video id; the
        // pair's first element holds it in ms.
        Pair saved = DbAdapter.getInstance(view.getContext()).getAutoResume(Catalogue.ALPHA.videoId);
        assertNotNull(saved);
        long position = Long.parseLong(String.valueOf(saved.first));
        assertEquals(4000, position, 300);

        // The next auto-resume load reports the saved position and starts within 100 ms of it.
        load(alpha().enableAutoResume().build());
        assertEquals(position, resumedAt[0]);
        assertEquals(position, player.getCurrentTime(), 100);

        resumedAt[0] = -1;
        // Without enableAutoResume the callback is not called and playback starts near 0.
        load(alpha().build());
        assertEquals(-1, resumedAt[0]);
        assertTrue(player.getCurrentTime() < 500);

        // watched to the end: the next load starts from the start
        load(alpha().enableAutoResume().build());
        player.setPlayWhenReady(true);
        Host.play(9000);
        assertTrue(events.has("ended"));
        resumedAt[0] = -1;
        load(alpha().enableAutoResume().build());
        assertEquals(-1, resumedAt[0]);
        assertTrue(player.getCurrentTime() < 500);
    }

    @Test
    public void packUpKeepsTheStateAndResumeOrRestoreInitializeAgain() {
        VdoInitParams params = alpha().build();
        load(params);
        player.setPlaybackSpeed(1.25f);
        select(video(player.getAvailableTracks(), 240));
        select(find(player.getAvailableTracks(), t -> "fr".equals(t.language)));
        player.setPlayWhenReady(true);
        Host.play(2000);
        // wasPlaying shows playback was running before pack-up.
        assertTrue(view.getLastPlaybackState().wasPlaying);
        long at = player.getCurrentTime();

        // packUp pauses and records the same params object, the position within 100 ms, the French
        // caption override, the 240 video and speed 1.25.
        view.packUp();
        Host.play(500);
        assertFalse(player.getPlayWhenReady());
        PlaybackState state = view.getLastPlaybackState();
        assertSame(params, state.initParams);
        assertEquals(at, state.playbackTimeMs, 100);
        assertEquals("fr", state.captionsOverride);
        assertEquals(240, state.nonAdaptiveSelectedTracks[0].height);
        assertEquals(1.25f, state.playbackSpeed, 0);

        events.log.clear();
        // Both resume() and restore(state) lead to a new init event once the surface is created
        // again.
        view.resume();
        Host.surfaceCreated(view);
        Host.await("init after resume", () -> events.has("init"), 5_000);

        view.packUp();
        events.log.clear();
        view.restore(state);
        Host.surfaceCreated(view);
        Host.await("init after restore", () -> events.has("init"), 5_000);
    }

    @Test
    public void aSecondViewDeinitializesTheFirstWhichShowsThePoster() {
        load(alpha().build());
        player.setPlayWhenReady(true);
        Host.play(500);
        PosterView poster = Host.find(view, PosterView.class);
        assertEquals(View.GONE, ((View) poster.getParent()).getVisibility());

        Host.Events second = new Host.Events();
        VdoPlayerView other = Host.playerView();
        VdoPlayer otherPlayer = Host.initialize(other, second);
        // Initializing another view deinitializes only the first player: it pauses, its poster
        // container shows and its video surface turns invisible.
        Host.await("deinit", () -> events.has("deinit"), 5_000);
        assertFalse(second.has("deinit"));
        assertFalse(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, ((View) poster.getParent()).getVisibility());
        assertEquals(View.INVISIBLE, Host.find(view, VideoSurfaceView.class).getVisibility());

        otherPlayer.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
        Host.await("READY", () -> otherPlayer.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        // Releasing the second view leaves its player idle.
        other.releasePlayer();
        Host.play(100);
        assertEquals(VdoPlayer.STATE_IDLE, otherPlayer.getPlaybackState());
    }

    @Test
    public void resizeAndStretchModesReachTheContainers() {
        load(alpha().build());
        Host.play(200);
        View video = (View) Host.find(view, VideoSurfaceView.class).getParent();
        assertTrue(video instanceof ResizableContainer);
        assertEquals(view.getWidth(), video.getWidth());
        // In the default mode the container takes the view's width and a height at the 854 by 480
        // aspect, e.g. a 1080-wide view gives about 607.
        assertEquals(Math.round(view.getWidth() * 480f / 854), video.getHeight(), 1);

        // Fill mode makes the container as tall as the view.
        view.setResizeMode(ResizableContainer.RESIZE_MODE_FILL);
        Host.play(100);
        assertEquals(view.getHeight(), video.getHeight());
        assertEquals(ResizableContainer.RESIZE_MODE_FILL, ((ResizableContainer) video).getResizeMode());

        // Stretch mode 2 maps to RESIZE_MODE_FIT; 7 is not taken, leaving mode 2 and FIT in place.
        view.setVideoStretchMode(2);
        assertEquals(2, view.getVideoStretchMode());
        assertEquals(ResizableContainer.RESIZE_MODE_FIT, view.getResizeMode());
        view.setVideoStretchMode(7);
        assertEquals(2, view.getVideoStretchMode());
        assertEquals(ResizableContainer.RESIZE_MODE_FIT, ((ResizableContainer) video).getResizeMode());

        // A measured height of 300 at exactly 400 wide matches the 4/3 ratio (400 * 3 / 4), not
        // the negative value set after it.
        view.setAspectRatio(4f / 3);
        view.setAspectRatio(-1f);
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredHeight());
    }
}
