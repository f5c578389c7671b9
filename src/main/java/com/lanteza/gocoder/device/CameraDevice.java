package com.lanteza.gocoder.device;

import android.content.Context;
import android.hardware.Camera;

import com.lanteza.gocoder.util.Dimensions;
import com.lanteza.gocoder.util.FrameSize;

import java.util.List;

/**
 * A device camera. SKELETON: to be written.
 */
public class CameraDevice {

    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    public CameraDevice(int id) {
    }

    public int getId() {
        return 0;
    }

    public boolean isActive() {
        return false;
    }

    public List<FrameSize> getSupportedFrameSizes() {
        return null;
    }

    public FrameSize getClosestFrameSize(int width, int height) {
        return null;
    }

    public FrameSize getFrameSize() {
        return null;
    }

    public Dimensions getCaptureSize() {
        return null;
    }

    public boolean open(Context context, int width, int height, int frameRate) {
        return false;
    }

    public Camera getCamera() {
        return null;
    }

    public void release() {
    }

    public void setPreviewSize(int width, int height) {
    }

    public void updateDisplayOrientation() {
    }

    public boolean hasTorch() {
        return false;
    }

    public boolean isTorchOn() {
        return false;
    }

    public void toggleTorch() {
    }

    public boolean supportsContinuousFocus() {
        return false;
    }

    public boolean isContinuousFocus() {
        return false;
    }

    public void setContinuousFocus(boolean continuousFocus) {
    }

    public boolean supportsFocusArea() {
        return false;
    }

    public boolean isFocusLocked() {
        return false;
    }

    public void focusAt(float x, float y) {
    }
}
