/*
 * Shows and drives playback of the media on the current cast session. onCreate reads the connected
 * session once, for the device name, the title and the client that status callbacks are registered
 * on. The click and seek handlers, and each refresh, look the session up again. While the activity
 * is resumed, updatePlayback runs on each client status update and once a second from a
 * main-thread handler; onPause stops both. Any refresh that finds no connected session finishes
 * the activity.
 */
package com.ralronia.aegis.cast.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.ralronia.aegis.core.config.ConfigLoader;
import com.ralronia.aegis.core.localization.Logger;
import com.ralronia.aegis.core.view.ExpandedControllerBinding;

import org.json.JSONObject;

/**
 * Expanded controls of the current cast session: title of the remote media and name of the device,
 * play/pause of the remote media client, its seek bar, position and duration. Finishes when there is
 * no connected cast session.
 */
public class CustomExpandedControlsActivity extends Activity {
    private static final String TAG = "CustomExpandedControls";
    private static final long PROGRESS_UPDATE_INTERVAL_MS = 1000;

    /**
     * Bound to the main looper, so progressUpdater touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExpandedControllerBinding binding;
    private RemoteMediaClient remoteMediaClient;
    /**
     * progressUpdater reposts itself only while this is true. onPause clears it before removing
     * callbacks, so a run already under way does not schedule another.
     */
    private boolean resumed;

    private final RemoteMediaClient.Callback statusCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            updatePlayback();
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updatePlayback();
            if (resumed) {
                handler.postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ExpandedControllerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        CastSession castSession = getConnectedSession();
        if (castSession == null) {
            finish();
            return;
        }
        CastDevice castDevice = castSession.getCastDevice();
        binding.deviceNameText.setText(castDevice != null ? castDevice.getFriendlyName() : "");
        remoteMediaClient = castSession.getRemoteMediaClient();
        // The title is read once here; status updates refresh only the play state, seek bar and
        // times.
        binding.titleText.setText(titleOf(remoteMediaClient != null ? remoteMediaClient.getMediaInfo() : null));

        binding.playPauseButton.setOnClickListener(v -> {
            // The client comes from the session current at click time rather than from the stored
            // field, so a click after a disconnect does nothing.
            RemoteMediaClient client = getRemoteMediaClient();
            if (client != null) {
                client.togglePlayback();
            }
        });
        // progressMs is the seek bar position in milliseconds and is passed to seek unchanged.
        binding.seekBar.setOnSeekListener(progressMs -> {
            RemoteMediaClient client = getRemoteMediaClient();
            if (client != null) {
                client.seek(progressMs);
            }
        });

        // the remote media client offers no tracks, chapters, volume or speed control here
        View[] unsupported = {binding.backwardButton, binding.forwardButton, binding.captionsButton,
                binding.captionSearchButton, binding.chaptersButton, binding.muteButton, binding.speedText};
        for (View view : unsupported) {
            view.setVisibility(View.GONE);
        }
        // The first refresh, so the controls show the remote state before the first callback or
        // timer tick.
        updatePlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // With no client there is no status callback, and only the one-second timer refreshes the
        // controls.
        if (remoteMediaClient != null) {
            remoteMediaClient.registerCallback(statusCallback);
        }
        // Runs at once, then every PROGRESS_UPDATE_INTERVAL_MS while resumed.
        handler.post(progressUpdater);
    }

    @Override
    protected void onPause() {
        resumed = false;
        handler.removeCallbacks(progressUpdater);
        if (remoteMediaClient != null) {
            remoteMediaClient.unregisterCallback(statusCallback);
        }
        super.onPause();
    }

    private CastSession getConnectedSession() {
        CastContext castContext = CastContext.getSharedInstance();
        if (castContext == null) {
            return null;
        }
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        // A session that exists but is not connected counts as none, which makes callers finish or
        // ignore input.
        return castSession != null && castSession.isConnected() ? castSession : null;
    }

    private RemoteMediaClient getRemoteMediaClient() {
        CastSession castSession = getConnectedSession();
        return castSession != null ? castSession.getRemoteMediaClient() : null;
    }

    private String titleOf(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return "";
        }
        // A "meta" string in the custom data takes precedence, and its title comes from
        // ConfigLoader. If parsing throws, the error is logged and the cast metadata title is used
        // instead; the result is empty when neither exists.
        JSONObject customData = mediaInfo.getCustomData();
        if (customData != null && customData.has("meta")) {
            try {
                return new ConfigLoader(customData.optString("meta")).getTitle();
            } catch (Exception e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
        }
        MediaMetadata metadata = mediaInfo.getMetadata();
        String title = metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null;
        return title != null ? title : "";
    }

    private void updatePlayback() {
        // After finish(), later callbacks and timer ticks return here, so finish is not requested
        // again and finishing views are not updated.
        if (binding == null || isFinishing()) {
            return;
        }
        if (getConnectedSession() == null) {
            // the session was ended (e.g. disconnected from the cast connect view)
            finish();
            return;
        }
        RemoteMediaClient client = getRemoteMediaClient();
        boolean playing = client != null && client.isPlaying();
        binding.playPauseButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Enabled only when a client exists and has media loaded; with no client the icon also
        // shows play.
        binding.playPauseButton.setEnabled(client != null && client.getMediaInfo() != null);

        // Without a client, the duration is UNKNOWN_DURATION, which is not positive. The seek bar
        // then gets max 0, is disabled, and the total shows "--:--".
        long durationMs = client != null ? client.getStreamDuration() : MediaInfo.UNKNOWN_DURATION;
        long positionMs = client != null ? client.getApproximateStreamPosition() : 0;
        binding.seekBar.setMaxProgress(durationMs > 0 ? (int) durationMs : 0);
        binding.seekBar.setProgress((int) positionMs);
        binding.seekBar.setEnabled(durationMs > 0);
        binding.seekTimeText.setText(formatTime(positionMs));
        binding.totalTimeText.setText(durationMs > 0 ? formatTime(durationMs) : "--:--");
    }

    /**
     * Example: 3,725,000 ms gives s = 3725 % 60 = 5, m = 62 % 60 = 2, h = 1, so "01:02:05". 65,000
     * ms gives h = 0 and "01:05".
     */
    private static String formatTime(long timeMs) {
        long s = (timeMs / 1000) % 60;
        long m = (timeMs / (60 * 1000)) % 60;
        long h = timeMs / (60 * 60 * 1000);
        if (h > 0) {
            return String.format("%02d:%02d:%02d", h, m, s);
        } else {
            return String.format("%02d:%02d", m, s);
        }
    }
}
