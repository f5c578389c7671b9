package com.lanteza.gocoder.device;

import android.hardware.Camera;
import android.os.Handler;

import com.lanteza.gocoder.sink.MediaSink;

/**
 * The video encoder. SKELETON: to be written.
 */
public class CameraFrame implements Camera.PreviewCallback {

    public CameraFrame(CameraView cameraView) {
    }

    public void setOutput(MediaSink output) {
    }

    public void setEventHandler(Handler handler) {
    }

    public void configureFrame(int width, int height, int frameRate) {
    }

    public void setVideoFrameRotationEnabled(boolean enabled) {
    }

    public boolean is360CaptureTypeApplicable() {
        return false;
    }

    public void setDisplayOrientation(int displayOrientation) {
    }

    public void release() {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
    }
}
