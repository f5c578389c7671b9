/*
 * Shows a capture device's audio level as a horizontal bar: while on, a posted task reads the
 * level every 100 ms on the UI thread and redraws, and turning off clears the bar. The bar's width
 * follows the level, red above 0.8.
 */
package com.lanteza.gocoder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lanteza.gocoder.broadcast.AudioBroadcaster;

/**
 * Draws the capture device's audio level as a bar while on (state 16); off is state 17
 */
public class AudioMeter extends View {

    private static final long POLL_INTERVAL = 100L;

    private final Paint paint = new Paint();
    private AudioBroadcaster captureDevice;
    private int state = 17;
    private double level = 0;

    /**
     * Reschedules itself only while on and a device is set, so a missing device ends polling until
     * setState is called again.
     */
    private final Runnable poller = new Runnable() {
        @Override
        public void run() {
            if (state == 16 && captureDevice != null) {
                level = captureDevice.getAudioLevel();
                invalidate();
                postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    public AudioMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCaptureDevice(AudioBroadcaster captureDevice) {
        this.captureDevice = captureDevice;
    }

    /**
     * 16 starts polling the level, 17 stops it and empties the bar.
     */
    public void setState(int state) {
        this.state = state;
        // Dropping the pending poll first keeps repeated setState(16) calls from running two
        // polling chains.
        removeCallbacks(this.poller);
        if (state == 16) {
            post(this.poller);
        } else {
            this.level = 0;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        this.paint.setColor(this.level > 0.8 ? Color.RED : Color.GREEN);
        // Level is capped at 1; a 200 px wide view at level 0.5 draws a 100 px bar.
        canvas.drawRect(0, 0, (float) (getWidth() * Math.min(1.0, this.level)), getHeight(), this.paint);
    }
}
