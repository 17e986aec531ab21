/* Stand-in for com.google.android.gms.cast.framework.media.widget.CastSeekBar (stubs/): a plain View (usable from a
 * layout through its (Context, AttributeSet) constructor) that draws a track (faint while disabled) with the progress of the remote media.
 * Progress and max are in ms; a touch moves the progress and, when the finger lifts, reports it to the OnSeekListener. */
package com.google.android.gms.cast.framework.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CastSeekBar extends View {

    /** Hears the position the user picked (in ms). */
    public interface OnSeekListener {
        void onSeek(int progressMs);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int maxProgress;
    private int progress;
    private OnSeekListener onSeekListener;

    public CastSeekBar(Context context) {
        this(context, null);
    }

    public CastSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CastSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(Color.GRAY);
        progressPaint.setColor(0xFF2196F3);
        setClickable(true);
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = Math.max(0, maxProgress);
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        int clamped = Math.max(0, Math.min(progress, maxProgress));
        if (clamped != this.progress) {
            this.progress = clamped;
            invalidate();
        }
    }

    public void setOnSeekListener(OnSeekListener listener) {
        this.onSeekListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minHeight = Math.round(24 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(minHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        float half = Math.max(1f, getHeight() / 12f);
        trackPaint.setAlpha(isEnabled() ? 255 : 80);
        canvas.drawRect(left, centerY - half, right, centerY + half, trackPaint);
        if (maxProgress > 0) {
            float end = left + (right - left) * progress / maxProgress;
            canvas.drawRect(left, centerY - half, end, centerY + half, progressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || maxProgress <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX()));
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(progressAt(event.getX()));
                if (onSeekListener != null) {
                    onSeekListener.onSeek(progress);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int progressAt(float x) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return progress;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - left) / width));
        return Math.round(fraction * maxProgress);
    }
}
