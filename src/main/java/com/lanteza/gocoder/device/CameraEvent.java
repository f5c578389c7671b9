package com.lanteza.gocoder.device;

/**
 * Events a camera view reports to its listener
 */
public enum CameraEvent {
    ON_CAMERA_OPENED
}
