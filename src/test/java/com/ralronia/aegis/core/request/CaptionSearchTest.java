/*
 * Tests caption search in two ways. The first goes through the player, which searches its selected
 * caption track; the second calls CaptionSearcher directly on a Caption built from a file path or
 * URL. Each search reports to an Answer, which records the cues or the error and whether the
 * callback ran on the main thread; answers are awaited by polling. The stub server is started
 * before each test; it serves the catalogue's media and records session patches, which the first
 * test checks for the search query.
 */
package com.ralronia.aegis.core.request;

import static org.junit.Assert.*;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleSearchListener;
import com.ralronia.aegis.testing.Host;
import com.ralronia.aegis.ui.view.internal.SubtitleSearchAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Catalogue;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CaptionSearchTest {

    static final class Answer implements SubtitleSearchListener {
        /**
         * These fields are written by the callback and read by the polling loop; volatile makes
         * the writes visible if they happen on another thread.
         */
        volatile List<SubtitleCue> cues;
        volatile Error error;
        volatile boolean onMain;

        /**
         * onMain is set before the result, so once await sees a result, the thread flag already
         * reflects that callback.
         */
        @Override public void onResult(List<SubtitleCue> results) { onMain = Looper.myLooper() == Looper.getMainLooper(); cues = results; }
        @Override public void onError(Error e) { onMain = Looper.myLooper() == Looper.getMainLooper(); error = e; }

        /**
         * Waits up to 10 seconds for either outcome, then fails if the callback did not run on the
         * main looper. It returns itself so a call can chain to cues or error.
         */
        Answer await() {
            Host.await("search answer", () -> cues != null || error != null, 10_000);
            assertTrue("answer off the main thread", onMain);
            return this;
        }
    }

    private static List<String> texts(List<SubtitleCue> cues) {
        List<String> texts = new ArrayList<>();
        for (SubtitleCue cue : cues) texts.add(cue.getText());
        return texts;
    }

    private static Answer search(Caption caption, String query) {
        // Runs a direct search with a fresh searcher and waits until it answers.
        Answer answer = new Answer();
        new CaptionSearcher().search(caption, query, answer);
        return answer.await();
    }

    private static Caption caption(String url) {
        return new Caption(url, "en", "English", false, "captions_en");
    }

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void searchesTheSelectedCaptionOfThePlayingVideo() throws Exception {
        Host.Events events = new Host.Events();
        VdoPlayer player = Host.initialize(Host.playerView(), events);
        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);

        Answer none = new Answer();
        // Before any caption track is selected, the search fails with CAPTION_NOT_SELECTED instead
        // of searching.
        player.searchInSelectedSubtitle("world", none);
        assertEquals(SubtitleSearchListener.Error.CAPTION_NOT_SELECTED, none.await().error);

        // Each English caption track found is selected, and each call replaces the selection with
        // that single track.
        for (Track track : player.getAvailableTracks()) {
            if (track.type == Track.TYPE_CAPTIONS && "en".equals(track.language)) {
                player.setSelectedTracks(new Track[]{track});
            }
        }
        Answer hits = new Answer();
        // Upper-case WORLD matches lower-case cue text, so matching ignores case; both hits come
        // back in the asserted order.
        player.searchInSelectedSubtitle("WORLD", hits);
        assertNull(hits.await().error);
        assertEquals(List.of("hello world", "goodbye world"), texts(hits.cues));

        // The adapter lays out one row per cue, and the second row, for goodbye world, shows its
        // start as 00:09.
        SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(RuntimeEnvironment.getApplication(), false, 0, 0, c -> { });
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        adapter.setCues(hits.cues);
        assertEquals(2, list.getChildCount());
        assertEquals("00:09", ((TextView) list.getChildAt(1).findViewById(R.id.tv_start_time)).getText().toString());

        Answer misses = new Answer();
        // A query with no match gives an empty list, not an error.
        player.searchInSelectedSubtitle("zebra", misses);
        assertTrue(misses.await().cues.isEmpty());

        player.setPlayWhenReady(true);
        // Playback advances in 500 ms steps until a session patch carries the last query, zebra,
        // as its captionSearch value.
        Host.await("the search in a session patch", () -> {
            Host.play(500);
            return StubServer.requests(StubServer.SESSION_UPDATE).toString().contains("captionSearch\",\"value\":\"zebra\"");
        }, 20_000);
    }

    @Test
    public void searchesADownloadedFileByItsPathAndReportsEachKindOfFailure() throws Exception {
        File vtt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "captions_en.vtt");
        // The catalogue's English VTT is copied into app storage, so the caption URL is a plain
        // file path.
        Files.copy(new File("stubs/catalogue/" + Catalogue.ALPHA.videoId + "/captions_en.vtt").toPath(), vtt.toPath());
        assertEquals(List.of("the quick brown fox"), texts(search(caption(vtt.getPath()), "Brown").cues));
        File tagged = new File(RuntimeEnvironment.getApplication().getFilesDir(), "captions_tagged.vtt");
        // The cues carry voice and class tags, and the hits come back with the tags removed:
        // <c.loud>the dog</c> sleeps becomes the dog sleeps, and THE matches both cues.
        Files.write(tagged.toPath(), ("WEBVTT - Alpha\n\n00:00:01.000 --> 00:00:02.000\n<v Narrator>the fox runs</v>\n\n"
                + "00:00:03.000 --> 00:00:04.000\n<c.loud>the dog</c> sleeps").getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("the fox runs", "the dog sleeps"), texts(search(caption(tagged.getPath()), "THE").cues));

        // Each of three failures maps to its own error: an unreachable host, a URL whose scheme is
        // not recognised, and a reachable file that is the manifest rather than a caption file.
        assertEquals(SubtitleSearchListener.Error.NETWORK_ERROR,
                search(caption("https://unreachable.example/captions_en.vtt"), "world").error);
        assertEquals(SubtitleSearchListener.Error.INVALID_FILE_URL,
                search(caption("xhttp://dev.mediahost.example/captions_en.vtt"), "world").error);
        assertEquals(SubtitleSearchListener.Error.UNABLE_TO_PARSE_CAPTION_FILE,
                search(caption(Catalogue.ALPHA.manifestUrl()), "world").error);
    }
}
