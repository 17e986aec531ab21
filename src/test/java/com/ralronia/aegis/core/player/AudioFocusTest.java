package com.ralronia.aegis.core.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.testing.Host;
import com.ralronia.aegis.ui.view.internal.AudioFocusManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {

    private static ShadowAudioManager audio(Context context) {
        return shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void thePlayerHoldsFocusWhilePlayingAndPausesOnLoss() {
        Host.server();
        Host.Events events = new Host.Events();
        VdoPlayerView view = Host.playerView();
        VdoPlayer player = Host.initialize(view, events);
        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        ShadowAudioManager audio = audio(view.getContext());

        player.setPlayWhenReady(true);
        // Focus is requested only once playback is running.
        Host.play(1000);
        ShadowAudioManager.AudioFocusRequest held = audio.getLastAudioFocusRequest();
        assertNotNull(held);

        // A transient loss pauses the player by clearing play-when-ready.
        held.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.play(500);
        assertFalse(player.getPlayWhenReady());

        player.setPlayWhenReady(true);
        // 12 s of playback runs ALPHA to its end, and ending abandons focus.
        Host.play(12_000);
        assertEquals(VdoPlayer.STATE_ENDED, player.getPlaybackState());
        // The request abandoned must be the very object that was granted, not an equal new one.
        assertSame(held.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void theManagerRequestsAndAbandonsFocusAndBothReportARefusal() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AudioFocusManager manager = new AudioFocusManager(activity, change -> { });
        assertTrue(manager.requestAudioFocus());
        AudioFocusRequest request = audio(activity).getLastAudioFocusRequest().audioFocusRequest;
        manager.abandonAudioFocus();
        assertSame(request, audio(activity).getLastAbandonedAudioFocusRequest());

        // Once the audio manager refuses focus, both wrappers return false.
        audio(activity).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(manager.requestAudioFocus());
        assertFalse(new AudioFocusHelper(activity, change -> { }).requestFocus());
    }
}
