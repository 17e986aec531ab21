/*
 * Downloads two catalogue videos while the stub server runs, stops the server, then plays the
 * completed 480 download offline and checks title, duration, tracks, progress and the last-played
 * record. It then checks the error codes reported for an unknown id and for the BROKEN video's
 * download, and that loading the first one again starts at two seconds or later.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.*;

import com.ralronia.aegis.offline.Downloads;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Catalogue;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {

    @Test
    public void playsACompletedDownloadWithoutTheServer() {
        Host.server();
        Downloads.download(Catalogue.BETA, 480);
        // Only used for the load error case below; its end state is not checked here.
        Downloads.download(Catalogue.BROKEN, 240);
        // With the server down, every load below must be served from local storage.
        StubServer.stop();

        Host.Events events = new Host.Events();
        VdoPlayer player = Host.initialize(Host.playerView(), events);
        // The same params are loaded again at the end, where playback must start at 2 seconds or
        // later.
        player.load(VdoInitParams.createParamsForOffline(Catalogue.BETA.videoId, true));
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        assertTrue(events.log.toString(), events.has("loaded"));
        assertEquals(Catalogue.BETA.title, events.option.getTitle());
        assertEquals(Catalogue.BETA.durationMs, player.getDuration());
        Host.await("tracks", () -> events.available != null, 5_000);
        // pick() kept the 480 video plus audio and caption, so the offline player lists three
        // tracks, video first.
        assertEquals("the downloaded variant, audio and caption", 3, events.available.length);
        assertEquals(480, events.available[0].height);
        player.setPlayWhenReady(true);
        Host.play(3000);
        assertTrue("progress " + events.progress, events.progress >= 2000);
        assertNotNull(VdoDownloadManager.getInstance(Downloads.app()).getMediaIdLastPlayedTimeMap(Catalogue.BETA.videoId)
                .get(Catalogue.BETA.videoId));

        player.load(VdoInitParams.createParamsForOffline("no-such-download"));
        Host.await("4102", () -> events.error != null, 5_000);
        assertTrue(events.log.toString(), events.has("loadError:4102"));
        // Cleared so the next wait only ends on the new error.
        events.error = null;
        player.load(new VdoInitParams.Builder().setOfflinePlayback(Catalogue.BROKEN.videoId).build());
        Host.await("6102", () -> events.error != null, 5_000);
        assertTrue(events.log.toString(), events.has("loadError:6102"));

        player.load(VdoInitParams.createParamsForOffline(Catalogue.BETA.videoId, true));
        Host.await("READY again", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        assertTrue("resumed at " + player.getCurrentTime(), player.getCurrentTime() >= 2000);
    }
}
