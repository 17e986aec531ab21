/*
 * Runs ExampleActivity to completion under Robolectric. It builds and sets up the activity,
 * creates the surface of its VdoPlayerView, then loops until the activity finishes. Each pass
 * hands any service start the activity asked for to a VdoDownloadService controller and advances
 * playback. The test fails if the activity has not finished within 60 seconds.
 */
package com.ralronia.aegis.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs ExampleActivity under Robolectric against the stub server, playing the platform's part. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void runExample() throws Exception {
        Host.server();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Host.surfaceCreated(Host.find(activity.getWindow().getDecorView(), VdoPlayerView.class));
        ServiceController<VdoDownloadService> service = null;
        // A wall-clock deadline, so a stalled example fails with an AssertionError instead of
        // hanging the test.
        long end = System.currentTimeMillis() + 60_000;
        while (!activity.isFinishing()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the example did not finish");
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null) {
                // The service is created on the first start request only. Later intents go to the
                // same instance through startCommand, as the platform would deliver them.
                if (service == null) service = Robolectric.buildService(VdoDownloadService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            Host.play(100);
            Thread.sleep(20);
        }
    }
}
