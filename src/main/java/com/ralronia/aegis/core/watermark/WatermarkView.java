/*
 * Draws up to four text watermarks over its area. Each Watermark is a Runnable posted on this
 * view's queue. On each run it flips between shown and hidden, reposts itself with the matching
 * duration, and either holds a fixed percentage position or takes a random spot when it reappears.
 * onLayout rescales every text to the view's width relative to the smaller screen side, and setWms
 * stops the previous set before starting a new one.
 */
package com.ralronia.aegis.core.watermark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.ralronia.aegis.core.localization.Logger;

import java.util.Locale;

public class WatermarkView extends View {

    /**
     * Smaller screen side in pixels, taken once from system display metrics at construction and
     * used as the scaling reference in onLayout.
     */
    private float screenMinSize;
    private float wmDimensionPx = 0f;
    /**
     * Fixed capacity of four slots; setWms drops any configs beyond the fourth.
     */
    private Watermark[] watermarks = new Watermark[4];

    public WatermarkView(Context context) {
        super(context);
        initScreenMinSize();
    }

    private void initScreenMinSize() {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        screenMinSize = Math.min(screenWidth, screenHeight);
    }

    private int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getWmDimensionDp() {
        float density = getResources().getDisplayMetrics().density;
        // Converts back to dp, rounding to nearest: 33 px at density 2.0 gives 16.5 + 0.5, so 17.
        return (int) (wmDimensionPx / density + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Watermark watermark : watermarks) {
            if (watermark != null && watermark.visible) {
                canvas.save();
                // Moves the origin so the layout's top-left lands at the watermark's x, y; save
                // and restore keep that shift from carrying over to the next watermark.
                canvas.translate(watermark.x, watermark.y);
                watermark.layout.draw(canvas);
                canvas.restore();
            }
        }
    }

    public void setWmDimensionDp(int wmDimensionDp) {
        wmDimensionPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wmDimensionDp, getResources().getDisplayMetrics());
        Logger.log("VO", "dim px = " + wmDimensionPx);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Scale is view width over the smaller screen side, clamped to 0.6..1.0: width 540 against
        // 1080 gives 0.5, raised to 0.6, and width 2000 gives 1.0.
        float factor = Math.min(Math.max(getWidth() / screenMinSize, 0.6f), 1.0f);
        for (Watermark watermark : watermarks) {
            if (watermark != null) {
                watermark.resize(factor);
            }
        }
    }

    public void setWms(WatermarkConfig[] configs) {
        Logger.log("VO", "setting wms");
        // Old runnables are stopped first so they never repost after their slots are replaced.
        clearWatermarks();
        for (int i = 0; i < watermarks.length && i < configs.length; i++) {
            watermarks[i] = new Watermark(configs[i]);
        }
        for (Watermark watermark : watermarks) {
            if (watermark != null) {
                watermark.start();
            }
        }
    }

    /**
     * Strips "%", and a negative value counts back from 100: "25%" gives 25 and "-10%" gives 90.
     * Unparsable or null input gives 0, which switches updatePosition to random placement.
     */
    public static int parsePercent(String percent) {
        int result;
        try {
            result = Integer.parseInt(percent.replace("%", ""));
            if (result < 0) {
                return 100 + result;
            }
        } catch (Exception e) {
            result = 0;
        }
        return result;
    }

    /**
     * Picks strictly between min and max: min 10 and max 20 give 11 plus a value in 0..8, so 11 to
     * 19. A span under 2, including max below min, yields min + 1.
     */
    private static int randomCoordinate(int min, int max) {
        int diff = max - min;
        if (diff < 2) {
            return min + 1;
        } else {
            return 1 + min + (int)(Math.random() * (diff - 1));
        }
    }

    private class Watermark implements Runnable {
        private final String text;
        private final int color;
        private final int alpha;
        private final int sizeDp;
        private float sizePx;

        private final int showDurationMs;
        private final int hideDurationMs;
        private final TextPaint textPaint;
        private StaticLayout layout;

        private int xPercent;
        private int yPercent;
        private float textWidth;
        private float textHeight;
        private int x = 0;
        private int y = 0;

        private boolean visible;

        /**
         * Each run flips visibility, redraws, and reposts after showDurationMs when shown or
         * hideDurationMs when hidden, so it repeats until stop removes it.
         */
        @Override
        public void run() {
            boolean visible = updatePosition();
            invalidate();
            final int delay = visible ? showDurationMs : hideDurationMs;
            postDelayed(this, delay);
        }

        private Watermark(WatermarkConfig wmConfig) {
            textPaint = new TextPaint();
            textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign(Paint.Align.LEFT);

            text = wmConfig.text;
            color = wmConfig.color;
            alpha = wmConfig.alpha;
            sizeDp = wmConfig.sizeDp;
            // sizePx remains the unscaled base size; resize always scales from it, so repeated
            // layouts do not compound.
            sizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp, getResources().getDisplayMetrics());
            Logger.log("VO", sizeDp + " -> " + sizePx + " px");
            textPaint.setTextSize(sizePx);
            textPaint.setColor(color);
            textPaint.setAlpha(alpha);

            final Paint.FontMetrics fm = textPaint.getFontMetrics();
            Logger.log("VO", String.format(Locale.US, "tadbl [%f, %f, %f, %f, %f]", fm.top, fm.ascent, fm.descent, fm.bottom, fm.leading));

            showDurationMs = wmConfig.showDurationMs;
            hideDurationMs = wmConfig.hideDurationMs;

            // Wraps to the view's current width, which is zero before the first layout; onLayout
            // later rebuilds the layout through resize.
            updateLayout();

            xPercent = parsePercent(wmConfig.xPercent);
            yPercent = parsePercent(wmConfig.yPercent);
        }

        private void updateLayout() {
            final int width = WatermarkView.this.getWidth();
            layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // textWidth covers the first line only, while textHeight covers every wrapped line.
            textWidth = layout.getLineWidth(0);
            textHeight = layout.getHeight();
        }

        public void resize(float factor) {
            float newSizePx = sizePx * factor;
            // Rounded to a whole pixel: a 30 px base at factor 0.6 gives 18.
            newSizePx = Math.round(newSizePx);
            textPaint.setTextSize(newSizePx);
            updateLayout();
        }

        void start() {
            post(this);
        }

        void stop() {
            removeCallbacks(this);
        }

        /**
         * With a hide duration the flag alternates on each call; with none it stays true. Bounds
         * are the padded area shrunk by the text size, and the top bound is pushed down by the
         * unscaled sizePx.
         */
        private boolean updatePosition() {
            // without a hide duration the watermark stays visible
            visible = !visible || hideDurationMs <= 0;

            int totalWidth = WatermarkView.this.getWidth() - WatermarkView.this.getPaddingLeft() - WatermarkView.this.getPaddingRight();
            int totalHeight = WatermarkView.this.getHeight() - WatermarkView.this.getPaddingTop() - WatermarkView.this.getPaddingBottom();

            int totalMinX = WatermarkView.this.getPaddingLeft();
            int totalMinY = WatermarkView.this.getPaddingTop();
            int totalMaxX = (int) (totalMinX + totalWidth - textWidth);
            int totalMaxY = (int) (totalMinY + totalHeight - textHeight);

            int startY = (int) (totalMinY + sizePx);

            // When both percentages are non-zero, a fixed spot is recomputed every run: with
            // padding 0, width 1000 and textWidth 200, maxX is 800, so 50% puts x at 400.
            // Otherwise a new random spot is picked only when turning visible.
            if (xPercent != 0 && yPercent != 0) {
                x = (totalMinX + (totalMaxX - totalMinX) * xPercent / 100);
                y = (startY + (totalMaxY - startY) * yPercent / 100);
            } else if (visible) {
                x = randomCoordinate(totalMinX, totalMaxX);
                y = randomCoordinate(startY, totalMaxY);
            }

            return visible;
        }
    }

    public void clearWatermarks() {
        Logger.log("VO", "cleanUp");
        for (Watermark watermark : watermarks) {
            if (watermark != null) {
                watermark.stop();
            }
        }
        // A fresh array empties every slot, so the next draw shows no watermark.
        watermarks = new Watermark[4];
        invalidate();
    }
}
