/*
 * Checks the analytics sessions against the stub stats service. A playback opens one session with
 * a request and then sends JSON patches naming what the player did; a failing service leaves
 * playback alone, and disabling analytics opens no session. A download session is tagged as such,
 * its id is stored in the database, it is reused after the singleton manager is cleared by
 * reflection, and it is dropped when the download is removed. patches flattens the recorded patch
 * bodies into short strings so the tests can look for expected entries.
 */
package com.ralronia.aegis.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.offline.Downloads;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.testing.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Catalogue;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionTest {

    @Before
    public void setUp() {
        Host.server();
    }

    /**
     * Analytics is switched on or off through the params builder, and the player must reach READY
     * within 15 seconds before it is returned.
     */
    private static VdoPlayer loadAlpha(Host.Events events, boolean disableAnalytics) {
        VdoPlayer player = Host.initialize(Host.playerView(), events);
        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo)
                .getBuilder().setDisableAnalytics(disableAnalytics).build());
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        return player;
    }

    /** The patches the stats service received ("path" or "path name"), checking they name this session id. */
    private static List<String> patches(String sessionId) {
        List<String> out = new ArrayList<>();
        // Each recorded update body is a JSON array of operations. When a session id is given,
        // every request path must end in that id; null skips the check.
        for (StubServer.Request r : StubServer.requests(StubServer.SESSION_UPDATE)) {
            if (sessionId != null) assertEquals(r.toString(), "/api/v2/update/" + sessionId, r.path);
            try {
                JSONArray array = (JSONArray) r.json();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject value = array.getJSONObject(i).optJSONObject("value");
                    // An operation becomes its path, plus its value's name when there is one: path
                    // /traces/- with value name loaded gives /traces/- loaded, while /media with
                    // no name stays /media.
                    out.add(array.getJSONObject(i).getString("path") + (value != null && value.has("name") ? " " + value.getString("name") : ""));
                }
            } catch (JSONException e) {
                // A body that is not the expected array fails the test with the request's text
                // attached.
                throw new AssertionError(r.toString(), e);
            }
        }
        return out;
    }

    @Test
    public void aPlaybackOpensASessionAndPatchesWhatThePlayerReported() throws Exception {
        Host.Events events = new Host.Events();
        VdoPlayer player = loadAlpha(events, false);

        // The first session request carries the embed details, the SDK's own session id, and
        // device and SDK info.
        StubServer.Request put = StubServer.awaitRequests(StubServer.SESSION, 1, 10_000).get(0);
        JSONObject payload = (JSONObject) put.json();
        assertEquals(Catalogue.ALPHA.playbackInfo, payload.getJSONObject("embedInfo").getString("playbackInfo"));
        assertEquals(Catalogue.ALPHA.otp, payload.getJSONObject("embedInfo").getString("otp"));
        assertEquals(SessionManager.getInstance().getSessionId(), payload.getString("sdkSessionId"));
        assertTrue(payload.toString(), payload.has("toolkit") && payload.getJSONObject("device").has("android")
                && payload.getJSONObject("sdk").has("version"));

        player.setPlayWhenReady(true);
        Host.play(3000);
        player.seekTo(9000);
        // A caption search with a do-nothing listener is made so that a captionSearch patch is
        // among those checked below.
        player.searchInSelectedSubtitle("fox", new SubtitleSearchListener() {
            @Override public void onResult(List<SubtitleCue> results) { }
            @Override public void onError(Error error) { }
        });
        Host.play(5000);
        // After 5 more seconds of play, exactly two update requests must have been recorded.
        assertEquals(2, StubServer.awaitRequests(StubServer.SESSION_UPDATE, 2, 10_000).size());
        player.release();
        // Release sends a closing patch whose body mentions perf; it is awaited before all patches
        // are read.
        Host.await("the closing patch", () -> StubServer.requests(StubServer.SESSION_UPDATE).stream()
                .anyMatch(r -> r.body.contains("perf\"")), 10_000);

        List<String> patches = patches(put.sessionId);
        // Each expected entry must appear somewhere among all the patches, in any order.
        for (String expected : new String[]{"/traces/- loaded", "/traces/- gotMeta", "/traces/- seekStart", "/traces/- seekComplete",
                "/traces/- trackChange", "/traces/- vsize", "/media", "/coverage", "/captionSearch", "/perf"}) {
            assertTrue(expected + " in " + patches, patches.contains(expected));
        }
        // After release, the lookup finds no session for ALPHA.
        assertNull(SessionManager.getInstance().getSession(Catalogue.ALPHA.videoId, false));
    }

    @Test
    public void aStatsServiceThatIsDownLeavesPlaybackUnaffected() {
        // Every session request is answered with 500; playback still reaches its end event, and no
        // update patch is sent.
        StubServer.answerWith(StubServer.SESSION, 500);
        Host.Events events = new Host.Events();
        VdoPlayer player = loadAlpha(events, false);
        StubServer.awaitRequests(StubServer.SESSION, 1, 10_000);
        player.setPlayWhenReady(true);
        Host.play(13_000);
        assertTrue(events.log.toString(), events.has("ended"));
        assertTrue(StubServer.requests(StubServer.SESSION_UPDATE).isEmpty());
    }

    @Test
    public void disableAnalyticsOpensNoSession() {
        // With analytics disabled, six seconds of playback send no session request.
        VdoPlayer player = loadAlpha(new Host.Events(), true);
        player.setPlayWhenReady(true);
        Host.play(6000);
        assertTrue(StubServer.requests(StubServer.SESSION).isEmpty());
    }

    @Test
    public void aDownloadHasADownloadSessionKeptAcrossARestartAndDroppedOnRemoval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The download runs on its own, and time advances in 100 ms steps until its completion
        // trace is seen; patches(null) skips the path check because the session id is not known
        // yet.
        Downloads.download(Catalogue.BETA, 240);
        Host.await("download", () -> {
            Host.play(100);
            return patches(null).toString().contains("downloadCompleted");
        }, 30_000);

        StubServer.Request put = StubServer.requests(StubServer.SESSION).get(0);
        assertEquals(1, StubServer.requests(StubServer.SESSION).size());
        // The single session request is marked as a download session by header and as offline in
        // its embed info, and it carries the selected video track's height.
        assertEquals("download", put.header("Session-Type"));
        JSONObject payload = (JSONObject) put.json();
        assertEquals("offline", payload.getJSONObject("embedInfo").getString("sourceType"));
        assertTrue(payload.toString(), payload.getJSONObject("selectedTracks").getJSONObject("video").has("height"));
        assertTrue(patches(put.sessionId).containsAll(Arrays.asList("/traces/- downloadQueued",
                "/traces/- downloadStarted", "/traces/- downloadCompleted")));
        // The session id must be stored against the media id so it can outlive the manager.
        Host.await("stored session", () -> put.sessionId.equals(DbAdapter.getInstance(app).getSessionId(Catalogue.BETA.videoId)), 5_000);

        // the app process restarts: a new session manager finds the stored session id
        Field instance = DownloadSessionManager.class.getDeclaredField("instance");
        // Clearing the static field drops the current manager, so getInstance below cannot return
        // it. The stub server's records are reset so that only new requests count.
        instance.setAccessible(true);
        instance.set(null, null);
        StubServer.reset();
        // An update for the completed download must produce a patch without a new session request,
        // which shows the stored id is reused.
        DownloadSessionManager.getInstance().onDownloadUpdated(app,
                DownloadComponents.getDownloadManager(app).getDownload(Catalogue.BETA.videoId), "downloadCompleted", null);
        Host.await("patch after restart", () -> {
            Host.play(100);
            return !StubServer.requests(StubServer.SESSION_UPDATE).isEmpty();
        }, 10_000);
        // Removal sends a downloadRemoved trace under the original session id and clears the
        // stored id, still without opening a new session.
        VdoDownloadManager.getInstance(app).remove(Catalogue.BETA.videoId);
        Host.await("removal", () -> patches(put.sessionId).contains("/traces/- downloadRemoved"), 10_000);
        assertTrue(StubServer.requests(StubServer.SESSION).isEmpty());
        assertNull(DbAdapter.getInstance(app).getSessionId(Catalogue.BETA.videoId));
    }
}
