/*
 * Plays one catalogue item in a full-screen player view while downloading the first track of
 * another, and closes itself once both jobs are done. Player events and download-option results
 * come back through the three listener interfaces it implements. Download progress is polled on
 * the main thread every 500 ms. Each outcome is printed to standard output with an "[example]"
 * prefix.
 */
package com.ralronia.aegis.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerView;
import com.ralronia.aegis.player.VdoTimeLine;

import stubserver.Catalogue;

/** A host app: plays Catalogue.ALPHA in a VdoPlayerView and downloads one track of Catalogue.BETA. */
public class ExampleActivity extends Activity
        implements PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener, OptionsDownloader.Callback {

    /**
     * Bound to the main looper, so the polling in checkDownload and its callbacks run on the UI
     * thread; onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VdoPlayerView playerView;
    /**
     * Starts at -1 so the very first progress report, second 0, is logged.
     */
    private long lastSecondLogged = -1;
    /**
     * Set by onMediaEnded; together with downloaded, decides when finishWhenDone closes the
     * activity.
     */
    private boolean ended;
    private boolean downloaded;

    private static void log(String line) {
        System.out.println("[example] " + line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = new VdoPlayerView(this);
        setContentView(playerView);
        // The player arrives later through onInitializationSuccess, and only there is the media
        // loaded.
        playerView.initialize(this);
        // Fetching download options runs alongside player start-up; the result comes back through
        // onOptionsReceived or onOptionsNotReceived.
        new OptionsDownloader(this).downloadOptionsWithOtp(
                Catalogue.BETA.videoId, Catalogue.BETA.otp, Catalogue.BETA.playbackInfo, this);
    }

    @Override
    public void onInitializationSuccess(PlayerHost host, VdoPlayer player, boolean wasRestored) {
        log("player initialized");
        // The listener is added before load so that the loading and loaded events of this load are
        // not missed.
        player.addPlaybackEventListener(this);
        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
    }

    @Override
    public void onInitializationFailure(PlayerHost host, ErrorDescription error) {
        log("initialization failed: " + error.errorCode + " " + error.errorMsg);
    }

    @Override public void onDeInitializationSuccess() { }

    @Override public void onLoading(VdoInitParams params) { log("loading"); }

    @Override public void onLoaded(VdoInitParams params) { log("loaded"); }

    @Override
    public void onMetaDataLoaded(PlayerOption option) {
        log("meta: title \"" + option.getTitle() + "\"");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // The state number indexes this array directly, with 1 to 4 named and 0 shown as "?".
        String[] names = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};
        log("state " + names[state] + (playWhenReady ? " (playing)" : ""));
    }

    @Override
    public void onProgress(long ms) {
        // Logs at most once per whole second: 1500 ms logs and stores 1, 1900 ms is skipped, 2000
        // ms logs. After a backward seek nothing is logged until playback passes the highest
        // second already logged.
        if (ms / 1000 > lastSecondLogged) {
            lastSecondLogged = ms / 1000;
            log("progress " + ms + " ms");
        }
    }

    @Override
    public void onMediaEnded(VdoInitParams params) {
        log("ended");
        // Downloading may still be running, so finishing waits for both flags.
        ended = true;
        finishWhenDone();
    }

    @Override public void onTimelineChanged(VdoTimeLine timeLine, int reason) { }
    @Override public void onTracksChanged(Track[] available, Track[] selected) { }
    @Override public void onBufferUpdate(long ms) { }
    @Override public void onSeekTo(long position) { }
    @Override public void onPlaybackSpeedChanged(float speed) { }

    @Override
    public void onLoadError(VdoInitParams params, ErrorDescription error) {
        log("load error " + error.errorCode + " " + error.errorMsg);
    }

    @Override
    public void onError(VdoInitParams params, ErrorDescription error) {
        log("error " + error.errorCode + " " + error.errorMsg);
    }

    @Override
    public void onOptionsReceived(DownloadOptions options) {
        StringBuilder tracks = new StringBuilder();
        for (Track track : options.availableTracks) {
            // A video track is shown by its height, for example " video 720p"; any other track is
            // shown by its language, and any type that is not video or audio is labelled captions.
            tracks.append(track.type == Track.TYPE_VIDEO ? " video " + track.height + "p"
                    : (track.type == Track.TYPE_AUDIO ? " audio " : " captions ") + track.language);
        }
        log("download options of \"" + options.mediaInfo.title + "\":" + tracks);
        // Selects only index 0 of availableTracks, so exactly one track is downloaded.
        VdoDownloadManager.getInstance(this).enqueue(
                new DownloadRequest.Builder(new DownloadSelections(options, new int[]{0})).build());
        log("enqueued the first track");
        // Polling starts after the request is enqueued and repeats every 500 ms until a finished
        // status appears.
        handler.postDelayed(this::checkDownload, 500);
    }

    @Override
    public void onOptionsNotReceived(ErrorDescription error) {
        log("download options not received: " + error.errorCode + " " + error.errorMsg);
    }

    private void checkDownload() {
        // An empty Query lists every download the manager knows, not only the one this activity
        // enqueued.
        VdoDownloadManager.getInstance(this).query(new VdoDownloadManager.Query(), statuses -> {
            for (DownloadStatus s : statuses) {
                // The first status of 5 or 6 counts as done; it is logged, the flag is set and no
                // further poll is scheduled.
                if (s.status == 5 || s.status == 6) {
                    log("download " + s.mediaInfo.mediaId + " \"" + s.displayTitle + "\": status " + s.status
                            + ", " + s.bytesDownloaded + " bytes, " + s.downloadPercent + "%, in " + s.localStorageFolder);
                    downloaded = true;
                    finishWhenDone();
                    return;
                }
            }
            // Nothing is rescheduled once the activity is destroyed, because a query answer can
            // still arrive after onDestroy has cleared the handler.
            if (!isDestroyed()) handler.postDelayed(this::checkDownload, 500);
        });
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending poll posted to this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void finishWhenDone() {
        // Both events can arrive in either order; only the second one finishes the activity.
        if (ended && downloaded) finish();
    }
}
