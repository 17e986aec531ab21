/*
 * Checks that the watermark over a VdoPlayerView draws the annotation from the loaded video's
 * meta. An annotation broadcast replaces it only when it names the view id the SDK reports as
 * active. Malformed JSON leaves both the current watermark and playback alone. A meta without
 * annotation, or packUp, clears it. The text drawn is captured by a Canvas subclass, and time is
 * moved on through Host.play so the watermark's timed hiding can be observed.
 */
package com.ralronia.aegis.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralronia.aegis.core.watermark.WatermarkView;
import com.ralronia.aegis.testing.Host;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Catalogue;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    /** A bitmap canvas that also notes each text drawn on it. */
    static final class TextCanvas extends Canvas {
        /**
         * Keeps each text in draw order, repeats included; drawn(WatermarkView) later reduces this
         * to a sorted set.
         */
        final List<String> drawn = new ArrayList<>();

        TextCanvas(int w, int h) {
            // A real bitmap target lets the super calls draw as usual after the text is noted.
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }

        /**
         * Only the start to end slice is kept, and the paint is ignored.
         */
        private void note(CharSequence text, int start, int end, Paint paint) {
            drawn.add(text.subSequence(start, end).toString());
        }

        @Override public void drawText(CharSequence t, int s, int e, float x, float y, Paint p) { note(t, s, e, p); super.drawText(t, s, e, x, y, p); }
        /**
         * The char[] overloads take an index and a count, so they become start and end: index 2
         * and count 3 note characters 2 to 5.
         */
        @Override public void drawText(char[] t, int i, int n, float x, float y, Paint p) { note(new String(t), i, i + n, p); super.drawText(t, i, n, x, y, p); }
        @Override public void drawText(String t, float x, float y, Paint p) { note(t, 0, t.length(), p); super.drawText(t, x, y, p); }
        @Override public void drawText(String t, int s, int e, float x, float y, Paint p) { note(t, s, e, p); super.drawText(t, s, e, x, y, p); }
        /**
         * For text runs only the drawn range s to e is noted, not the wider context range.
         */
        @Override public void drawTextRun(CharSequence t, int s, int e, int cs, int ce, float x, float y, boolean rtl, Paint p) { note(t, s, e, p); super.drawTextRun(t, s, e, cs, ce, x, y, rtl, p); }
        @Override public void drawTextRun(char[] t, int i, int n, int ci, int cn, float x, float y, boolean rtl, Paint p) { note(new String(t), i, i + n, p); super.drawTextRun(t, i, n, ci, cn, x, y, rtl, p); }
    }

    /**
     * Returns the distinct texts sorted, in TreeSet.toString form such as "[Aegis stub, stub
     * viewer 42]", or "[]" when nothing was drawn, so draw order and repeats don't matter; the
     * layout check comes first because a bitmap cannot be created with a zero width or height.
     */
    static String drawn(WatermarkView wm) {
        assertTrue("watermark view laid out", wm.getWidth() > 0 && wm.getHeight() > 0);
        TextCanvas canvas = new TextCanvas(wm.getWidth(), wm.getHeight());
        wm.draw(canvas);
        return new TreeSet<>(canvas.drawn).toString();
    }

    /**
     * The JSON goes in the annotation extra as unwrapped Base64 of its UTF-8 bytes, addressed to
     * viewId; local broadcasts are delivered through the main looper, so it is run for 200 ms
     * before returning.
     */
    static void annotate(Context context, String viewId, String json) {
        Intent intent = new Intent(VdoPlayerView.VDO_PLAYER_ANNOTATION_FILTER)
                .putExtra(VdoPlayerView.VDO_PLAYER_VIEW_ID, viewId)
                .putExtra(VdoPlayerView.VDO_PLAYER_ANNOTATION,
                        Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Host.play(200);
    }

    @Before
    public void setUp() {
        Host.server();
    }

    @Test
    public void metaAnnotationIsDrawnAndOnlyTheActiveViewsBroadcastReplacesIt() {
        VdoPlayerView view = Host.playerView();
        Context context = view.getContext();
        // A one-element array lets the anonymous receiver store the id for the test to read.
        String[] activeId = new String[1];
        // Registered before initialize so it catches the state broadcast that carries the active
        // view id.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                activeId[0] = intent.getStringExtra("vdo_active_player_view_id");
            }
        }, new IntentFilter("vdo_player_state_filter"));
        Host.Events events = new Host.Events();
        VdoPlayer player = Host.initialize(view, events);
        assertNotNull(activeId[0]);
        WatermarkView wm = Host.find(view, WatermarkView.class);

        player.load(VdoInitParams.createParamsWithOtp(Catalogue.ALPHA.otp, Catalogue.ALPHA.playbackInfo));
        Host.await("READY", () -> player.getPlaybackState() == VdoPlayer.STATE_READY, 15_000);
        // Lets the main looper run the work posted once the player reached READY, before the first
        // drawing is read.
        Host.play(200);
        String meta = "[Aegis stub, stub viewer 42]";
        assertEquals(meta, drawn(wm));
        // After 5 s more the rtext part of the meta's annotation is hidden; after 2 s more it is
        // drawn again.
        Host.play(5000);
        assertEquals("the rtext hidden for its skip time", "[Aegis stub]", drawn(wm));
        Host.play(2000);
        assertEquals(meta, drawn(wm));

        // The view id does not match the active one, so the watermark is unchanged.
        annotate(context, "another-view", "[{\"type\":\"rtext\",\"text\":\"intruder\",\"color\":\"0x00ff00\"}]");
        assertEquals(meta, drawn(wm));

        // A broadcast with the active id replaces the whole set of texts with this single one.
        annotate(context, activeId[0], "[{\"type\":\"rtext\",\"text\":\"viewer 7\",\"color\":\"#00ff00\",\"alpha\":1}]");
        assertEquals("[viewer 7]", drawn(wm));

        // Truncated JSON is dropped: the last good watermark stays, and the player is still READY.
        annotate(context, activeId[0], "[{\"type\":\"rtext\",\"text\":");
        assertEquals("[viewer 7]", drawn(wm));
        assertEquals(VdoPlayer.STATE_READY, player.getPlaybackState());

        // Clearing the log makes the "meta:" wait below match BETA's meta and not the earlier
        // ALPHA line.
        events.log.clear();
        player.load(VdoInitParams.createParamsWithOtp(Catalogue.BETA.otp, Catalogue.BETA.playbackInfo));
        Host.await("BETA's meta", () -> events.has("meta:"), 15_000);
        assertEquals("a meta without annotation leaves no watermark", "[]", drawn(wm));

        // After packUp the watermark is empty, and even a broadcast with the active id draws
        // nothing.
        view.packUp();
        assertEquals("[]", drawn(wm));
        annotate(context, activeId[0], "[{\"type\":\"rtext\",\"text\":\"late\"}]");
        assertEquals("[]", drawn(wm));
    }
}
