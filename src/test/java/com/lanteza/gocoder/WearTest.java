/*
 * Exercises the exchange between MainActivity and a connected watch through WatchLink. The watch
 * side is played by sending messages under a path with fromWatch and idling the main looper, and
 * what the phone sent back is read from WatchLink.received() by path. Most checks parse the latest
 * /app_info message as JSON. setUp registers a back camera with a torch and a front camera without
 * one, so the torch and camera switch both have something to report.
 */
package com.lanteza.gocoder;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.hardware.Camera;

import com.lanteza.gocoder.device.CameraRenderer;
import com.lanteza.gocoder.device.wear.WearAppInfo;
import com.lanteza.watchlink.WatchLink;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The watch, played through the watch link stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WearTest {

    @Before
    public void setUp() {
        TestDevice.addBackCamera();
        TestDevice.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, false, 0, 320, 240, 640, 480, 1280, 720);
        // Every test starts with a watch named watch connected; noWatchNothingSent replaces it
        // with none.
        WatchLink.connectWatch("watch");
    }

    @Test
    public void stateMuteTorchAndCameraReachWatch() throws Exception {
        MainActivity a = start();
        JSONObject info = lastInfo();
        // The back camera has a torch and a second camera exists, so hasTorch and canSwitchCamera
        // both start true.
        assertTrue(info.getBoolean("videoEnabled") && info.getBoolean("audioEnabled") && info.getBoolean("hasTorch"));
        assertTrue(info.getBoolean("canSwitchCamera") && info.getJSONObject("displaySize").getInt("width") > 0);
        a.setAppState(3);
        assertEquals(3, lastInfo().getInt("appState"));
        assertTrue(lastInfo().getBoolean("broadcasting"));
        a.setAppState(0);
        // Opens the camera at 640x480 and 30 fps so the torch and switch have a live camera to act
        // on.
        a.activeCamera.open(a, 640, 480, 30);
        later();
        a.onToggleMute(null);
        assertTrue(lastInfo().getBoolean("muted"));
        later();
        a.onToggleTorch(null);
        assertTrue(lastInfo().getBoolean("torchOn"));
        later();
        a.onSwitchCamera(null);
        // After switching to the front camera, which has no torch, the watch is told hasTorch is
        // false.
        assertFalse(lastInfo().getBoolean("hasTorch"));
    }

    @Test
    public void noWatchNothingSent() {
        WatchLink.connectWatch(null);
        MainActivity a = start();
        a.setAppState(1);
        // With no watch connected there is no node, and setting the state sends nothing.
        assertNull(a.wearService.getConnectedNode());
        assertTrue(WatchLink.received().isEmpty());
    }

    @Test
    public void watchTogglesTorchMuteAndCamera() throws Exception {
        MainActivity a = start();
        a.activeCamera.open(a, 640, 480, 30);
        later();
        command(false, false, true);
        assertTrue(a.activeCamera.isTorchOn());
        a.setAppState(3);
        later();
        command(true, true, true);
        assertTrue(a.buildWearAppInfo().isMuted());
        a.setAppState(0);
        later();
        // Switching from the watch must send exactly two more /app_info messages; the count is
        // taken right before.
        int sent = sent("/app_info").size();
        fromWatch("/switch_camera", "");
        assertEquals(1, a.activeCamera.getId());
        assertEquals(sent + 2, sent("/app_info").size());
    }

    @Test
    public void watchStartsAndStopsStream() {
        MainActivity a = start();
        a.settings.setHost("127.0.0.1");
        a.settings.savePreferences();
        later();
        command(true, false, false);
        assertEquals("Connecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        a.setAppState(3);
        later();
        command(false, false, false);
        assertEquals("Disconnecting...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void watchStartWithoutHostShowsError() {
        MainActivity a = start();
        later();
        command(true, false, false);
        assertEquals("You must specify a host in the connection settings",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, a.getAppState());
    }

    @Test
    public void watchPreviewGetsJpegFrames() throws Exception {
        MainActivity a = start();
        ReflectionHelpers.<CameraRenderer>getField(a.cameraView, "renderer").onSurfaceCreated(null, null);
        fromWatch("/display_size", "{\"width\":320,\"height\":320}");
        // The /display_size message starts frame capture; await idles until a camera is open.
        Camera camera = await(() -> a.activeCamera.getCamera());
        Camera.Size size = camera.getParameters().getPreviewSize();
        for (int i = 0; i < 8; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        }
        byte[] jpeg = await(() -> sent("/frame").isEmpty() ? null : sent("/frame").get(0));
        // 0xFFD8 is the JPEG start-of-image marker in the first two bytes.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        // Capture goes on after the watch switches the camera.
        int frames = sent("/frame").size();
        later();
        fromWatch("/switch_camera", "");
        Camera front = await(() -> a.activeCamera.getId() == 1 ? a.activeCamera.getCamera() : null);
        shadowOf(front).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // Switching sends no frame itself, so one preview frame from the front camera adds exactly
        // one.
        assertEquals(frames + 1, sent("/frame").size());
    }

    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Lets the next action pass the one-second click guard. */
    private static void later() {
        // Advances only the system clock by a second; nothing posted runs here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    private static void command(boolean broadcasting, boolean muted, boolean torchOn) {
        WearAppInfo info = new WearAppInfo("watch");
        info.setBroadcasting(broadcasting);
        info.setMuted(muted);
        info.setTorchOn(torchOn);
        fromWatch("/app_info", info.toJSON().toString());
    }

    private static void fromWatch(String path, String data) {
        WatchLink.sendToPhone(path, data.getBytes());
        shadowOf(getMainLooper()).idle();
    }

    private static List<byte[]> sent(String path) {
        List<byte[]> data = new ArrayList<>();
        for (WatchLink.Message message : WatchLink.received()) {
            if (message.path.equals(path)) {
                data.add(message.data);
            }
        }
        return data;
    }

    private static JSONObject lastInfo() throws Exception {
        List<byte[]> infos = sent("/app_info");
        return new JSONObject(new String(infos.get(infos.size() - 1)));
    }

    /**
     * Idles the looper before each check and returns the first non-null value, re-reading it;
     * after 500 tries, about five seconds, it fails with timed out.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (value.get() != null) {
                return value.get();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
