/*
 * Robolectric tests that launch MainActivity over fake cameras and encoders registered through
 * TestDevice and check preview sizing, frame rotation and encoding, encoder failure, camera
 * switching, torch, tap focus and JPEG frame capture. Each test registers devices before start,
 * which builds the activity, drives the GL renderer's surface creation by hand and idles the main
 * looper. Streaming tests go through the static MainActivity.streamSession with a lambda as the
 * sink and audio turned off, so only video frames arrive.
 */
package com.lanteza.gocoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanteza.gocoder.device.CameraRenderer;
import com.medial.mediallive.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Waiting on the GL thread before calling onSurfaceCreated, then idling two seconds, lets work
     * posted after the texture is made run before any assertion.
     */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForGl(activity);
        // Plays the GL thread, which makes the preview texture.
        ((CameraRenderer) ReflectionHelpers.getField(activity.cameraView, "renderer")).onSurfaceCreated(null, null);
        idle(Duration.ofSeconds(2));
        return activity;
    }

    private static void waitForGl(MainActivity activity) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // Queues a countdown on the GL thread; events queued before it there have run once it
        // fires, and the five-second limit fails the test instead of hanging.
        activity.cameraView.queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the duration and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static Camera camera(MainActivity activity) {
        return activity.activeCamera.getCamera();
    }

    private static int image(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int drawnRects(MainActivity activity) {
        Canvas canvas = new Canvas();
        activity.focusIndicator.draw(canvas);
        // Counts rectangles drawn onto a fresh canvas: 1 while the focus square is showing, 0 when
        // hidden.
        return shadowOf(canvas).getRectPaintHistoryCount();
    }

    private static void tap(MainActivity activity, long time) {
        // Down and up at the same time and point make one tap at (100, 100).
        activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void previewOpensAtLargestPresetTheCameraFills() throws Exception {
        // The trailing numbers are width-height pairs of preview sizes; the larger, 640x480, is
        // expected.
        TestDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, true, 1, 320, 240, 640, 480);
        MainActivity activity = start();
        Camera.Size size = camera(activity).getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        // Index 4 is the stored frame preset; the options test selects the same index and gets
        // 640x480 at 1000 kbps.
        assertEquals(4, PreferenceManager.getDefaultSharedPreferences(activity).getInt("frameParameters", -1));
        assertEquals("1000 kbps", ((TextView) activity.findViewById(R.id.txtVideoBitrate)).getText().toString());
        assertTrue(activity.findViewById(R.id.icToggleTorch).isEnabled());
    }

    @Test
    public void previewFramesAreTurnedUprightAndEncoded() throws Exception {
        // A 4x2 camera keeps frames tiny: 8 luma bytes and 4 chroma bytes.
        TestDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, false, 0, 4, 2);
        TestDevice.addEncoders();
        MainActivity activity = start();
        List<byte[]> frames = new ArrayList<>();
        MainActivity.streamSession.getEncoderConfig().setAudioEnabled(false);
        MainActivity.streamSession.start((timestamp, data, length) -> frames.add(Arrays.copyOf(data, length)));
        waitForGl(activity);
        // A portrait frame of a back camera mounted at 90 degrees turns clockwise; NV21 becomes NV12.
        shadowOf(camera(activity)).invokePreviewCallback(new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21});
        // An all-zero second frame follows so the sink gets a second output after the key frame.
        shadowOf(camera(activity)).invokePreviewCallback(new byte[12]);
        MainActivity.streamSession.stop();
        // Trace: luma rows 0 1 2 3 and 4 5 6 7 turned clockwise read 4 0, 5 1, 6 2, 7 3, and each
        // chroma pair 10 11 and 20 21 is swapped from V,U to U,V order.
        assertArrayEquals(new byte[] {4, 0, 5, 1, 6, 2, 7, 3, 11, 10, 21, 20}, TestDevice.videoInputs.get(0));
        assertArrayEquals(TestDevice.KEY_FRAME, frames.get(0));
        assertArrayEquals(TestDevice.DELTA_FRAME, frames.get(1));
    }

    @Test
    public void missingEncoderStopsTheStreamWithAnError() throws Exception {
        // No encoders are registered here, so the first frame finds none.
        TestDevice.addBackCamera();
        MainActivity activity = start();
        MainActivity.streamSession.getEncoderConfig().setAudioEnabled(false);
        MainActivity.streamSession.start((timestamp, data, length) -> fail());
        waitForGl(activity);
        // 1280 × 720 × 3 / 2 = 1382400 bytes, one full NV21 frame at 1280x720.
        shadowOf(camera(activity)).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        // Runs messages already due on the main looper so the error's effects are visible.
        idle(Duration.ZERO);
        assertFalse(MainActivity.streamSession.isRunning());
        assertEquals("No H.264 encoder that takes YUV420 frames was found",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void switchOpensTheOtherCameraWhenItHasTheStreamedSize() throws Exception {
        TestDevice.addBackCamera();
        TestDevice.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, false, 0, 320, 240, 640, 480);
        MainActivity activity = start();
        ImageView button = activity.findViewById(R.id.icSwitchCamera);
        assertTrue(button.isEnabled());
        activity.setAppState(3);
        assertFalse(button.isEnabled());
        activity.setAppState(0);
        activity.onSwitchCamera(button);
        assertEquals("front", activity.activeCamera.toString());
        assertTrue(shadowOf(camera(activity)).isPreviewing());
        activity.setAppState(3);
        assertTrue(button.isEnabled());
    }

    @Test
    public void torchTurnsOnAndOff() throws Exception {
        TestDevice.addBackCamera();
        MainActivity activity = start();
        activity.onToggleTorch(null);
        assertEquals("torch", camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.flash_on_selector, image(activity, R.id.icToggleTorch));
        idle(Duration.ofSeconds(1));
        activity.onToggleTorch(null);
        assertEquals("off", camera(activity).getParameters().getFlashMode());
        assertEquals(R.drawable.flash_off_selector, image(activity, R.id.icToggleTorch));
    }

    @Test
    public void tapFocusesAndDoubleTapTogglesContinuousFocus() throws Exception {
        TestDevice.addBackCamera();
        MainActivity activity = start();
        tap(activity, SystemClock.uptimeMillis());
        // Half a second is within the indicator's one-second show time, so the square is still
        // drawn.
        idle(Duration.ofMillis(500));
        assertEquals("indicator drawn", 1, drawnRects(activity));
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
        // The tap at (100, 100), turned back by the back camera's 90 degrees, in the sensor's square
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        Rect area = camera(activity).getParameters().getFocusAreas().get(0).rect;
        // Display space maps to -1000..1000: on an 800 px tall, 480 px wide display, x = 200000 /
        // 800 - 1000 = -750 and y = 1000 - 200000 / 480 ≈ 583, so the area must cover (-750, 583).
        assertTrue(area.toString(), area.contains(Math.round(200000f / display.heightPixels - 1000),
                Math.round(1000 - 200000f / display.widthPixels)));
        shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));
        long time = SystemClock.uptimeMillis();
        // Two taps 100 ms apart make a double tap; the next pair starts a second later so it is
        // not paired with this one.
        tap(activity, time);
        tap(activity, time + 100);
        assertEquals("Continuous focus off", ShadowToast.getTextOfLatestToast());
        tap(activity, time + 1000);
        tap(activity, time + 1100);
        assertEquals("Continuous focus on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraWithoutTorchOrFocusAreasIgnoresThem() throws Exception {
        TestDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, false, 0, 320, 240);
        MainActivity activity = start();
        assertFalse(activity.findViewById(R.id.icToggleTorch).isEnabled());
        tap(activity, SystemClock.uptimeMillis());
        idle(Duration.ofMillis(500));
        // This camera has neither torch nor focus areas, so the tap draws no square.
        assertEquals(0, drawnRects(activity));
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());
    }

    @Test
    public void frameCaptureSendsEveryOtherFrameAsScaledJpeg() throws Exception {
        TestDevice.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, false, 0, 320, 240);
        MainActivity activity = start();
        List<byte[]> jpegs = new ArrayList<>();
        // Asks for JPEGs fitting 160x160 from every second frame; of three frames, the first and
        // third are sent.
        activity.cameraView.startFrameCapture(160, 160, 2, true, jpegs::add);
        for (int i = 0; i < 3; i++) {
            shadowOf(camera(activity)).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        }
        assertEquals(2, jpegs.size());
        Bitmap jpeg = BitmapFactory.decodeByteArray(jpegs.get(0), 0, jpegs.get(0).length);
        // 320x240 scaled to fit 160 gives 160x120, turned upright for portrait to 120 wide by 160
        // tall.
        assertEquals("upright in portrait", 120, jpeg.getWidth());
        assertEquals(160, jpeg.getHeight());
    }
}
