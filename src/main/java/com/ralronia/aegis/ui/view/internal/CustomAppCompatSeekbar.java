/*
 * Seek bar that draws chapter ticks beneath the track and two arrows marking a time range. It
 * forwards its own change, tracking, key and focus events to a single SeekListener, and it
 * registers itself as the platform change listener in every constructor, so callers attach through
 * setSeekBarChangeListener. setChapters loads the drawables the drawing helpers use, so it must
 * run before any frame that draws chapters or range arrows. setRange supplies the range, whose
 * arrows are drawn until the progress leaves it.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Chapter;

import java.util.ArrayList;
import java.util.List;

public class CustomAppCompatSeekbar extends AppCompatSeekBar
        implements SeekBar.OnSeekBarChangeListener {

    private List chapters;
    private Drawable chapterMarker;
    private Drawable arrowDrawable;
    /**
     * Shared by both drawing helpers as the denominator that turns seconds into x positions.
     * Either setRange or setChapters sets it.
     */
    private long durationSec;
    private Paint paint;
    /**
     * The range bounds are in milliseconds and stay -1 until setRange is called.
     */
    private long rangeStart = -1;
    private long rangeEnd = -1;
    /**
     * Starts true so that no arrows are drawn before setRange. It is set true again once the
     * progress leaves the range.
     */
    private boolean outOfRange = true;
    private SeekListener seekListener;

    public CustomAppCompatSeekbar(Context context) {
        super(context);
        // Calling super directly keeps this view as the platform listener; callers receive the
        // events through seekListener.
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(this);
    }

    public void setRange(long durationMs, long rangeStartMs, long rangeEndMs, boolean isOutOfRange) {
        durationSec = durationMs / 1000;
        rangeStart = rangeStartMs;
        rangeEnd = rangeEndMs;
        outOfRange = isOutOfRange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Chapters are drawn before super.onDraw so the ticks sit beneath the track and thumb. The
        // arrows are drawn afterwards, on top.
        if (chapters != null && !chapters.isEmpty()) {
            drawChapterMarkers(canvas);
        }
        super.onDraw(canvas);

        if (!outOfRange) {
            drawRangeArrows(canvas);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if(!focused && seekListener != null) {
            seekListener.onFocusLost();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Confirm keys report a finished seek. Any other key, such as a D-pad arrow, reports a
        // seek starting, and then the default handling moves the progress.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_SPACE:
                onStopTrackingTouch(this);
                break;
            default:
                onStartTrackingTouch(this);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekListener != null) {
            seekListener.onProgressUpdated(this, progress, fromUser);
        }
        // A progress of 0 never hides the arrows. Any other value below rangeStart or above
        // rangeEnd hides them until setRange sets the flag again.
        if (progress > 0 && (progress < rangeStart || progress > rangeEnd)) {
            outOfRange = true;
            invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekListener != null) {
            seekListener.onTrackingStarted(this, getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekListener != null) {
            seekListener.onTrackingStopped(this, getProgress());
        }
    }

    void drawChapterMarkers(Canvas canvas) {
        if (chapters == null) {
            return;
        }
        int numChapters = chapters.size();
        // A single chapter gets no tick. With n chapters, n ticks are drawn, one at each chapter
        // start.
        if (numChapters > 1) {
            int chapterMarkerWidth = chapterMarker.getIntrinsicWidth();
            int chapterMarkerHeight = chapterMarker.getIntrinsicHeight();

            // The bounds are centred on the origin, so each draw puts the tick's centre at the
            // current translation. A negative intrinsic size falls back to 1.
            chapterMarker.setBounds(
                    -(chapterMarkerWidth >= 0 ? chapterMarkerWidth / 2 : 1),
                    -(chapterMarkerHeight >= 0 ? chapterMarkerHeight / 2 : 1),
                    chapterMarkerWidth >= 0 ? chapterMarkerWidth / 2 : 1,
                    chapterMarkerHeight >= 0 ? chapterMarkerHeight / 2 : 1);

            final float barWidth = getWidth() - getPaddingStart() - getPaddingEnd();
            // Chapter start times are parsed from strings as seconds and scaled across the padded
            // bar width. For example, a 1000 px bar, a 200 s duration and chapters at 0, 50 and
            // 120 give ticks at 0, 250 and 600 px past the start padding.
            final float firstTickOffset =
                    barWidth * Long.parseLong(((Chapter) chapters.get(0)).getStartTime()) / durationSec
                            + getPaddingStart();
            int restoreCount = canvas.save();
            canvas.translate(firstTickOffset, getHeight() / 2f);
            // Each pass draws the tick for chapter i-1 and then moves by the gap to chapter i, so
            // the loop leaves the last tick to the draw that follows it.
            for (int i = 1; i < numChapters; i++) {
                chapterMarker.draw(canvas);
                float gap =
                        barWidth
                                * (Long.parseLong(((Chapter) chapters.get(i)).getStartTime()) - Long.parseLong(((Chapter) chapters.get(i - 1)).getStartTime()))
                                / durationSec;
                canvas.translate(gap, 0);
            }

            // last marker
            chapterMarker.draw(canvas);
            // Restoring undoes the translations so that super.onDraw draws in the view's own
            // coordinates.
            canvas.restoreToCount(restoreCount);
        }
    }

    public void setChapters(List chapters, long durationMs) {
        this.chapters = chapters;
        durationSec = durationMs / 1000;

        chapterMarker = ResourcesCompat.getDrawable(getResources(),
                R.drawable.vdo_ic_chapter_marker, getContext().getTheme());

        arrowDrawable = ResourcesCompat.getDrawable(getResources(),
                R.drawable.vdo_arrow_up, getContext().getTheme());

        paint = new Paint();
        paint.setColor(Color.parseColor("#cc000000"));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        invalidate();
    }

    void drawRangeArrows(Canvas canvas) {
        long startSeconds = rangeStart / 1000;
        long endSeconds = rangeEnd / 1000;
        // The millisecond bounds are cut to whole seconds by integer division. Nothing is drawn
        // when the start lies past the duration or equals -1 after that division.
        if (startSeconds > durationSec || startSeconds == -1) {
            return;
        }

        // An end beyond the duration is pulled back to the duration, but only when the start is
        // strictly inside it.
        if (startSeconds < durationSec && endSeconds > durationSec) {
            endSeconds = (int) durationSec;
        }
        List markers = new ArrayList<Long>();
        markers.add(startSeconds);
        markers.add(endSeconds);

        int arrowWidth = arrowDrawable.getIntrinsicWidth();
        int arrowHeight = arrowDrawable.getIntrinsicHeight();

        // The bounds span twice the intrinsic size around the origin. Being symmetric, their
        // centerX and centerY are 0.
        arrowDrawable.setBounds(
                -(arrowWidth >= 0 ? arrowWidth : 1),
                -(arrowHeight >= 0 ? arrowHeight : 1),
                arrowWidth >= 0 ? arrowWidth : 1,
                arrowHeight >= 0 ? arrowHeight : 1);

        final float barWidth = getWidth() - getPaddingStart() - getPaddingEnd();
        // For example, an 800 px bar, a 400 s duration and a range of 100000 to 300000 ms give
        // arrows at 200 and 600 px past the start padding, both at the view's bottom edge.
        final float firstTickOffset =
                barWidth * (Long) markers.get(0) / durationSec + getPaddingStart();
        int restoreCount = canvas.save();
        canvas.translate(firstTickOffset, 0);
        canvas.translate(arrowDrawable.getBounds().centerX(), getHeight());
        arrowDrawable.draw(canvas);

        float gap = barWidth
                * ((Long) markers.get(1) - (Long) markers.get(0))
                / durationSec;

        canvas.translate(gap, arrowDrawable.getBounds().centerY());

        arrowDrawable.draw(canvas);
        // restoreToCount pops this extra save along with the translations, returning the canvas to
        // its state before the method.
        canvas.save();
        canvas.restoreToCount(restoreCount);
    }

    public void setSeekBarChangeListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public interface SeekListener {
        void onFocusLost();
        void onTrackingStarted(CustomAppCompatSeekbar seekBar, int seekProgress);

        void onProgressUpdated(CustomAppCompatSeekbar seekBar, int seekProgress, boolean fromUser);

        void onTrackingStopped(CustomAppCompatSeekbar seekBar, int seekProgress);
    }
}
