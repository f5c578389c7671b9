/*
 * Robolectric tests of the settings dialogs and of configuration by intent: server and login
 * fields reaching the connection config, a refused non-numeric port, frame size and stream type
 * options, bitrate choice, an auto-config URL round trip with a diagnostics report, and migration
 * of an older stored key frame interval. Helpers launch MainActivity once per test, open a dialog
 * by clicking after a two-second idle, and after each button press idle the looper and return
 * whatever dialog is now latest, which may be a different one.
 */
package com.lanteza.gocoder;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_NEUTRAL;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanteza.gocoder.broadcast.ConnectionConfig;
import com.lanteza.gocoder.broadcast.BroadcastConfig;
import com.medial.mediallive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {

    private MainActivity activity;

    private MainActivity launch(Intent intent) {
        TestDevice.addBackCamera();
        // The assignment both stores the activity for the helpers and returns it.
        return this.activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Opens a dialog past the one-click-a-second rule (a null launch intent first starts the app). */
    private AlertDialog open(Runnable click) {
        if (this.activity == null) {
            launch(null);
        }
        // Two idle seconds before every click keep it clear of the one-click-a-second rule and let
        // launch work finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click.run();
        return latest();
    }

    private static AlertDialog latest() {
        // Idling runs the posted show and dismiss work so the latest dialog is current.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Returns the latest dialog after the press, which can be a new one: neutral on the server
        // dialog yields the login dialog.
        return latest();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private String connection() {
        ConnectionConfig c = this.activity.streamConfig.getConnectionConfig();
        // String concatenation prints an unset user and password as null, as the expected strings
        // show.
        return c.getHost() + ":" + c.getPort() + "/" + c.getApplicationName() + "/" + c.getStreamName()
                + " " + c.getUsername() + " " + c.getPassword();
    }

    private String bitrateText() {
        return ((TextView) this.activity.findViewById(R.id.txtVideoBitrate)).getText().toString();
    }

    @Test
    public void serverAndLoginSettingsReachConnection() {
        AlertDialog dialog = open(() -> this.activity.onConnectSettings(null));
        type(dialog, R.id.host, "127.0.0.1");
        type(dialog, R.id.port, "1940");
        type(dialog, R.id.application, "app2");
        type(dialog, R.id.stream_name, "cam");
        // Positive saves the server fields only; user and password stay unset.
        press(dialog, BUTTON_POSITIVE);
        assertEquals("127.0.0.1:1940/app2/cam null null", connection());

        dialog = press(open(() -> this.activity.onConnectSettings(null)), BUTTON_NEUTRAL);
        type(dialog, R.id.user_name, "bob");
        type(dialog, R.id.password, "pw");
        // Clearing earlier toasts makes the next check see only this save's toast.
        ShadowToast.reset();
        press(dialog, BUTTON_NEUTRAL);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1:1940/app2/cam bob pw", connection());

        dialog = open(() -> this.activity.onConnectSettings(null));
        // Login, then Back or Cancel there, returns to the server dialog
        for (int button : new int[] {BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            dialog = press(press(dialog, BUTTON_NEUTRAL), button);
            // Finding the host field shows the server dialog is the latest again.
            assertNotNull(dialog.findViewById(R.id.host));
        }
    }

    @Test
    public void portThatIsNotANumberIsRefused() {
        AlertDialog dialog = open(() -> this.activity.onConnectSettings(null));
        type(dialog, R.id.host, "127.0.0.1");
        type(dialog, R.id.port, "19x");
        press(dialog, BUTTON_POSITIVE);
        assertEquals("The port must be a number", ShadowToast.getTextOfLatestToast());
        // The bad port refuses the whole save: the host typed alongside it is not kept either, and
        // port, application and stream stay at 1935, live and myStream.
        assertEquals(":1935/live/myStream null null", connection());
    }

    @Test
    public void optionsApplyFrameSizeAndStreamType() {
        AlertDialog dialog = open(() -> this.activity.onOptionsSettings(null));
        Spinner sizes = (Spinner) dialog.findViewById(R.id.frame_size);
        // Six presets fit the back camera; index 4 is 640x480, which sets a 1000 kbps video
        // bitrate.
        assertEquals("presets up to the camera's 1280x720", 6, sizes.getCount());
        sizes.setSelection(4);
        press(dialog, BUTTON_POSITIVE);
        BroadcastConfig encoder = MainActivity.streamSession.getEncoderConfig();
        assertEquals("640x480 1000", encoder.getVideoWidth() + "x" + encoder.getVideoHeight() + " " + encoder.getVideoBitrate());
        assertEquals("camera re-selected", "1000 kbps", bitrateText());

        dialog = open(() -> this.activity.onOptionsSettings(null));
        ((RadioGroup) dialog.findViewById(R.id.stream_type)).check(R.id.stream_audio);
        press(dialog, BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.vwAudioOnlyContainer).getVisibility());
        // Choosing audio only leaves no active camera and shows the audio-only view.
        assertNull(this.activity.activeCamera);
    }

    @Test
    public void bitrateChoiceReachesTextAndEncoder() {
        AlertDialog dialog = open(() -> this.activity.onBitrateSettings(null));
        // Item 2 of the bitrate list reads 3500 kbps; clicking it stores index 2 and sets the
        // encoder to 3500.
        assertEquals("3500 kbps", shadowOf(dialog).getItems()[2].toString());
        shadowOf(dialog).clickOnItem(2);
        latest();
        assertEquals(2, this.activity.settings.getVideoBitRateIndex().intValue());
        assertEquals("3500 kbps", bitrateText());
        assertEquals(3500, MainActivity.streamSession.getEncoderConfig().getVideoBitrate());
    }

    @Test
    public void autoConfigUrlConfiguresApp() {
        // The front camera, id 1, offers only 640x480, matching frame size index 4 in the made
        // settings.
        TestDevice.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, false, 0, 640, 480);
        StreamSettings made = new StreamSettings(RuntimeEnvironment.getApplication());
        made.setHost("127.0.0.1").setPort(1941).setApplication("app3").setStreamName("s3").setCameraId(1);
        made.setFrameSizeIndex(4).setVideoBitRateIndex(2).setFrameRate(15).setAudioEnabled(false);
        made.setSharingUrl("http://127.0.0.1/watch");
        // The URL carries the made settings; launching with it as an ACTION_VIEW intent applies
        // them, and the app produces the same URL back.
        String url = made.getAutoConfigUrl();
        StreamSettings settings = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url))).settings;
        assertEquals("127.0.0.1:1941/app3/s3 null null", connection());
        assertEquals(url, settings.getAutoConfigUrl());

        String report = settings.getDiagnosticsReport();
        for (String part : new String[] {"-- App Version", "-- Device and Platform", "Stream Name: s3", url}) {
            assertTrue(part, report.contains(part));
        }

        made.setVideoBitRateIndex(3);
        Intent outOfRange = new Intent(Intent.ACTION_VIEW, Uri.parse(made.getAutoConfigUrl()));
        // Bitrate index 3 is past the range here, and fromIntent yields index 1 instead.
        assertEquals(1, StreamSettings.fromIntent(this.activity, outOfRange).getVideoBitRateIndex().intValue());

        // What a URI leaves out keeps its stored value.
        StreamSettings partial = StreamSettings.fromIntent(this.activity, new Intent(Intent.ACTION_VIEW, Uri.parse("mediallive://configure?publishStream=s4")));
        // Host, port and application come from the earlier launch; only the stream name changes.
        assertEquals("127.0.0.1 1941 app3 s4", partial.getHost() + " " + partial.getPort() + " " + partial.getApplication() + " " + partial.getStreamName());
    }

    @Test
    public void keyFrameIntervalStoredInSecondsByOlderVersionsBecomesFrames() {
        // Stored as version 50 with a 2 second interval at 25 frames per second, it reads back as
        // 2 × 25 = 50 frames, the product StreamUtils.convertKeyFrameInterval gives.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("preferencesVersion", 50).putInt("keyFrameInterval", 2).putInt("videoFrameRate", 25).commit();
        assertEquals(50, (int) new StreamSettings(RuntimeEnvironment.getApplication()).getKeyFrameInterval());
    }
}
