/*
 * Exercises the cast integration against test versions of the Cast framework: the options provider
 * named in the manifest, CastConnectView and CustomExpandedControlsActivity. castAlpha starts a
 * session on a named device whose remote media is the catalogue's ALPHA item, and the views read
 * the title, device and duration from that session. tearDown resets the shared CastContext after
 * each test so one test's session never reaches the next.
 */
package com.ralronia.aegis.cast.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralronia.aegis.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CastContext.resetForTest();
    }

    /** A session on a named device playing ALPHA, its custom data as a sender app puts it. */
    private static RemoteMediaClient castAlpha() throws Exception {
        // The path is relative to the working directory, so the test must run from where
        // stubs/catalogue is found.
        String meta = new String(Files.readAllBytes(Paths.get("stubs/catalogue", Catalogue.ALPHA.videoId, "meta.json")),
                StandardCharsets.UTF_8);
        // Custom data carries the playback info and the raw meta JSON, as a sending app attaches
        // them.
        MediaInfo media = new MediaInfo.Builder(Catalogue.ALPHA.videoId).setStreamDuration(Catalogue.ALPHA.durationMs)
                .setCustomData(new JSONObject().put("playbackInfo", Catalogue.ALPHA.playbackInfo).put("meta", meta))
                .build();
        return CastContext.getSharedInstance().getSessionManager()
                .startSession(new CastDevice("Living Room TV"), media).getRemoteMediaClient();
    }

    private static MediaMetadata images(int count) {
        MediaMetadata metadata = new MediaMetadata();
        for (int i = 0; i < count; i++) metadata.addImage(new WebImage(Uri.parse("https://img.example/" + i)));
        return metadata;
    }

    @Test
    public void theManifestsOptionsProviderGivesTheCastOptions() throws Exception {
        // Finds the provider the way the Cast framework does, by the class name in the
        // application's manifest meta-data, and builds it through its public no-argument
        // constructor.
        String provider = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        CastOptions options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance())
                .getCastOptions(app);

        assertFalse(options.getReceiverApplicationId().isEmpty());
        assertTrue(options.getLaunchOptions().getAndroidReceiverCompatible());
        CastMediaOptions media = options.getCastMediaOptions();
        assertEquals(CustomExpandedControlsActivity.class.getName(), media.getExpandedControllerActivityClassName());
        assertEquals(CustomExpandedControlsActivity.class.getName(),
                media.getNotificationOptions().getTargetActivityClassName());

        // The picker chooses by hint type. Type 0 takes the first image and type 1 takes the
        // second; type 1 falls back to the first when only one exists, and the result is null when
        // there are no images.
        ImagePicker picker = media.getImagePicker();
        MediaMetadata two = images(2);
        assertSame(two.getImages().get(0), picker.onPickImage(two, new ImageHints(0, 320, 180)));
        assertSame(two.getImages().get(1), picker.onPickImage(two, new ImageHints(1, 1280, 720)));
        MediaMetadata one = images(1);
        assertSame(one.getImages().get(0), picker.onPickImage(one, new ImageHints(1, 1280, 720)));
        assertNull(picker.onPickImage(images(0), new ImageHints(0, 320, 180)));
    }

    @Test
    public void theConnectViewShowsTheRemoteMediaAndDrivesTheSession() throws Exception {
        castAlpha();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CastConnectView view = new CastConnectView(activity);
        activity.setContentView(view);
        view.setCastContext(CastContext.getSharedInstance());
        AtomicInteger playOnCast = new AtomicInteger();
        view.setCastVideoPlayerListener(playOnCast::incrementAndGet);
        View button = view.findViewById(R.id.playOnCast);
        TextView device = view.findViewById(R.id.deviceInfo);

        // The local media is BETA while the session plays ALPHA, so the title comes from the
        // remote media and the play-on-cast button is offered.
        view.updateView(true, Catalogue.BETA.playbackInfo, null);
        assertEquals(Catalogue.ALPHA.title, ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Now playing on Living Room TV", device.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(1, playOnCast.get());

        // Matching playback info on both sides hides the button.
        view.updateView(true, Catalogue.ALPHA.playbackInfo, null);
        assertEquals("the local media is the cast one", View.GONE, button.getVisibility());

        // With remote media present, tapping the device line starts the expanded controls
        // activity.
        device.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomExpandedControlsActivity.class.getName(), opened.getComponent().getClassName());

        view.findViewById(R.id.btn_disconnect).performClick();
        assertNull(CastContext.getSharedInstance().getSessionManager().getCurrentCastSession());
        // performClick calls the click listener whatever the view's visibility, so the unchanged
        // count shows the click does nothing once the session has ended.
        button.performClick();
        assertEquals("no session: nothing to play on", 1, playOnCast.get());
    }

    @Test
    public void withoutRemoteMediaTheConnectViewFollowsTheHostsTitle() {
        // Starts a session with no media loaded, so there is nothing remote to show.
        CastContext.getSharedInstance().getSessionManager().startSession(new CastDevice("Kitchen"), null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CastConnectView view = new CastConnectView(activity);
        view.setCastContext(CastContext.getSharedInstance());
        MutableLiveData<String> title = new MutableLiveData<>();

        // Without remote media, the title follows the LiveData passed in. Idling the looper lets
        // pending main-thread work run before the text is read.
        view.updateView(true, Catalogue.ALPHA.playbackInfo, title);
        title.setValue("Local title");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Local title", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.playOnCast).getVisibility());
        assertEquals("Now playing on Kitchen", ((TextView) view.findViewById(R.id.deviceInfo)).getText().toString());

        view.findViewById(R.id.deviceInfo).performClick();
        assertNull("no remote media to control", shadowOf(activity).getNextStartedActivity());

        MutableLiveData<String> next = new MutableLiveData<>();
        // Passing a new LiveData drops the observer on the previous one, so a late value on the
        // old title cannot overwrite the new one.
        view.updateView(true, Catalogue.ALPHA.playbackInfo, next);
        assertFalse("the previous title no longer observed", title.hasObservers());
        next.setValue("Next title");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Next title", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void theExpandedControlsShowTheSessionAndTogglePlayback() throws Exception {
        RemoteMediaClient client = castAlpha();
        Activity controls = Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup().get();
        assertEquals(Catalogue.ALPHA.title, ((TextView) controls.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Living Room TV", ((TextView) controls.findViewById(R.id.tvDeviceName)).getText().toString());
        // ALPHA's stream duration is shown formatted as minutes and seconds.
        assertEquals("00:12", ((TextView) controls.findViewById(R.id.tvTotalTime)).getText().toString());

        View playPause = controls.findViewById(R.id.iv_play_pause);
        // Compares against the starting state rather than assuming the client begins playing or
        // paused.
        boolean playing = client.isPlaying();
        playPause.performClick();
        assertEquals(!playing, client.isPlaying());
        playPause.performClick();
        assertEquals(playing, client.isPlaying());

        CastContext.getSharedInstance().getSessionManager().endCurrentSession(true);
        // The activity closes only after main-looper time passes, so two seconds are idled before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue("the ended session closes the controls", controls.isFinishing());
    }

    @Test
    public void theExpandedControlsFinishWithoutASession() {
        // With no current session, the activity finishes during setup itself.
        assertTrue(Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup().get().isFinishing());
    }
}
