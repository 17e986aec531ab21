package com.example.hostapp;

import android.app.Activity;

import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.testing.Host;

import org.robolectric.Robolectric;

/**
 * A host app outside the SDK's packages: its Activity reports the app's own package name (under Robolectric the
 * application is the library's, com.ralronia.aegis, which would make every SDK class "host-app code").
 */
public final class HostApp {

    public static class HostActivity extends Activity {
        @Override
        public String getPackageName() {
            // Returns this test package's name rather than the library's, so the SDK sees its
            // caller as an outside app.
            return HostApp.class.getPackage().getName();
        }
    }

    public final VdoPlayerView view;

    public HostApp() {
        // setup() takes the activity through create, start and resume before the player view is
        // attached.
        Activity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        view = new VdoPlayerView(activity);
        activity.setContentView(view);
    }

    /** Public SDK calls made from this app's code. */
    public void setUpPlayer() {
        // Each of these calls starts in the host app's package, which is what the SDK is meant to
        // see.
        view.initialize(new Host.Events());
        view.setResizeMode(1);
        view.setResizeMode(2);
        new VdoInitParams.Builder().setAutoplay(true);
    }
}
