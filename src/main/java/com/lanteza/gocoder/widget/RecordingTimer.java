/*
 * Text view that shows elapsed time as HH:MM:SS, refreshed once a second by a self-posting task
 * while running; stopping freezes the last shown value.
 */
package com.lanteza.gocoder.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the time elapsed since it was started (state 16) until it is stopped (state 17)
 */
public class RecordingTimer extends TextView {

    private long startTime = 0;
    private boolean running = false;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (running) {
                updateText();
                postDelayed(this, 1000L);
            }
        }
    };

    public RecordingTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 16 starts the timer from zero, 17 stops it.
     */
    public void setState(int state) {
        // Clearing the pending tick first keeps a restart from running two tick chains.
        removeCallbacks(this.ticker);
        this.running = state == 16;
        if (this.running) {
            // elapsedRealtime is not moved by wall-clock changes.
            this.startTime = SystemClock.elapsedRealtime();
            post(this.ticker);
        }
    }

    private void updateText() {
        long seconds = (SystemClock.elapsedRealtime() - this.startTime) / 1000L;
        // 3725 seconds shows as 01:02:05; hours are not wrapped.
        setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
    }
}
