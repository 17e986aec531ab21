/*
 * Manages audio focus for movie playback. The constructor builds one focus request for full gain,
 * with delayed gain allowed and the given change listener attached. requestAudioFocus and
 * abandonAudioFocus both pass that same request to the system audio manager.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class AudioFocusManager {

    private final WeakReference<AudioManager> audioManager;
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;
    private AudioFocusRequest audioFocusRequest;

    public AudioFocusManager(AppCompatActivity activity,
                             AudioManager.OnAudioFocusChangeListener listener) {
        audioManager = new WeakReference<>((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        audioFocusChangeListener = listener;
        init();
    }

    private void init() {
        AudioAttributes audioAttributes = new AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
        // The request is kept in a field because the same object must be passed to abandon for the
        // system to match it.
        audioFocusRequest = new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(audioAttributes)
                .setAcceptsDelayedFocusGain(true)
                .setOnAudioFocusChangeListener(audioFocusChangeListener).build();
    }

    public boolean requestAudioFocus() {
        // Returns true only for an immediate grant. With delayed gain accepted, the system may
        // answer AUDIOFOCUS_REQUEST_DELAYED, which yields false here; the gain later reaches the
        // listener.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.get().requestAudioFocus(audioFocusRequest);
    }

    public void abandonAudioFocus() {
        audioManager.get().abandonAudioFocusRequest(audioFocusRequest);
    }
}
