/*
 * Checks two parts of the data layer under Robolectric. The first is a LiveData of network
 * availability that registers a connectivity callback only while it has an observer. The second is
 * a launcher that collapses a burst of calls into one delayed run with the last value. The first
 * test calls the registered callbacks by hand and drains the main looper after each step so the
 * posted values can be seen. The second runs in real time on the default coroutine dispatcher and
 * polls for results.
 */
package com.ralronia.aegis.core.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.ralronia.aegis.testing.Host;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    @Test
    public void postsTheStateAsTheActiveNetworkComesAndGoes() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is fetched once so that the lost and available calls below name the
        // same network.
        Network network = cm.getActiveNetwork();
        NetworkStateLiveData state = new NetworkStateLiveData(new WeakReference<>(context));
        List<Boolean> seen = new ArrayList<>();
        Observer<Boolean> observer = seen::add;

        // Observing activates the LiveData. The looper is idled because the value is only
        // delivered once the main thread runs, and the test expects that value to be true with
        // exactly one callback registered.
        state.observeForever(observer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), seen);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        // Every registered callback is invoked, and the looper is idled after each step so the
        // values land in order: lost gives false, then available gives true again.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false, true), seen);

        // Removing the only observer must unregister the callback, leaving the shadow's list
        // empty.
        state.removeObserver(observer);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void theThrottledLauncherRunsOnceAfterTheDelayWithTheLatestValue() throws Exception {
        List<Object> runs = new CopyOnWriteArrayList<>();
        // The delay is 300 ms, and the action records each value it is run with.
        ThrottledLauncher launcher = new ThrottledLauncher(new AtomicReference<>(), new AtomicReference<Job>(),
                CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault()), 300, value -> {
                    runs.add(value);
                    if ("d".equals(value)) LockSupport.parkNanos(300_000_000L); // an action that takes a while
                    return Unit.INSTANCE;
                });

        launcher.invoke("a");
        launcher.invoke("b");
        launcher.invoke("c");
        // 100 ms is under the 300 ms delay, so none of the three calls may have run yet.
        Thread.sleep(100);
        assertTrue(runs.isEmpty());
        Host.await("first run", () -> !runs.isEmpty(), 3000);
        // Waiting another 400 ms, longer than the delay, shows that no further run follows: the
        // burst a, b, c produced one run, with c.
        Thread.sleep(400);
        assertEquals(List.of("c"), runs);

        launcher.invoke("d");
        Host.await("second run", () -> runs.size() == 2, 3000);
        assertEquals(List.of("c", "d"), runs);

        launcher.invoke("e"); // while the action of "d" runs, and nothing after it
        // The value given while the action is still running is not dropped: it still leads to a
        // third run, with e.
        Host.await("a run with the value given during the action", () -> runs.size() == 3, 3000);
        assertEquals(List.of("c", "d", "e"), runs);
    }
}
