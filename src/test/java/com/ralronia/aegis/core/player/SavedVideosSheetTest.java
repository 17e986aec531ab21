/*
 * Drives the saved-videos sheet under Robolectric. Two real downloads are made against the stub
 * server, their last-played times are backdated in the auto-resume table, and the sheet's counters
 * and size labels are read from its views. The delete buttons are then pressed. The download
 * passed as currently playing survives delete-all and is removed later, once it is marked
 * deletable. The helpers share the sheet field, so text may only be called after show has created
 * the view.
 */
package com.ralronia.aegis.core.player;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import androidx.media3.exoplayer.offline.DefaultDownloadIndex;
import androidx.media3.exoplayer.offline.Download;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.database.DbAdapter;
import com.ralronia.aegis.core.download.DownloadComponents;
import com.ralronia.aegis.core.storage.OfflineDbHelper;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.Downloads;
import com.ralronia.aegis.testing.Host;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class SavedVideosSheetTest {

    private SavedVideosSheet sheet;

    /** The host app's user last played the media this many days ago (auto-resume's row). */
    private static void lastPlayed(String mediaId, int daysAgo) {
        // The auto-resume row must exist before the update below can change it. Its timestamp is
        // then set to now minus daysAgo, formatted in the US locale so the digits stay ASCII;
        // daysAgo 40 gives a time 3,456,000,000 ms earlier.
        DbAdapter.getInstance(Downloads.app()).saveAutoResume(mediaId, "0");
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
        // try-with-resources closes the helper and its database after the single update.
        try (OfflineDbHelper helper = new OfflineDbHelper(Downloads.app())) {
            helper.getWritableDatabase()
                    .execSQL("update auto_resume set last_played_at = ? where mediaId = ?", new Object[]{when, mediaId});
        }
    }

    private String text(int id) {
        return ((TextView) sheet.getView().findViewById(id)).getText().toString();
    }

    private static String kb(long bytes) {
        // Rounds to whole kilobytes and then casts to double, so a whole number prints with .0:
        // 614,400 bytes gives 600.0 KB, and 1,500 bytes gives 1.0 KB.
        return (double) Math.round(bytes / 1024.0) + " KB";
    }

    private static boolean downloaded(String mediaId) {
        // True when any stored download status has this media id.
        return Downloads.query().stream().anyMatch(s -> s.mediaInfo.mediaId.equals(mediaId));
    }

    @Test
    public void showsUnusedDownloadsAndDeletesThemKeepingThePlayingOneForTheWorker() throws Exception {
        Host.server();
        long alpha = Downloads.download(Catalogue.ALPHA, 480).getBytesDownloaded();
        long beta = Downloads.download(Catalogue.BETA, 240).getBytesDownloaded();
        // The index entry is rewritten with 614,400 bytes downloaded and 100 percent, giving the
        // two downloads distinct sizes the assertions can tell apart; the other Download fields
        // are copied unchanged.
        alpha = 600 * 1024; // ALPHA's download is one of 600 KB
        Download a = Downloads.get(Catalogue.ALPHA.videoId);
        ((DefaultDownloadIndex) DownloadComponents.getDownloadManager(Downloads.app()).getDownloadIndex()).putDownload(new Download(
                a.request, a.state, a.startTimeMs, a.updateTimeMs, a.contentLength, a.stopReason, a.failureReason, alpha, 100f));
        // ALPHA is backdated past a month, BETA only past a week.
        lastPlayed(Catalogue.ALPHA.videoId, 40);
        lastPlayed(Catalogue.BETA.videoId, 10);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        sheet = new SavedVideosSheet();
        Bundle args = new Bundle();
        // BETA is passed as the media now playing, which keeps it from immediate deletion below.
        args.putString("current_playing_media_id", Catalogue.BETA.videoId);
        sheet.setArguments(args);
        sheet.show(activity.getFragmentManager(), "saved");
        // The stats fill in asynchronously, so the view is polled until the saved-file count reads
        // 2.
        Host.await("sheet stats", () -> sheet.getView() != null && text(R.id.tv_saved_files_count).equals("2"), 5_000);
        assertEquals("2 videos", text(R.id.tv_files_count));
        // Both downloads count as unplayed for over seven days (40 and 10 days), but only ALPHA
        // counts for over a month; the sizes follow the same split.
        assertEquals("2 videos", text(R.id.tv_last_seven_days_count));
        assertEquals("1 video", text(R.id.tv_last_month_count));
        assertEquals(kb(alpha + beta), text(R.id.tv_total_size));
        assertEquals(kb(alpha + beta), text(R.id.tv_video_size_7));
        assertEquals(kb(alpha), text(R.id.tv_video_size_one_month));

        // Deleting the month bucket removes ALPHA, and the counters drop to one video and an empty
        // month bucket.
        sheet.getView().findViewById(R.id.ic_delete_last_one_month).performClick();
        Host.play(500);
        assertFalse(downloaded(Catalogue.ALPHA.videoId));
        assertEquals("1 video", text(R.id.tv_files_count));
        assertEquals("0 videos", text(R.id.tv_last_month_count));

        sheet.getView().findViewById(R.id.ic_delete_all).performClick();
        // Delete-all zeroes the counter at once, but BETA, as the playing media, stays downloaded.
        assertEquals("0 videos", text(R.id.tv_files_count));
        assertTrue(downloaded(Catalogue.BETA.videoId));
        DbAdapter db = DbAdapter.getInstance(Downloads.app());
        // With BETA marked not deletable, 31 minutes of main-looper time pass without its removal.
        db.setCanDelete(Catalogue.BETA.videoId, false);
        ShadowLooper.idleMainLooper(31, TimeUnit.MINUTES);
        assertTrue("not deletable yet: the worker retries", downloaded(Catalogue.BETA.videoId));
        // Once BETA is deletable again, a further 30 minutes let the retried removal go through,
        // and no deletion entries remain.
        db.setCanDelete(Catalogue.BETA.videoId, true);
        ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
        Host.await("delayed removal", () -> !downloaded(Catalogue.BETA.videoId), 5_000);
        assertTrue(db.getDeletionEntryMediaIds().isEmpty());
    }
}
