package com.ralronia.aegis.core.events;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that resizes itself to the aspect ratio of its content (video, album art).
 * The resize mode decides how the ratio is met within the space the parent gives.
 */
public class ResizableContainer extends FrameLayout {

    /** Shrinks the width or the height so the content fits inside the given space. */
    public static final int RESIZE_MODE_FIT = 0;
    /** Keeps the width; the height follows the ratio. */
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /** Keeps the height; the width follows the ratio. */
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /** Fills the given space, ignoring the ratio. */
    public static final int RESIZE_MODE_FILL = 3;
    /** Grows the width or the height so the content covers the given space (cropped). */
    public static final int RESIZE_MODE_ZOOM = 4;

    // ratios closer than this to the view's own ratio are not corrected
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    // width / height; 0 while none is set
    private float aspectRatio = 0f;
    private int resizeMode = RESIZE_MODE_FIT;

    public ResizableContainer(Context context) {
        this(context, null);
    }

    public ResizableContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the width / height ratio of the content; -1f (or any value &lt;= 0) means none, and the
     * container fills the given space.
     */
    public void setAspectRatio(float widthHeightRatio) {
        float newRatio = widthHeightRatio > 0 ? widthHeightRatio : 0f;
        if (newRatio != aspectRatio) {
            aspectRatio = newRatio;
            requestLayout();
        }
    }

    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * Sets one of {@link #RESIZE_MODE_FIT}, {@link #RESIZE_MODE_FIXED_WIDTH},
     * {@link #RESIZE_MODE_FIXED_HEIGHT}, {@link #RESIZE_MODE_FILL}, {@link #RESIZE_MODE_ZOOM}.
     */
    public void setResizeMode(int resizeMode) {
        if (resizeMode < RESIZE_MODE_FIT || resizeMode > RESIZE_MODE_ZOOM) {
            throw new IllegalArgumentException("Unknown resize mode: " + resizeMode);
        }
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio <= 0 || resizeMode == RESIZE_MODE_FILL) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float viewRatio = (float) width / height;
        float deformation = aspectRatio / viewRatio - 1;
        if (Math.abs(deformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            return;
        }
        switch (resizeMode) {
            case RESIZE_MODE_FIXED_WIDTH:
                height = Math.round(width / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                width = Math.round(height * aspectRatio);
                break;
            case RESIZE_MODE_ZOOM:
                if (deformation > 0) {
                    // content is wider than the view: keep the height, widen
                    width = Math.round(height * aspectRatio);
                } else {
                    height = Math.round(width / aspectRatio);
                }
                break;
            case RESIZE_MODE_FIT:
            default:
                if (deformation > 0) {
                    // content is wider than the view: keep the width, lower the height
                    height = Math.round(width / aspectRatio);
                } else {
                    width = Math.round(height * aspectRatio);
                }
                break;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
