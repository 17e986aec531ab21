/*
 * Tests SubtitleSearchAdapter with cues parsed from a two-cue WebVTT text. In absolute mode each
 * row shows the cue's start time, as mm:ss below an hour and hh:mm:ss from an hour on, together
 * with its text, and a row click reports that cue. In relative mode with a 4000 to 10000 ms clip
 * only cues inside the clip are kept, and each is shown shifted by the clip start while the cue
 * object keeps its own time.
 */
package com.ralronia.aegis.ui.view.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;
import com.ralronia.aegis.player.internal.subtitle.SubtitleParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchAdapterTest {

    /**
     * The first cue starts at 5000 ms; the second at 3,723,000 ms, which lies outside the relative
     * test's clip.
     */
    private static final String VTT = "WEBVTT\n\n"
            + "00:00:05.000 --> 00:00:07.000\nhello world\n\n"
            + "01:02:03.000 --> 01:02:04.000\nlate line\n\n";

    private static List<SubtitleCue> cues() throws Exception {
        return new SubtitleParser().parse(new ByteArrayInputStream(VTT.getBytes(StandardCharsets.UTF_8))).getCues();
    }

    @Test
    public void inflatesResultRowsWithTimeAndTextAndReportsClicks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<SubtitleCue> clicked = new AtomicReference<>();
        // false with 0 and 0 selects absolute mode, and the click callback stores the cue it gets.
        SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(context, false, 0, 0, clicked::set);
        RecyclerView list = new RecyclerView(context);
        list.setAdapter(adapter);
        List<SubtitleCue> cues = cues();
        adapter.setCues(cues);

        assertEquals(2, list.getChildCount());
        // 5000 ms is shown as "00:05", and 3,723,000 ms as "01:02:03".
        assertEquals("00:05", ((TextView) list.getChildAt(0).findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals("hello world", ((TextView) list.getChildAt(0).findViewById(R.id.tv_subtitle)).getText().toString());
        assertEquals("01:02:03", ((TextView) list.getChildAt(1).findViewById(R.id.tv_start_time)).getText().toString());
        // A click on the second row's root must report the very same cue object at index 1.
        list.getChildAt(1).findViewById(R.id.ll_root).performClick();
        assertSame(cues.get(1), clicked.get());
    }

    @Test
    public void relativeModeKeepsOnlyCuesInsideTheClipAndShiftsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Relative mode with clip 4000 to 10000 ms keeps the 5000 ms cue and drops the one at
        // 3,723,000 ms.
        SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(context, true, 4000, 10000, cue -> { });
        RecyclerView list = new RecyclerView(context);
        list.setAdapter(adapter);
        List<SubtitleCue> cues = cues();
        adapter.setCues(cues);
        // Setting the same list twice must not shift twice: the row shows 5000 - 4000 = 1000 ms as
        // "00:01", and the cue still starts at 5000.
        adapter.setCues(cues); // the same results shown again

        assertEquals(1, list.getChildCount());
        assertEquals("00:01", ((TextView) list.getChildAt(0).findViewById(R.id.tv_start_time)).getText().toString());
        assertEquals(5000, cues.get(0).getStartTime());
    }
}
