package com.ralronia.aegis.core.watermark;

/**
 * Settings for one watermark. The positions stay percent strings until WatermarkView.parsePercent
 * reads them.
 */
public class WatermarkConfig {

    final String text;

    final int color;

    final int alpha;

    final int sizeDp;

    final int showDurationMs;

    final int hideDurationMs;

    final String xPercent;

    final String yPercent;

    public WatermarkConfig(String text, int color, double alpha, int sizeDp, int showDurationMs,
                           int hideDurationMs, String xPercent, String yPercent) {
        this.text = text;
        this.color = color;
        // Alpha 0..1 maps to 0..255, truncated, so 0.5 gives 127. Any other value, including NaN,
        // gives fully opaque 255.
        if (alpha >= 0 && alpha <= 1) {
            this.alpha = (int) (alpha * 255.0);
        } else {
            this.alpha = 255;
        }
        this.sizeDp = sizeDp;
        this.showDurationMs = showDurationMs;
        this.hideDurationMs = hideDurationMs;
        this.xPercent = xPercent;
        this.yPercent = yPercent;
    }
}
