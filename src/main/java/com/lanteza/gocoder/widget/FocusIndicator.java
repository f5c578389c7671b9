/*
 * Draws a yellow outlined square, 120 px on a side, around the last requested focus point and
 * hides it one second later through a posted runnable.
 */
package com.lanteza.gocoder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square that shows briefly where focus was asked
 */
public class FocusIndicator extends View {

    /**
     * Half the side length in pixels.
     */
    private static final float HALF_SIZE = 60f;
    private static final long SHOW_TIME = 1000L;

    private final Paint paint = new Paint();
    private float x;
    private float y;
    private boolean showing = false;

    private final Runnable hider = new Runnable() {
        @Override
        public void run() {
            showing = false;
            invalidate();
        }
    };

    public FocusIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.paint.setColor(Color.YELLOW);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(4f);
    }

    /**
     * Shows the square centred on the given point, then hides it after a second.
     */
    public void showAt(float x, float y) {
        this.x = x;
        this.y = y;
        this.showing = true;
        // Cancelling the earlier hide restarts the one second, so a new tap is not hidden early by
        // the previous tap's pending hide.
        removeCallbacks(this.hider);
        postDelayed(this.hider, SHOW_TIME);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.showing) {
            // A point at (100, 100) gives a square from (40, 40) to (160, 160).
            canvas.drawRect(this.x - HALF_SIZE, this.y - HALF_SIZE, this.x + HALF_SIZE, this.y + HALF_SIZE, this.paint);
        }
    }
}
