/*
 * Exercises offline downloads against the stub server. It fetches download options with an OTP or
 * a token, downloads a chosen quality, and checks the stored status, files, notifications and
 * download analytics session. It also covers refused and cancelled option requests, a download
 * whose files are missing, and removal, which must clear files, database rows and the stored
 * session. notifications flattens every posted notification into title|text; pairs so an assertion
 * can look for one by substring.
 */
package com.ralronia.aegis.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.testing.Host;

import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.player.VdoPlayerSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Catalogue;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void downloadsASelectionOfTheOptionsAndReportsIt() throws Exception {
        // With the metadata request dropped, fetching options fails with error 5129; the normal
        // answer is restored before continuing.
        StubServer.answerWith(StubServer.META, StubServer.DROP);
        assertEquals(5129, Downloads.options(Catalogue.BETA, Catalogue.BETA.otp).error.errorCode);
        StubServer.answerNormally(StubServer.META);

        DownloadOptions options = Downloads.options(Catalogue.BETA, Catalogue.BETA.otp).options;
        assertEquals(Catalogue.BETA.title, options.mediaInfo.title);
        // The options for BETA list four tracks.
        assertEquals(4, options.availableTracks.length);

        // Downloading at 480 completes, and the single status entry reports code 5 with 100
        // percent.
        Download download = Downloads.download(Catalogue.BETA, 480);
        assertEquals(Download.STATE_COMPLETED, download.state);
        DownloadStatus status = Downloads.query().get(0);
        assertEquals(5, status.status);
        assertEquals(100, status.downloadPercent);
        long served = 0;
        // The expected size is the sum of the served files for the 480p rendition, the English
        // audio, the captions and the poster, read from the stub root named by a system property.
        // Both the downloaded and total byte counts must equal this sum.
        File source = new File(System.getProperty("stub.root"), Catalogue.BETA.videoId);
        for (String name : new String[]{"master.m3u8", "480p.m3u8", "480p_0.ts", "480p_1.ts", "audio_en.m3u8",
                "audio_en_0.aac", "audio_en_1.aac", "captions_en.vtt", "poster.png"}) {
            served += new File(source, name).length();
        }
        assertEquals(served, status.bytesDownloaded);
        assertEquals(served, status.totalSizeBytes);
        assertEquals("Saved " + Catalogue.BETA.title, status.displayTitle);
        assertTrue(new File(status.poster).isFile());
        // The English captions are stored under the download folder as captions/3_en.vtt.
        assertTrue(new File(status.localStorageFolder, "captions/3_en.vtt").isFile());
        assertTrue(notifications(), notifications().contains("Download completed|Saved " + Catalogue.BETA.title));
        // a failed download's notification leaves the completed one's as it was
        assertEquals(Download.STATE_FAILED, Downloads.download(Catalogue.BROKEN, 240).state);
        Host.play(100);
        assertTrue(notifications(), notifications().contains("Download completed|Saved " + Catalogue.BETA.title));
        assertTrue(notifications(), notifications().contains("Download failed|Saved " + Catalogue.BROKEN.title));

        // The download session opens after a short wait and has type download. The metaFailed
        // entries from the dropped metadata request above are later patched into it.
        Host.play(1000);
        Host.await("download session", () -> !StubServer.sessionIds().isEmpty(), 10_000);
        assertEquals("download", StubServer.sessionType(StubServer.sessionIds().get(0)));
        Host.play(6000);
        Host.await("the failed meta attempts in the download's session", () -> StubServer.requests(StubServer.SESSION_UPDATE)
                .stream().anyMatch(r -> r.body.contains("\"metaFailed\"")), 10_000);
    }

    @Test
    public void refusedOrCancelledOptionRequestsGiveNoOptions() {
        // A wrong OTP gives no options and error 5127.
        Downloads wrong = Downloads.options(Catalogue.BETA, "wrong-otp");
        assertNull(wrong.options);
        assertEquals(5127, wrong.error.errorCode);

        Downloads cancelled = new Downloads();
        OptionsDownloader downloader = new OptionsDownloader(Downloads.app());
        // The listener is handed straight to the downloader so that cancel can be tried before any
        // answer arrives.
        downloader.downloadOptionsWithOtp(Catalogue.ALPHA.videoId, Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo, cancelled);
        Host.play(100);
        // Waiting until two metadata requests are recorded ensures the downloader has started.
        // After cancel, neither options nor an error may reach the listener.
        StubServer.awaitRequests(StubServer.META, 2, 5_000);
        downloader.cancel();
        Host.play(3000);
        assertNull(cancelled.options);
        assertNull(cancelled.error);
    }

    @Test
    public void aDownloadWhoseFilesTheServerLacksFails() {
        Download download = Downloads.download(Catalogue.BROKEN, 240);
        assertEquals(Download.STATE_FAILED, download.state);
        // A failed download's status reports code 6, and a Download failed notification is posted.
        assertEquals(6, Downloads.query().get(0).status);
        assertTrue(notifications(), notifications().contains("Download failed|Saved " + Catalogue.BROKEN.title));
    }

    @Test
    public void removesDownloadsWithTheirFilesAndRecords() throws Exception {
        File location = new File(Downloads.app().getFilesDir(), "chosen");
        // The download location is set through player settings before the download, so the folder
        // should be chosen/<videoId>.
        new VdoPlayerSetting.Builder().setDownloadLocation(location.getPath()).build().applySettings(Downloads.app());
        Downloads token = new Downloads();
        // Options are requested by token with the extra fr argument; the answer arrives
        // asynchronously, so the listener is polled.
        new OptionsDownloader(Downloads.app()).downloadOptionsWithToken(Catalogue.ALPHA.videoId, Catalogue.ALPHA.token,
                Catalogue.ALPHA.playbackInfo, "fr", token);
        Host.await("token options", () -> token.options != null || token.error != null, 30_000);
        Downloads.download(token.options, 240);
        Host.play(1000);
        DbAdapter db = DbAdapter.getInstance(Downloads.app());
        Host.await("stored session", () -> db.getSessionId(Catalogue.ALPHA.videoId) != null, 10_000);
        JSONObject embed = new JSONObject(StubServer.requests(StubServer.SESSION).get(0).body).getJSONObject("embedInfo");
        // The session's embed info records token authentication and the token used.
        assertEquals("token", embed.getString("authType"));
        assertEquals(Catalogue.ALPHA.token, embed.getString("token"));
        // A deletion entry hides the download from getSavedMediaItems, whose first answer is
        // therefore empty.
        db.saveDeletionEntry(Catalogue.ALPHA.videoId, false);
        VdoDownloadManager manager = VdoDownloadManager.getInstance(Downloads.app());
        List<List<DownloadStatus>> saved = new ArrayList<>();
        manager.getSavedMediaItems(new VdoDownloadManager.Query(), saved::add);
        Host.await("saved items", () -> !saved.isEmpty(), 5_000);
        assertTrue(saved.get(0).isEmpty());
        DownloadStatus status = Downloads.query().get(0);
        // The crash-log count is taken first, so exactly one more entry is expected after
        // isExpired.
        int crashes = db.getCrashLogs().size();
        assertFalse(status.isExpired(Downloads.app()));
        Host.await("the failed L1 and L3 license queries logged", () -> db.getCrashLogs().size() == crashes + 1, 5_000);
        assertEquals(new File(location, Catalogue.ALPHA.videoId).getPath(), status.localStorageFolder);

        // Removing an unknown id changes nothing and leaves the one download.
        manager.remove("not-a-download");
        assertEquals(1, Downloads.query().size());
        // Removing the real download deletes its folder, session id and deletion entry, makes it
        // report expired, and sends a downloadRemoved patch.
        manager.remove(Catalogue.ALPHA.videoId);
        Host.play(1000);
        assertTrue(Downloads.query().isEmpty());
        assertFalse(new File(status.localStorageFolder).exists());
        assertNull(db.getSessionId(Catalogue.ALPHA.videoId));
        assertTrue(db.getDeletionEntryMediaIds().isEmpty());
        assertTrue(status.isExpired(Downloads.app()));
        Host.await("downloadRemoved patch", () -> StubServer.requests(StubServer.SESSION_UPDATE).stream()
                .anyMatch(r -> r.body.contains("\"downloadRemoved\"")), 10_000);
    }

    private static String notifications() {
        NotificationManager nm = (NotificationManager) Downloads.app().getSystemService(Context.NOTIFICATION_SERVICE);
        StringBuilder titles = new StringBuilder();
        // Each notification adds its title and big text separated by | and ended by ;, so a
        // title|text pair can be matched as a substring.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append('|')
                    .append(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).append(';');
        }
        return titles.toString();
    }
}
