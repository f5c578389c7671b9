/*
 * Drives MainActivity end to end under Robolectric. setUp gives it a camera, encoders and a
 * microphone through TestDevice, starts RtmpTestServer and saves its loopback address, and each
 * test then calls the click handlers with a null view. Work on the app's own threads is reached by
 * sleeping and idling the main looper in turns, and later() spaces clicks apart. Results are read
 * from dialogs, toasts and views, and from the tags and metadata the server recorded under each
 * stream name.
 */
package com.lanteza.gocoder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;

import com.lanteza.gocoder.broadcast.RtmpTestServer;
import com.lanteza.gocoder.device.CameraRenderer;
import com.medial.mediallive.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Streaming through MainActivity to nginx on loopback, with the device played by Robolectric's shadows. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Runs before every test; the host and port are saved before launch so the activity reads them
     * when it starts.
     */
    @Before
    public void setUp() throws Exception {
        TestDevice.addBackCamera();
        TestDevice.addEncoders();
        TestDevice.addMicrophone();
        RtmpTestServer.start();
        settings().setHost("127.0.0.1").setPort(RtmpTestServer.PORT).savePreferences();
    }

    private static StreamSettings settings() {
        return new StreamSettings(RuntimeEnvironment.getApplication());
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the renderer's surface
        // callback is then called through reflection, and later() runs what the app posted in
        // reply.
        this.controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        this.activity = this.controller.get();
        ((CameraRenderer) ReflectionHelpers.getField(this.activity.cameraView, "renderer")).onSurfaceCreated(null, null);
        later();
    }

    /** Runs what the app posted for the next two seconds, so the next click is allowed. */
    private static void later() {
        // idleFor advances the looper clock and runs each task falling due in that window; the 100
        // ms past two seconds is a margin over a two-second delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    private void await(int state) throws InterruptedException {
        // Polls up to 1000 times, about ten seconds: the sleep lets background threads progress
        // and idle() runs what they posted to the main thread; on timeout the assertion reports
        // the state actually reached.
        for (int i = 0; i < 1000 && this.activity.getAppState() != state; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(state, this.activity.getAppState());
    }

    private static String progress() {
        // The cast assumes the latest dialog is a ProgressDialog; String.valueOf turns its
        // CharSequence message into a String for assertEquals.
        return String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    private static String error() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private void startStream(String toast) throws InterruptedException {
        // The progress message is checked right after the click; later() then lets the start
        // proceed and await(3) waits for the app state to read 3 before the toast is checked.
        this.activity.onToggleStream((View) null);
        assertEquals("Connecting...", progress());
        later();
        await(3);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private void stopStream() throws InterruptedException {
        later();
        this.activity.onToggleStream((View) null);
        assertEquals("Disconnecting...", progress());
        later();
        await(0);
    }

    /** Hands the camera preview frames until the encoder has written some. */
    private void previewFrames() throws InterruptedException {
        // Waits up to about five seconds for broadcasting, then pushes five blank frames 50 ms
        // apart; 1280 * 720 * 3 / 2 = 1,382,400 bytes, one YUV 4:2:0 frame at 12 bits per pixel.
        for (int i = 0; i < 500 && !this.activity.cameraView.isBroadcasting(); i++) {
            Thread.sleep(10);
        }
        Camera camera = this.activity.activeCamera.getCamera();
        for (int i = 0; i < 5; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
            Thread.sleep(50);
        }
    }

    /** The recorded stream's tags, each as its type and its body's first two bytes, e.g. "8:af01". */
    private static List<String> recording(String stream) throws Exception {
        List<String> tags = new ArrayList<>();
        for (RtmpTestServer.Tag tag : RtmpTestServer.recording(stream)) {
            // Silent means every byte after the first two is zero, so a two-byte body counts as
            // silent and a shorter one fails at body[1].
            boolean silent = true;
            for (int i = 2; i < tag.body.length; i++) {
                silent &= tag.body[i] == 0;
            }
            // %02x prints a Byte as two unsigned hex digits, so (byte) 0xAF gives af; a body af 01
            // 00 00 becomes "8:af01 silent".
            tags.add(tag.type + String.format(":%02x%02x", tag.body[0], tag.body[1]) + (silent ? " silent" : ""));
        }
        return tags;
    }

    private int drawable(int id) {
        // Gives the resource id the current drawable was created from, for comparing icons with
        // R.drawable ids.
        return shadowOf(((ImageView) this.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void streamsCameraAndMicrophoneMutesStopsAndStartsAgain() throws Exception {
        settings().setStreamName("full").savePreferences();
        launch(null);
        startStream("Streaming started");
        assertEquals(View.VISIBLE, this.activity.findViewById(R.id.wgStreamingTimer).getVisibility());
        assertEquals(R.drawable.stop_recording_selector, drawable(R.id.icToggleStreaming));
        assertEquals("127.0.0.1", this.activity.getSharedPreferences("host_config", Context.MODE_PRIVATE).getString("host", null));
        View meter = this.activity.findViewById(R.id.wgAudioLevelMeter);
        assertEquals(16, (int) ReflectionHelpers.getField(meter, "state"));
        previewFrames();
        // AMF encodes every number as a double, so each expected value is a double literal for
        // equals to match.
        Map<?, ?> metadata = RtmpTestServer.metadata("full");
        assertEquals(1280.0, metadata.get("width"));
        assertEquals(720.0, metadata.get("height"));
        assertEquals(30.0, metadata.get("framerate"));
        assertEquals(2500.0, metadata.get("videodatarate"));
        assertEquals(64.0, metadata.get("audiodatarate"));
        assertEquals(44100.0, metadata.get("audiosamplerate"));
        assertEquals(2.0, metadata.get("audiochannels"));
        assertEquals("Live Streamer", metadata.get("author"));
        assertEquals("Live stream", metadata.get("title"));
        assertTrue(metadata.containsKey("broadcastDate"));

        later();
        this.activity.onToggleMute((View) null);
        assertEquals(R.drawable.ic_icon_mic_off, drawable(R.id.icMicrophone));
        assertEquals(17, (int) ReflectionHelpers.getField(meter, "state"));
        Thread.sleep(500);
        stopStream();
        List<String> tags = recording("full");
        // Type 8 tags are audio and type 9 video. Silent tags show mute zeroed the samples: the
        // AAC encoder copies its input's first 16 bytes, and TestDevice's square wave is only 0x40
        // or 0xC0.
        assertEquals("8:af00", tags.stream().filter(t -> t.startsWith("8:")).findFirst().get());
        assertTrue(tags.contains("8:af01"));
        assertTrue(tags.contains("8:af01 silent"));
        assertEquals("9:1700", tags.stream().filter(t -> t.startsWith("9:")).findFirst().get());
        assertTrue(tags.contains("9:1701"));

        // Mute ends with the stream; the meter shows again.
        later();
        // The same stream name again; no silent tag in it shows mute did not carry into the new
        // session.
        startStream("Streaming started");
        assertEquals(View.VISIBLE, meter.getVisibility());
        Thread.sleep(300);
        stopStream();
        tags = recording("full");
        assertTrue(tags.contains("8:af01") && !tags.contains("8:af01 silent"));
    }

    @Test
    public void cameraSwitchWhileStreamingTurnsFramesForTheOpenCamera() throws Exception {
        TestDevice.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, false, 0, 1280, 720);
        settings().setStreamName("switch").savePreferences();
        launch(null);
        startStream("Streaming started");
        previewFrames();
        later();
        this.activity.onSwitchCamera(null);
        assertEquals("front", this.activity.activeCamera.toString());
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        frame[0] = 1;
        // The frame is 1280 wide and 720 tall with only byte 0 set; turned a quarter it is 720
        // wide and 1280 tall, so its bottom-left byte is row 1279, column 0, index 1279 * 720 =
        // 920,880.
        shadowOf(this.activity.activeCamera.getCamera()).invokePreviewCallback(frame);
        // The front camera, mounted at 270 degrees, turns its top-left pixel to the bottom-left.
        assertEquals(1, TestDevice.videoInputs.get(TestDevice.videoInputs.size() - 1)[1279 * 720]);
        this.activity.onLowMemory();
        await(0);
    }

    @Test
    public void audioOnlyAndVideoOnlyStreamsCarryOnlyTheirKind() throws Exception {
        settings().setStreamName("audio").setVideoEnabled(false).savePreferences();
        launch(null);
        startStream("Streaming started (audio only)");
        Thread.sleep(300);
        stopStream();
        assertTrue(recording("audio").stream().allMatch(t -> t.startsWith("8:")));

        // The activity is running, so its own settings object is changed and saved before the next
        // start.
        this.activity.settings.setStreamName("video").setVideoEnabled(true).setAudioEnabled(false).savePreferences();
        later();
        startStream("Streaming started (video only)");
        previewFrames();
        stopStream();
        List<String> tags = recording("video");
        assertTrue(tags.contains("9:1701") && tags.stream().allMatch(t -> t.startsWith("9:")));
    }

    @Test
    public void refusedAndFailedStartsEndIdleWithTheirError() throws Exception {
        launch(null);
        this.activity.settings.setHost(" ").savePreferences();
        this.activity.onToggleStream((View) null);
        assertEquals("You must specify a host in the connection settings", error());

        // Port 0 binds a free loopback port; closing it at once leaves nothing listening, so
        // connecting there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        this.activity.settings.setHost("127.0.0.1").setPort(closed.getLocalPort()).savePreferences();
        startFailing("Could not connect");

        // adobeServer returns the port of a server that checks the password secret; here the wrong
        // one is sent.
        this.activity.settings.setUserName("bob").setPassword("wrong").setPort(RtmpTestServer.adobeServer("secret", "")).savePreferences();
        startFailing("The server refused");

        // The right password publishes; the server then drops the connection.
        this.activity.settings.setPassword("secret").setPort(RtmpTestServer.adobeServer("secret", "")).savePreferences();
        startFailing("The connection was lost");
        assertEquals("Streaming started", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.streamSession.isRunning());

        later();
        shadowOf((ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        this.activity.onToggleStream((View) null);
        assertEquals("You must be connected to a network", error());
    }

    /**
     * Polls up to about ten seconds until the latest alert starts with the message; the assertion
     * prints the actual message on failure, then state 0 is awaited.
     */
    private void startFailing(String message) throws InterruptedException {
        later();
        this.activity.onToggleStream((View) null);
        later();
        for (int i = 0; i < 1000 && !error().startsWith(message); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(error(), error().startsWith(message));
        await(0);
    }

    @Test
    public void autoStartAndAStartThatAPauseOvertookStayBehindTheEula() throws Exception {
        // The click and pause come before later() runs the posted work; after the pause the state
        // must read -1, and resuming with the same intent leaves no dialog showing, no session and
        // state 0.
        Intent autoStart = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("autoStart", true);
        launch(autoStart);
        this.activity.onToggleStream((View) null);
        this.controller.pause();
        later();
        assertEquals(-1, this.activity.getAppState());
        this.controller.newIntent(autoStart);
        this.controller.resume();
        later();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MainActivity.streamSession.isRunning());
        assertEquals(0, this.activity.getAppState());
    }

    /** A microphone that takes no format. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        /**
         * Makes AudioRecord.getMinBufferSize report ERROR_BAD_VALUE for every format.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void startWithoutAMicrophoneEndsIdleWithItsErrorAndNoCrash() throws Exception {
        List<String> crashed = new ArrayList<>();
        // Records the name of each thread that dies uncaught; the 200 ms sleep gives them time to
        // fail, and the handler is reset before the assertion so it does not outlive the test.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.add(thread.getName()));
        settings().setVideoEnabled(false).savePreferences();
        launch(null);
        startFailing("Could not initialize the audio recorder");
        Thread.sleep(200);
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(new ArrayList<>(), crashed);
    }

    @Test
    public void shareSendsTheUrlAndTheChooserStopsTheStream() throws Exception {
        // Both {app} and the upper-case {STREAM} are replaced, and the message gets host and port
        // with the filled URL after Watch it at.
        settings().setStreamName("share").setSharingUrl("http://example.com/{app}/{STREAM}")
                .setSharingMessage("Live on {host}:{port}").savePreferences();
        launch(null);
        startStream("Streaming started");
        this.activity.onShareURL(null);
        // The started activity is a chooser; the share intent travels in its EXTRA_INTENT.
        Intent sent = shadowOf(this.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Live on 127.0.0.1:19350 Watch it at http://example.com/live/share", sent.getStringExtra(Intent.EXTRA_TEXT));

        Camera camera = this.activity.activeCamera.getCamera();
        // The camera is read before pausing because activeCamera is null afterwards; pausing must
        // end at state -1 with the camera released.
        this.controller.pause();
        await(-1);
        assertTrue(shadowOf(camera).isReleased());
        assertNull(this.activity.activeCamera);
    }
}
