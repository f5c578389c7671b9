/*
 * Turns touch gestures over the preview into actions on the activity's active camera. A double tap
 * toggles continuous focus and shows its new state. A confirmed single tap shows the focus
 * indicator and asks the camera to focus on the touched spot, mapped into capture coordinates. The
 * listener reads the activity's activeCamera, themedContext and focusIndicator fields directly.
 */
package com.lanteza.gocoder;

import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

/**
 * Gesture listener responding to touch events over the app's preview view
 */
class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {

    final MainActivity activity;

    PreviewGestureListener(final MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the down event so the detector keeps receiving the gesture and can
        // report taps.
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (this.activity.activeCamera != null && this.activity.activeCamera.supportsContinuousFocus()) {
            // reverse the continuous focusing setting of the active camera
            this.activity.activeCamera.setContinuousFocus(!this.activity.activeCamera.isContinuousFocus());
            Toast.makeText(this.activity.themedContext, "Continuous focus " + (this.activity.activeCamera.isContinuousFocus() ? "on" : "off"), Toast.LENGTH_SHORT)
                    .show();
        }
        // The tap is consumed even when no camera is active or continuous focus is unsupported.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {

        // focus the camera at the user-selected location
        if (this.activity.activeCamera != null && this.activity.activeCamera.supportsFocusArea() && !this.activity.activeCamera.isFocusLocked()) {
            // The indicator uses raw screen coordinates, and only the focus request below is
            // mapped to capture size.
            this.activity.focusIndicator.showAt(e.getX(), e.getY());

            DisplayMetrics displayMetrics = this.activity.themedContext.getResources().getDisplayMetrics();
            com.lanteza.gocoder.util.Dimensions captureSize = this.activity.activeCamera.getCaptureSize();

            if (displayMetrics != null && captureSize != null) {

                // Measures from the right and bottom edges. With width 1080, x 270 and capture
                // width 1280: (1080-270)/1080 = 0.75, and 0.75 × 1280 = 960.
                int captureAreaX = Math.round(((displayMetrics.widthPixels - e.getX()) / displayMetrics.widthPixels) * captureSize.getWidth());
                int captureAreaY = Math.round(((displayMetrics.heightPixels - e.getY()) / displayMetrics.heightPixels) * captureSize.getHeight());

                this.activity.activeCamera.focusAt(captureAreaX, captureAreaY);
            }
        }
        return true;
    }
}
