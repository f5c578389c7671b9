package com.lanteza.gocoder.device;

/**
 * Receives a camera view's events
 */
public interface CameraEventListener {

    void onCameraEvent(CameraEvent event);
}
