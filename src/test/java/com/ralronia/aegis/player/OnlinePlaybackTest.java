package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.testing.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlaybackTest {

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void playsACatalogueVideoFromLoadToEnd() {
        Host.Events events = new Host.Events();
        VdoPlayer player = Host.initialize(Host.playerView(), events);

        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        assertTrue(events.log.toString(), events.has("loading") && events.has("loaded"));
        assertEquals(Catalogue.ALPHA.title, events.option.getTitle());
        assertEquals(Catalogue.ALPHA.durationMs, player.getDuration());

        player.setPlayWhenReady(true);
        Host.play(3000);
        assertTrue("progress " + events.progress, events.progress >= 2000);

        player.setPlayWhenReady(false);
        long paused = player.getCurrentTime();
        Host.play(2000);
        assertEquals(paused, player.getCurrentTime());

        player.seekTo(10_000);
        assertTrue(events.has("seek:10000"));
        player.setPlayWhenReady(true);
        Host.play(3000);
        assertTrue(events.log.toString(), events.has("ended"));
        assertEquals(VdoPlayer.STATE_ENDED, player.getPlaybackState());
    }

    @Test
    public void aWrongOtpEndsInALoadErrorWithTheMetaCode() {
        Host.Events events = new Host.Events();
        VdoPlayer player = Host.initialize(Host.playerView(), events);

        player.load(VdoInitParams.createParamsWithOtp("wrong-otp", Catalogue.ALPHA.playbackInfo));
        Host.await("load error", () -> events.error != null, 15_000);
        assertEquals(5122, events.error.errorCode);
        assertFalse(events.has("loaded"));
    }
}
