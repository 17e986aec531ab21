/*
 * Wraps one AudioFocusRequest asking for full gain focus for movie playback, built once at
 * construction around the given change listener. requestFocus and abandonFocus both reuse that
 * same request object. The AudioManager is held only weakly, so once it has been collected both
 * calls do nothing and requestFocus returns false.
 */
package com.ralronia.aegis.core.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

/**
 * Helper to request Audio focus using {@link AudioManager#requestAudioFocus(AudioFocusRequest)}
 * <br>
 * This requires minimum API 26 i.e. Oreo
 */
public class AudioFocusHelper {
    private final WeakReference audioManagerRef;
    private AudioFocusRequest focusRequest;
    private final AudioManager.OnAudioFocusChangeListener focusChangeListener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManagerRef = new WeakReference<>(audioManager);
        this.focusChangeListener = focusChangeListener;

        buildFocusRequest();
    }

    public void abandonFocus() {
        if (audioManagerRef != null && audioManagerRef.get() != null) {
            ((AudioManager) audioManagerRef.get()).abandonAudioFocusRequest(focusRequest);
        }
    }

    /**
     * Returns true only for an immediate grant; because delayed gain is accepted, a delayed answer
     * also returns false, and the arrival of focus is reported later through the listener.
     */
    public boolean requestFocus() {
        if (audioManagerRef != null && audioManagerRef.get() != null) {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == ((AudioManager) audioManagerRef.get()).requestAudioFocus(focusRequest);
        }
        return false;
    }

    /**
     * Runs after the listener field has been assigned in the constructor, because the request
     * captures the listener at build time.
     */
    private void buildFocusRequest() {
        AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
    }
}
