/*
 * Tests the background sync of usage counts and crash logs against the stub server, moving
 * Robolectric's main looper clock in minutes. Usage counts of the host's calls are first posted
 * between 14 and 16 minutes. A 500 answer keeps the rows, a later successful post sends per-method
 * counts and clears them, and nothing further is posted once they are gone. A logged crash
 * survives dropped connections and is later sent with its stack trace, data, handled flag, session
 * id and device fields, after which its row is removed.
 */
package com.ralronia.aegis.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.example.hostapp.HostApp;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.session.SessionManager;
import com.ralronia.aegis.core.sync.UsageSyncScheduler;
import com.ralronia.aegis.testing.Host;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncWorkersTest {

    private DbAdapter db;

    @Before
    public void setUp() throws Exception {
        Host.server();
        // a new app process: the scheduler starts the sync work again, on this test's WorkManager and database
        for (Class<?> type : new Class<?>[]{UsageSyncScheduler.class, DbAdapter.class}) {
            // Each of the two classes keeps its singleton in a static field named instance, which
            // is set to null here.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A new adapter bound to this test's application, used by both tests to inspect the stored
        // rows.
        db = DbAdapter.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void minutes(long m) {
        // Moves the main looper's clock on by m minutes, running whatever tasks fall due along the
        // way.
        ShadowLooper.idleMainLooper(m, TimeUnit.MINUTES);
    }

    @Test
    public void usageCountsOfHostCallsAreKeptOnAFailureAndClearedOnceSent() throws Exception {
        // setUpPlayer makes the SDK calls whose counts appear in "fns" below.
        new HostApp().setUpPlayer();
        StubServer.answerWith(StubServer.USAGE, 500);
        // Nothing is posted by 14 minutes and one post is made by 16, so the first send falls
        // between the two.
        minutes(14);
        assertTrue(StubServer.requests(StubServer.USAGE).isEmpty());
        minutes(2);
        assertEquals(500, StubServer.requests(StubServer.USAGE).get(0).status);
        // After the 500 answer the usage rows are still stored.
        assertFalse(db.getUsageLogs().isEmpty());

        StubServer.answerNormally(StubServer.USAGE);
        minutes(120);
        List<StubServer.Request> sent = StubServer.requests(StubServer.USAGE);
        // Two posts in total: the failed one and the retry that succeeded.
        assertEquals(2, sent.size());
        // "fns" maps fully qualified method names to call counts: initialize 1, setResizeMode 2,
        // setAutoplay 1, and no other entry.
        JSONObject fns = ((JSONObject) sent.get(1).json()).getJSONObject("fns");
        assertEquals(fns.toString(), 1, fns.getInt("com.ralronia.aegis.player.VdoPlayerView.initialize"));
        assertEquals(fns.toString(), 2, fns.getInt("com.ralronia.aegis.player.VdoPlayerView.setResizeMode"));
        assertEquals(fns.toString(), 1, fns.getInt("com.ralronia.aegis.player.VdoInitParams$Builder.setAutoplay"));
        assertEquals(fns.toString(), 3, fns.length());
        assertTrue(db.getUsageLogs().isEmpty());

        // Another two hours bring no third post once the usage log is empty.
        minutes(120);
        assertEquals(2, StubServer.requests(StubServer.USAGE).size());
    }

    @Test
    public void aLoggedCrashIsKeptOnAFailureAndClearedOnceSent() throws Exception {
        new HostApp();
        // The arguments are the throwable, its crash data as JSON text, and true for a handled
        // crash, which later appears as is_handled.
        db.logCrash(new IllegalStateException("license check failed"), "{\"securityLevel\":\"L3\"}", true);
        // The row is written asynchronously, so the test waits until it appears.
        Host.await("crash row", () -> !db.getCrashLogs().isEmpty(), 5_000);
        StubServer.answerWith(StubServer.CRASH, StubServer.DROP);
        minutes(16);
        // The count of sends that hit dropped connections also gives the index of the first
        // request after the stub answers normally again.
        int dropped = StubServer.requests(StubServer.CRASH).size();
        assertTrue(dropped > 0);
        assertEquals(1, db.getCrashLogs().size());

        StubServer.answerNormally(StubServer.CRASH);
        minutes(120);
        // The crash post's body is a JSON array; its first element is the logged crash.
        JSONObject crash = ((JSONArray) StubServer.requests(StubServer.CRASH).get(dropped).json()).getJSONObject(0);
        assertTrue(crash.getString("stack_trace").startsWith("java.lang.IllegalStateException: license check failed"));
        assertEquals("{\"securityLevel\":\"L3\"}", crash.getString("crash_data"));
        assertTrue(crash.getBoolean("is_handled"));
        // The crash carries the current SDK session id.
        assertEquals(SessionManager.getInstance().getSessionId(), crash.getString("sdkSessionId"));
        assertTrue(crash.toString(), crash.has("model") && crash.has("api_level") && crash.has("toolkit"));
        assertTrue(db.getCrashLogs().isEmpty());
    }
}
