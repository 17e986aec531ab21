/*
 * Online playback tests against the stub server started before each test. They cover one run from
 * load through play, pause and seek to the end, a wrong OTP, a stalled metadata request that must
 * be asked again, and the transfer events of the routing data source read directly. Every wait
 * goes through Host.await with its own timeout.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import com.ralronia.aegis.core.data.RoutingDataSource;
import com.ralronia.aegis.testing.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Catalogue;
import stubserver.StubServer;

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

        // While paused, two more seconds must leave the position unchanged.
        player.setPlayWhenReady(false);
        long paused = player.getCurrentTime();
        Host.play(2000);
        assertEquals(paused, player.getCurrentTime());

        // After seeking to 10 seconds, three more seconds of play must reach STATE_ENDED.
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
        // The load must end in this error code, and no loaded event may follow.
        assertEquals(5122, events.error.errorCode);
        assertFalse(events.has("loaded"));

        // The builder rejects a null video id as soon as it is set.
        assertThrows(IllegalArgumentException.class, () -> new VdoInitParams.Builder().setVideoId(null));
    }

    @Test
    public void aMetaServerThatNeverAnswersIsAskedAgainAfterTheReadTimeout() {
        VdoPlayer player = Host.initialize(Host.playerView(), new Host.Events());
        // The first metadata request is stalled; once it has arrived the stub answers normally, so
        // READY only comes if the player times out the read and asks again, giving exactly two
        // requests.
        StubServer.answerWith(StubServer.META, StubServer.STALL);
        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
        StubServer.awaitRequests(StubServer.META, 1, 10_000);
        StubServer.answerNormally(StubServer.META);
        Host.await("READY after the retry", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 30_000);
        assertEquals(2, StubServer.requests(StubServer.META).size());
    }

    @Test
    public void thePlayersDataSourceReportsItsTransfers() throws Exception {
        RoutingDataSource source = new RoutingDataSource.RoutingDataSourceFactory().createDataSource();
        List<String> reported = new ArrayList<>();
        source.addTransferListener(new TransferListener() {
            @Override public void onTransferInitializing(DataSource s, DataSpec spec, boolean network) { reported.add("init"); }
            @Override public void onTransferStart(DataSource s, DataSpec spec, boolean network) { reported.add("start"); }
            @Override public void onBytesTransferred(DataSource s, DataSpec spec, boolean network, int bytes) { reported.add("" + bytes); }
            @Override public void onTransferEnd(DataSource s, DataSpec spec, boolean network) { reported.add("end"); }
        });
        source.open(new DataSpec(Uri.parse(Catalogue.ALPHA.manifestUrl())));
        int total = 0;
        // Reads 64 bytes at a time until read returns -1, summing the bytes read.
        for (int n; (n = source.read(new byte[64], 0, 64)) != -1; ) total += n;
        source.close();

        // Listener must see init then start first and end last, with the byte counts between
        // adding up to the total. E.g. reads of 64, 64 and 12 give [init, start, 64, 64, 12, end]
        // and total 140.
        assertEquals(List.of("init", "start"), reported.subList(0, 2));
        assertEquals("end", reported.get(reported.size() - 1));
        assertEquals(total, reported.subList(2, reported.size() - 1).stream().mapToInt(Integer::parseInt).sum());
    }
}
