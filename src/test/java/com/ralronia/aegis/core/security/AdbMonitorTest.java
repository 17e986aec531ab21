/*
 * Checks that AdbMonitor, once started with a callback, calls it repeatedly while the global ADB
 * setting is on, not while it is off, and no more after stop.
 */
package com.ralronia.aegis.core.security;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import com.ralronia.aegis.testing.Host;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdbMonitorTest {

    @Test
    public void reportsWhileAdbIsOnAndKeepsCheckingUntilStopped() {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger calls = new AtomicInteger();
        AdbMonitor monitor = new AdbMonitor(context);
        monitor.start(calls::incrementAndGet);

        Host.play(10_000);
        // With ADB off for the first 10 seconds, the callback never fires.
        assertEquals("ADB off", 0, calls.get());

        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        Host.play(13_000);
        // At least two calls within 13 seconds show that the check repeats rather than firing
        // once.
        assertTrue("checks " + calls.get(), calls.get() >= 2);

        monitor.stop();
        // The count is taken right after stop, so any later call would show up.
        int seen = calls.get();
        Host.play(13_000);
        assertEquals(seen, calls.get());
    }
}
