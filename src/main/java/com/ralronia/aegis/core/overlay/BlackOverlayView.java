/*
 * A plain view that fills its whole area with black while its own visible flag is set, and draws
 * nothing otherwise.
 */
package com.ralronia.aegis.core.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class BlackOverlayView extends View {

    private Paint paint;
    private boolean visible = false;

    public BlackOverlayView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Keeps the flag in step with standard visibility, so any value other than VISIBLE also
        // clears it.
        visible = (visibility == VISIBLE);
        invalidate();
    }

    /**
     * hide and show toggle only the black fill; the view keeps its current visibility and its
     * layout space.
     */
    public void hide() {
        visible = false;
        invalidate();
    }

    public void show() {
        visible = true;
        invalidate();
    }
}
