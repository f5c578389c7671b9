package com.lanteza.gocoder.device;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview. SKELETON: to be written.
 */
public class CameraRenderer implements GLSurfaceView.Renderer {

    public CameraRenderer(CameraFrame cameraFrame) {
    }

    public SurfaceTexture getSurfaceTexture() {
        return null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
