package com.ralronia.aegis.core.events;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base layout of the player views. Once an aspect ratio is set, a dimension the parent leaves
 * open (wrap_content) is derived from the other one so the view keeps that ratio; when the
 * parent fixes both dimensions they are kept.
 */
public class PlayerFrameLayout extends FrameLayout {

    // width / height; 0 while none is set
    private float aspectRatio = 0f;

    public PlayerFrameLayout(Context context) {
        super(context);
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the width / height ratio the view sizes itself to; a value &lt;= 0 clears it.
     */
    public void setAspectRatio(float ratio) {
        float newRatio = ratio > 0 ? ratio : 0f;
        if (newRatio != aspectRatio) {
            aspectRatio = newRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                int wanted = Math.round(width / aspectRatio);
                if (heightMode == MeasureSpec.AT_MOST) {
                    wanted = Math.min(wanted, height);
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(wanted, MeasureSpec.EXACTLY);
            } else if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                int wanted = Math.round(height * aspectRatio);
                if (widthMode == MeasureSpec.AT_MOST) {
                    wanted = Math.min(wanted, width);
                }
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(wanted, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
