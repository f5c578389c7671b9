/*
 * Robolectric tests of launch: the idle screen with its controls and default bitrate, a help
 * screen shown only on the first launch, a tap on it that ignores a repeat within a second, and a
 * launch with no camera that turns video off and saves that setting. Each launch idles the main
 * looper two seconds so delayed launch work runs.
 */
package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.medial.mediallive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchReachesIdleScreenAndShowsHelpOnce() {
        TestDevice.addBackCamera();
        MainActivity activity = launch();
        assertEquals(0, activity.getAppState());
        assertTrue(activity.findViewById(R.id.icToggleStreaming).isEnabled());
        assertEquals(View.VISIBLE, visibility(activity, R.id.vwCameraControls));
        assertEquals(View.VISIBLE, visibility(activity, R.id.vwBitrateTimer));
        assertEquals(View.GONE, visibility(activity, R.id.wgStreamingTimer));
        assertEquals("2500 kbps", ((TextView) activity.findViewById(R.id.txtVideoBitrate)).getText().toString());
        assertEquals(View.VISIBLE, visibility(activity, R.id.vwHelpScreen));
        // The help flag is stored during this launch, so the second launch below starts with the
        // help screen gone.
        assertTrue(new StreamSettings(activity).isHelpShown());
        // No preview texture exists yet, so the camera is not open and a new preview size waits.
        activity.cameraView.setCameraPreviewSize(640, 480);

        assertEquals(View.GONE, visibility(launch(), R.id.vwHelpScreen));
    }

    @Test
    public void helpScreenTapHidesItAndASecondTapWithinASecondIsIgnored() {
        TestDevice.addBackCamera();
        MainActivity activity = launch();
        View help = activity.findViewById(R.id.vwHelpScreen);
        activity.onHelpScreenClick(help);
        // The fade started by the first click; the second click, under a second later, leaves the
        // same animation in place.
        android.view.animation.Animation fade = help.getAnimation();
        activity.onHelpScreenClick(help);
        assertSame(fade, help.getAnimation());
        // Half a second lets the fade finish and the screen become gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, help.getVisibility());
    }

    @Test
    public void launchWithoutCameraTurnsVideoOff() {
        // No camera is registered in this test, so opening one fails.
        MainActivity activity = launch();
        assertEquals("A camera was not detected or could not be opened",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.settings.isVideoEnabled());
        assertEquals(View.VISIBLE, visibility(activity, R.id.vwAudioOnlyContainer));

        activity.onOptionsSettings(null);
        // Runs posted work so the options dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no camera there are no frame sizes to list.
        assertEquals(0, ((Spinner) options.findViewById(R.id.frame_size)).getCount());
        options.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        // A fresh StreamSettings reads the stored value, proving the setting was saved and not
        // only held in memory.
        assertFalse(new StreamSettings(activity).isVideoEnabled());
    }
}
