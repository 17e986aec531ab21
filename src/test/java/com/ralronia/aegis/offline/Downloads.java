/*
 * Test helper that runs the offline download flow end to end. It fetches download options for a
 * catalogue video through OptionsDownloader, picks track indices and enqueues a request on
 * VdoDownloadManager. It then builds each service the enqueue asked Robolectric to start and polls
 * the media3 download index until the download reaches a terminal state. An instance doubles as
 * the options callback, recording options or error in volatile fields that the waiting thread
 * reads.
 */
package com.ralronia.aegis.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.testing.Host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.Catalogue;

/** Test glue: a host app fetching options and downloading through VdoDownloadService. */
public final class Downloads implements OptionsDownloader.Callback {

    /**
     * Written from the callback and read by the wait lambda in options(); volatile makes the write
     * visible to that loop.
     */
    public volatile DownloadOptions options;
    public volatile ErrorDescription error;

    @Override public void onOptionsReceived(DownloadOptions o) { options = o; }
    @Override public void onOptionsNotReceived(ErrorDescription e) { error = e; }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Downloads options(Catalogue.Video video, String otp) {
        Downloads got = new Downloads();
        new OptionsDownloader(app()).downloadOptionsWithOtp(video.videoId, otp, video.playbackInfo, got);
        // Waits up to 30 seconds for either callback; if an error arrived instead, the returned
        // holder carries it with options still null.
        Host.await("options of " + video, () -> got.options != null || got.error != null, 30_000);
        return got;
    }

    /** Indices of the video track of this height and of every audio and caption track. */
    public static int[] pick(DownloadOptions options, int height) {
        List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < options.availableTracks.length; i++) {
            Track t = options.availableTracks[i];
            // A video track is kept only at the exact height; any other typed track is kept and
            // TYPE_UNKNOWN is dropped. E.g. [video 240, video 480, audio, caption] with height 480
            // gives [1, 2, 3].
            if (t.type == Track.TYPE_VIDEO ? t.height == height : t.type != Track.TYPE_UNKNOWN) picked.add(i);
        }
        return picked.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Enqueues the video at this height, runs the service the manager starts, awaits the end state. */
    public static Download download(Catalogue.Video video, int height) {
        return download(options(video, video.otp).options, height);
    }

    public static Download download(DownloadOptions options, int height) {
        // get() later looks the download up by this media id.
        String id = options.mediaInfo.mediaId;
        VdoDownloadManager.getInstance(app()).enqueue(new DownloadRequest.Builder(
                new DownloadSelections(options, pick(options, height))).setNotificationTitle("Saved " + options.mediaInfo.title).build());
        Intent intent;
        // Robolectric does not run started services by itself, so each pending start intent is
        // drained and its service is built, created and given one start command. The loop also
        // picks up services started meanwhile.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildService(VdoDownloadService.class, intent).create().startCommand(0, 1);
        }
        // Polls for up to 30 seconds until the download exists and is completed or failed.
        Host.await("download of " + id, () -> {
            Download d = get(id);
            return d != null && d.isTerminalState();
        }, 30_000);
        // Read again so the caller gets the end state, which may be failed as well as completed.
        return get(id);
    }

    public static Download get(String id) {
        try {
            return DownloadComponents.getDownloadManager(app()).getDownload(id);
        } catch (IOException e) {
            // An index read failure fails the test instead of making callers handle IOException.
            throw new AssertionError(e);
        }
    }

    public static List<DownloadStatus> query() {
        // The query answers through a callback; the list lets the test thread wait for it, and
        // only the first answer is returned.
        List<List<DownloadStatus>> got = new ArrayList<>();
        VdoDownloadManager.getInstance(app()).query(new VdoDownloadManager.Query(), got::add);
        Host.await("query", () -> !got.isEmpty(), 5_000);
        return got.get(0);
    }
}
