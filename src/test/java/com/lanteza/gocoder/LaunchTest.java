package com.lanteza.gocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.medial.mediallive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchReachesIdleScreen() {
        TestDevice.addBackCamera();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getAppState());
        assertTrue(activity.findViewById(R.id.icToggleStreaming).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vwHelpScreen).getVisibility());
    }
}
