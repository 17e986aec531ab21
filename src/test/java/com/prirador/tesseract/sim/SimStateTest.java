/*
 * Drives the SIM-state receiver with SIM_STATE_CHANGED broadcasts and checks what
 * PriradorSimStateReceiverApi stores and hands to its listeners. The state comes from the "ss"
 * extra. Each accepted state is saved with a transaction time in shared preferences, and listeners
 * receive the whole saved list, newest first. The API is a singleton, so the listener a test sets
 * is cleared after that test.
 */
package com.prirador.tesseract.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.prirador.tesseract.SimStateEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimStateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearListener() {
        PriradorSimStateReceiverApi.INSTANCE.setSimStateChangeListener(null);
    }

    /**
     * sendBroadcast only queues delivery. Idling the main looper runs the manifest receiver before
     * the caller asserts.
     */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent simState(String ss) {
        return new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", ss);
    }

    private static List<String> states(List<SimStateEntry> entries) {
        List<String> states = new ArrayList<>();
        for (SimStateEntry e : entries) states.add(e.getState());
        return states;
    }

    @Test
    public void manifestReceiverStoresEachStateAndCallsBothListeners() throws Exception {
        List<List<SimStateEntry>> strong = new ArrayList<>();
        List<List<SimStateEntry>> weak = new ArrayList<>();
        Function1<List<SimStateEntry>, Unit> weakListener = entries -> { weak.add(entries); return Unit.INSTANCE; };
        PriradorSimStateReceiverApi.INSTANCE.setSimStateChangeListener(entries -> { strong.add(entries); return Unit.INSTANCE; });
        PriradorSimStateReceiverApi.INSTANCE.setWeakSimStateChangeListener(weakListener);

        broadcast(simState("ABSENT"));
        // Keeps the two entries' transaction times apart, so the strict newest-first comparison
        // further down cannot tie.
        Thread.sleep(5);
        broadcast(simState("READY"));

        assertEquals(2, strong.size());
        // The strong and the weak listener receive equal lists on each call.
        assertEquals(strong, weak);
        assertEquals(Arrays.asList("ABSENT"), states(strong.get(0)));
        // The second call carries the full history, READY then ABSENT, not just the new state.
        assertEquals(Arrays.asList("READY", "ABSENT"), states(strong.get(1)));
        List<SimStateEntry> saved = PriradorSimStateReceiverApi.INSTANCE.savedEjectedSimEntries(app);
        assertEquals(Arrays.asList("READY", "ABSENT"), states(saved));
        assertTrue(saved.get(0).getTransactionTime() > saved.get(1).getTransactionTime());
        // Keeps weakListener reachable up to this point, because the local variable is the test's
        // only strong reference to the lambda.
        java.lang.ref.Reference.reachabilityFence(weakListener);
    }

    @Test
    public void otherActionsAndIntentsWithoutExtrasAreIgnored() {
        List<List<SimStateEntry>> calls = new ArrayList<>();
        PriradorSimStateReceiverApi.INSTANCE.setSimStateChangeListener(entries -> { calls.add(entries); return Unit.INSTANCE; });

        // This intent has the right action but no "ss" extra, so it is ignored.
        broadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        // Called directly with a different action; a matching extra on its own is not enough to
        // store or report a state.
        new PriradorSimStateReceiver().onReceive(app, new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("ss", "ABSENT"));

        assertTrue(calls.isEmpty());
        assertTrue(PriradorSimStateReceiverApi.INSTANCE.savedEjectedSimEntries(app).isEmpty());
    }

    @Test
    public void savedEntriesSkipMalformedOnesAndComeNewestFirst() {
        // Writes state-time strings straight into the preference set that the API reads.
        app.getSharedPreferences("prirador_shared_pref_store", 0).edit()
                .putStringSet("prirador_sim_ejection_states_time_key_94", new HashSet<>(Arrays.asList(
                        "ABSENT-100", "READY-300", "LOADED-abc", "NOT-READY-200", "garbage", "LOCKED-200")))
                .commit();

        List<SimStateEntry> saved = PriradorSimStateReceiverApi.INSTANCE.savedEjectedSimEntries(app);

        // Only READY-300, LOCKED-200 and ABSENT-100 survive, ordered by time descending.
        // "LOADED-abc" (time not numeric), "NOT-READY-200" (a dash inside the state) and "garbage"
        // (no time) are dropped.
        assertEquals(Arrays.asList(new SimStateEntry("READY", 300), new SimStateEntry("LOCKED", 200),
                new SimStateEntry("ABSENT", 100)), saved);
    }
}
