/*
 * Provides the glue shared by the player tests. It starts and resets the stub server and drives
 * Robolectric's main looper, either until a condition holds in real time or across a span of
 * looper time. It also builds a VdoPlayerView inside a set-up Activity, fires the surfaceCreated
 * callbacks that Robolectric's fake holder never calls, and finds views by type. initialize ties
 * these together: initialize the view, create the surface, wait for onInitializationSuccess to set
 * Events.player, then attach the same Events as playback listener. Events logs each SDK callback
 * as one line for prefix checks.
 */
package com.ralronia.aegis.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.VdoTimeLine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Test glue: plays the host app and the device around the SDK's own classes. */
public final class Host {

    /**
     * Only static helpers; no instances.
     */
    private Host() {}

    /** Starts the stub server (once per JVM). */
    public static void server() {
        StubServer.start();
        // Reset runs on every call, so each test starts from the server's reset state even when
        // the server is already running.
        StubServer.reset();
    }

    /** Runs the main looper and real time until the condition holds, or fails after timeoutMs. */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        // The deadline is in wall-clock time, and the condition is checked before any looper work,
        // so an already true condition returns at once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Runs the main-looper tasks due now, without moving its clock; the 10 ms real sleep
            // below gives other threads, such as network and workers, time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure and not swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on by ms, in steps of 100 ms. */
    public static void play(long ms) {
        // The loop rounds up to whole 100 ms steps: 250 ms runs steps at 0, 100 and 200, moving
        // 300 ms, while 0 or less moves nothing; stepping lets tasks posted in one step run before
        // the clock moves again.
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** A host Activity whose content is a new VdoPlayerView. */
    public static VdoPlayerView playerView() {
        // setup takes the Activity through create, start and resume, and setContentView attaches
        // the view so it is laid out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VdoPlayerView view = new VdoPlayerView(activity);
        activity.setContentView(view);
        return view;
    }

    /** The platform creates the view's video surface (Robolectric's holder never does). */
    public static void surfaceCreated(VdoPlayerView view) {
        SurfaceView surface = find(view, SurfaceView.class);
        SurfaceHolder holder = surface.getHolder();
        // The callback list is copied before iterating, so a callback that adds or removes
        // callbacks does not disturb the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(holder);
        }
    }

    /**
     * Depth-first, pre-order search that returns the root itself when it matches, the first match
     * among the children in index order, or null when nothing matches.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Initializes the view as a host app does and returns the VdoPlayer it hands out. */
    public static VdoPlayer initialize(VdoPlayerView view, Events events) {
        // The surface is created only after initialize, so callbacks the view has registered with
        // its holder by then receive surfaceCreated.
        view.initialize(events);
        surfaceCreated(view);
        // Events.player is set only by onInitializationSuccess, so this waits for that callback.
        await("onInitializationSuccess", () -> events.player != null, 10_000);
        // The playback listener can only be attached once the player has been handed out.
        events.player.addPlaybackEventListener(events);
        return events.player;
    }

    /** Records what the SDK reports to the host app, one line an event. */
    public static class Events implements VdoPlayer.PlaybackEventListener, PlayerHost.InitializationListener {
        /**
         * Callbacks can arrive off the test thread while the test reads, hence a copy-on-write
         * list and volatile fields.
         */
        public final List<String> log = new CopyOnWriteArrayList<>();
        public volatile VdoPlayer player;
        public volatile PlayerOption option;
        public volatile ErrorDescription error;
        public volatile Track[] available;
        public volatile Track[] selected;
        /**
         * -1 means no onProgress has arrived yet.
         */
        public volatile long progress = -1;

        /**
         * Matches by prefix, so "meta:" finds "meta:" followed by any title.
         */
        public boolean has(String prefix) {
            for (String line : log) if (line.startsWith(prefix)) return true;
            return false;
        }

        @Override public void onInitializationSuccess(PlayerHost host, VdoPlayer p, boolean restored) { player = p; log.add("init"); }
        @Override public void onInitializationFailure(PlayerHost host, ErrorDescription e) { log.add("initFailure:" + e.errorCode); }
        @Override public void onDeInitializationSuccess() { log.add("deinit"); }
        @Override public void onLoading(VdoInitParams p) { log.add("loading"); }
        @Override public void onLoaded(VdoInitParams p) { log.add("loaded"); }
        @Override public void onMetaDataLoaded(PlayerOption o) { option = o; log.add("meta:" + o.getTitle()); }
        @Override public void onPlayerStateChanged(boolean playWhenReady, int state) { log.add("state:" + playWhenReady + ":" + state); }
        @Override public void onTimelineChanged(VdoTimeLine timeLine, int reason) { log.add("timeline"); }
        @Override public void onTracksChanged(Track[] a, Track[] s) { available = a; selected = s; log.add("tracks"); }
        /**
         * Progress only updates the field and adds no log line.
         */
        @Override public void onProgress(long ms) { progress = ms; }
        @Override public void onBufferUpdate(long ms) { }
        @Override public void onMediaEnded(VdoInitParams p) { log.add("ended"); }
        @Override public void onSeekTo(long position) { log.add("seek:" + position); }
        @Override public void onPlaybackSpeedChanged(float speed) { log.add("speed:" + speed); }
        @Override public void onLoadError(VdoInitParams p, ErrorDescription e) { error = e; log.add("loadError:" + e.errorCode); }
        @Override public void onError(VdoInitParams p, ErrorDescription e) { error = e; log.add("error:" + e.errorCode); }
    }
}
