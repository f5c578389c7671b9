package com.lanteza.gocoder.device;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

import com.lanteza.gocoder.util.Dimensions;
import com.lanteza.gocoder.util.FrameSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A device camera: what it supports, read once from its parameters, and the open camera's
 * preview, torch and focus
 */
public class CameraDevice {

    private final int id;
    private final Camera.CameraInfo info = new Camera.CameraInfo();
    private final List<FrameSize> supportedFrameSizes = new ArrayList<FrameSize>();
    private final boolean torchSupported;
    private final boolean continuousFocusSupported;
    private final boolean focusAreaSupported;

    private Context context;
    private Camera camera = null;
    private FrameSize frameSize = null;
    private boolean torchOn = false;
    private boolean continuousFocus = false;
    private boolean focusLocked = false;

    /**
     * The number of cameras on the device
     */
    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Opens the camera once to read what it supports.
     *
     * @param id The camera's id.
     * @throws RuntimeException when the camera cannot be opened.
     */
    public CameraDevice(int id) {
        this.id = id;
        Camera.getCameraInfo(id, this.info);
        Camera probe;
        try {
            probe = Camera.open(id);
        } catch (RuntimeException ex) {
            throw new RuntimeException("Could not open the " + describe(this.info) + " camera", ex);
        }
        try {
            Camera.Parameters parameters = probe.getParameters();
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                this.supportedFrameSizes.add(new FrameSize(size.width, size.height));
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            this.torchSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            List<String> focusModes = parameters.getSupportedFocusModes();
            this.continuousFocusSupported = focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            this.focusAreaSupported = parameters.getMaxNumFocusAreas() > 0;
        } finally {
            probe.release();
        }
    }

    private static String describe(Camera.CameraInfo info) {
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
    }

    public int getId() {
        return this.id;
    }

    /**
     * "front" or "back"
     */
    @Override
    public String toString() {
        return describe(this.info);
    }

    /**
     * Indicates whether the camera is open
     */
    public boolean isActive() {
        return this.camera != null;
    }

    /**
     * The preview sizes the camera supports
     */
    public List<FrameSize> getSupportedFrameSizes() {
        return Collections.unmodifiableList(this.supportedFrameSizes);
    }

    /**
     * The supported size nearest to the given one
     */
    public FrameSize getClosestFrameSize(int width, int height) {
        FrameSize result = null;
        int best = Integer.MAX_VALUE;
        for (FrameSize size : this.supportedFrameSizes) {
            int distance = Math.abs(size.getWidth() - width) + Math.abs(size.getHeight() - height);
            if (distance < best) {
                best = distance;
                result = size;
            }
        }
        return result;
    }

    /**
     * The preview size last set, or null before the camera was opened
     */
    public FrameSize getFrameSize() {
        return this.frameSize;
    }

    /**
     * The size of the captured picture, in whose coordinates focusAt takes its point
     */
    public Dimensions getCaptureSize() {
        return this.frameSize;
    }

    /**
     * Opens the camera at the given preview size and frame rate, with continuous focus where it
     * is supported. A camera already open is released first.
     *
     * @return false when the camera could not be opened.
     */
    public boolean open(Context context, int width, int height, int frameRate) {
        this.context = context;
        release();
        try {
            this.camera = Camera.open(this.id);
            Camera.Parameters parameters = this.camera.getParameters();
            parameters.setPreviewFrameRate(frameRate);
            if (this.continuousFocusSupported) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            this.camera.setParameters(parameters);
            this.continuousFocus = this.continuousFocusSupported;
            this.torchOn = false;
            this.focusLocked = false;
            setPreviewSize(width, height);
            updateDisplayOrientation();
            return true;
        } catch (RuntimeException ex) {
            release();
            return false;
        }
    }

    public Camera getCamera() {
        return this.camera;
    }

    /**
     * Releases the open camera; the torch goes off with it.
     */
    public void release() {
        if (this.camera != null) {
            this.camera.setPreviewCallback(null);
            this.camera.release();
        }
        this.camera = null;
        this.torchOn = false;
        this.focusLocked = false;
    }

    /**
     * Sets the preview size of the open camera.
     */
    public void setPreviewSize(int width, int height) {
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setPreviewSize(width, height);
        this.camera.setParameters(parameters);
        this.frameSize = new FrameSize(width, height);
    }

    /**
     * Turns the preview upright for the display's rotation and the camera's facing.
     */
    public void updateDisplayOrientation() {
        if (this.camera != null && this.context != null) {
            this.camera.setDisplayOrientation(getDisplayOrientation());
        }
    }

    /**
     * The clockwise rotation, in degrees, that turns the camera's picture upright on the display
     */
    public int getDisplayOrientation() {
        int rotation = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        if (this.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (this.info.orientation + degrees) % 360) % 360;
        }
        return (this.info.orientation - degrees + 360) % 360;
    }

    public boolean hasTorch() {
        return this.torchSupported;
    }

    public boolean isTorchOn() {
        return this.torchOn;
    }

    /**
     * Turns the torch of the open camera on or off.
     */
    public void toggleTorch() {
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setFlashMode(this.torchOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        this.camera.setParameters(parameters);
        this.torchOn = !this.torchOn;
    }

    public boolean supportsContinuousFocus() {
        return this.continuousFocusSupported;
    }

    public boolean isContinuousFocus() {
        return this.continuousFocus;
    }

    /**
     * Turns continuous focus of the open camera on, or off (back to auto focus).
     */
    public void setContinuousFocus(boolean continuousFocus) {
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setFocusMode(continuousFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                : Camera.Parameters.FOCUS_MODE_AUTO);
        this.camera.setParameters(parameters);
        this.continuousFocus = continuousFocus;
    }

    public boolean supportsFocusArea() {
        return this.focusAreaSupported;
    }

    /**
     * Indicates whether a focus run asked by focusAt is under way
     */
    public boolean isFocusLocked() {
        return this.focusLocked;
    }

    /**
     * Focuses on the area around a tapped point. Continuous focus, if on, resumes once the run
     * ends.
     *
     * @param x The point's x on the display, mirrored, from the capture width at the left to 0.
     * @param y The point's y on the display, mirrored, from the capture height at the top to 0.
     */
    public void focusAt(float x, float y) {
        // The point in the display's -1000..1000 square is turned back by the display orientation,
        // then mirrored back for a front camera, into the sensor's square.
        double viewX = 1000 - x / this.frameSize.getWidth() * 2000;
        double viewY = 1000 - y / this.frameSize.getHeight() * 2000;
        double turn = Math.toRadians(getDisplayOrientation());
        double sensorX = viewX * Math.cos(turn) + viewY * Math.sin(turn);
        int centerX = (int) Math.round(this.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -sensorX : sensorX);
        int centerY = (int) Math.round(viewY * Math.cos(turn) - viewX * Math.sin(turn));
        int left = Math.max(-1000, Math.min(800, centerX - 100));
        int top = Math.max(-1000, Math.min(800, centerY - 100));
        Camera.Parameters parameters = this.camera.getParameters();
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(left, top, left + 200, top + 200), 1000)));
        this.camera.setParameters(parameters);
        this.focusLocked = true;
        this.camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera focusedCamera) {
                focusLocked = false;
                if (camera != null && continuousFocus) {
                    setContinuousFocus(true);
                }
            }
        });
    }
}
