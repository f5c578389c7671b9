/*
 * Shows the camera preview in an OpenGL ES 2 view and feeds preview frames to a CameraFrame that
 * encodes them for a MediaSink while broadcasting. The camera opens only once the renderer's
 * SurfaceTexture exists: open stores the device and opens it at once if the texture is there,
 * otherwise onSurfaceTextureAvailable opens it later. startPreview routes preview images to the
 * texture and preview callbacks to cameraFrame. Work on cameraFrame is queued onto the GL thread
 * with queueEvent, so it runs after the calling method returns, and each new texture frame
 * triggers one redraw.
 */
package com.lanteza.gocoder.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.WindowManager;

import com.lanteza.gocoder.broadcast.BroadcastConfig;
import com.lanteza.gocoder.broadcast.VideoBroadcaster;
import com.lanteza.gocoder.sink.MediaSink;
import com.lanteza.gocoder.util.FrameSize;

import java.io.IOException;

public class CameraView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener, VideoBroadcaster {

    private final String tag = this.getClass().getName();

    private Context context;
    private CameraFrame cameraFrame;
    CameraDevice camera;

    /**
     * Passed to camera.open together with width and height.
     */
    private int rotation;
    /**
     * Defaults to true; read when a broadcast starts and by setDisplayOrientation.
     */
    private boolean orientationLocked;
    /**
     * Set on the GL thread once a broadcast is configured and cleared by stopBroadcasting.
     */
    boolean active;

    private boolean enabled;
    /**
     * Preview size requested from the camera; -1 until open or setCameraPreviewSize sets it.
     */
    int width;
    int height;
    /**
     * -1 until setDisplayOrientation is called.
     */
    int displayOrientation;

    CameraRenderer renderer;

    private CameraEventListener listener;

    public CameraView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public CameraView(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }

    private void init(Context ctx) {
        this.context = ctx;
        camera = null;
        width = -1;
        height = -1;
        displayOrientation = -1;
        orientationLocked = true;
        active = false;

        setEGLContextClientVersion(2);
        // Created before the renderer, which takes it as its argument.
        cameraFrame = new CameraFrame(this);
        renderer = new CameraRenderer(cameraFrame);
        listener = null;
        setRenderer(renderer);
        // Draws only when requestRender is called, which onFrameAvailable does for each preview
        // frame.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onPause() {
        // Closing is queued onto the GL thread before the view pauses.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        });
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        context = getContext();
        // Reopens the camera only when the renderer still holds a texture; otherwise nothing opens
        // here.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.getSurfaceTexture() != null) {
                    onSurfaceTextureAvailable(renderer.getSurfaceTexture());
                }
            }
        });
    }

    /**
     * Runs on the calling thread, unlike the queued close in onPause.
     */
    public void release() {
        closeCamera();
        cameraFrame.release();
    }

    /**
     * Called when the preview texture has a new frame; schedules a redraw.
     *
     * @param surfaceTexture The SurfaceTexture that received the frame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isBroadcasting() {
        return active;
    }

    @Override
    public void startBroadcasting(final MediaSink output, final BroadcastConfig config, final Handler handler) {
        this.enabled = true;
        // Locks the screen to the current rotation only if orientationLocked is set; the frame is
        // then configured with the stored preview width and height.
        applyOrientationLock(orientationLocked);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // With a null output nothing is configured and active stays false, so
                // isBroadcasting reports false. config is only read on this branch.
                if(output != null) {
                    cameraFrame.setOutput(output);
                    cameraFrame.setEventHandler(handler);
                    cameraFrame.setEncoderSettings(config.getVideoBitrate(), config.getKeyFrameInterval());
                    cameraFrame.configureFrame(width, height, config.getFrameRate());
                    active = true;
                }
            }
        });
    }

    @Override
    public void stopBroadcasting() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                cameraFrame.setOutput(null);
                cameraFrame.release();
            }
        });

        // Unlocking and clearing active happen at once on the caller's thread, while detaching and
        // releasing the frame run later on the GL thread.
        applyOrientationLock(false);
        if(camera != null)
            camera.updateDisplayOrientation();

        active = false;
    }

    /**
     * The listener is stored immediately; size, rate and rotation are applied later on the GL
     * thread, and rotation is enabled only when requested and cameraFrame reports 360 capture as
     * applicable.
     */
    public void configure(final int width, final int height, final int fps, final boolean rotateImage, final CameraEventListener listener) {
        this.listener = listener;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                cameraFrame.configureFrame(width, height, fps);
                cameraFrame.setVideoFrameRotationEnabled(rotateImage
                        && cameraFrame.is360CaptureTypeApplicable());
            }
        });
    }

    public FrameSize getVideoSize() {
        // null while no camera is set.
        return camera != null ? camera.getFrameSize() : null;
    }

    /**
     * Replaces any current camera. ON_CAMERA_OPENED is queued whether or not the camera opens now.
     * Returns true without opening when no texture exists yet, leaving the open to
     * onSurfaceTextureAvailable; otherwise returns whether the open succeeded.
     */
    public boolean open(CameraDevice camera, int width, int height, int rotation) {
        closeCamera();
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.rotation = rotation;

        queueEvent(new Runnable() {
            @Override
            public void run() {
                notifyEvent(CameraEvent.ON_CAMERA_OPENED);
            }
        });
        return (renderer.getSurfaceTexture() != null) ? openCamera() : true;
    }

    public void closeCamera() {
        // The device is stopped and released only when it holds an underlying camera; the field is
        // cleared in every case.
        if (camera != null && camera.getCamera() != null) {
            camera.getCamera().stopPreview();
            camera.release();
        }
        camera = null;
    }

    /**
     * Stores the size for later opens; a running camera has its preview stopped, resized and
     * restarted.
     */
    public void setCameraPreviewSize(final int width, final int height) {
        this.width = width;
        this.height = height;

        // A camera that open stored before the preview texture existed is not open yet; it takes
        // the new size when it opens.
        if (camera != null && camera.getCamera() != null)
            camera.getCamera().stopPreview();

        queueEvent(new Runnable() {
            @Override
            public void run() {
            }
        });

        // startPreview sets the same size again before restarting.
        if (camera != null && camera.getCamera() != null) {
            camera.setPreviewSize(this.width, this.height);
            startPreview();
        }
    }

    /**
     * Opens with the stored context, size and rotation and starts the preview only on success;
     * returns false when the open fails or no camera is set.
     */
    private boolean openCamera() {
        boolean result = false;
        if (camera != null && camera.open(context, width, height, rotation)) {
            startPreview();
            result = true;
        }
        return result;
    }

    /**
     * Does nothing without the renderer's texture. The preview callback sends each preview image
     * to cameraFrame, and an IOException from setPreviewTexture is rethrown unchecked.
     */
    private void startPreview() {
        if (camera != null && renderer.getSurfaceTexture() != null) {
            try {
                camera.setPreviewSize(width, height);
                camera.getCamera().setPreviewTexture(renderer.getSurfaceTexture());
                camera.getCamera().setPreviewCallback(cameraFrame);
                camera.getCamera().startPreview();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
    }

    public int getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(final int displayOrientation) {
        this.displayOrientation = displayOrientation;

        queueEvent(new Runnable() {
            @Override
            public void run() {
                cameraFrame.setDisplayOrientation(displayOrientation);
            }
        });

        // While broadcasting with the orientation locked, the camera keeps its orientation,
        // although the frame is still given the new value.
        if(camera != null && (!active || !orientationLocked))
            camera.updateDisplayOrientation();
    }

    public void setOrientationLocked(boolean orientationLocked) {
        this.orientationLocked = orientationLocked;
    }

    /**
     * Maps the display rotation to the matching fixed screen orientation, e.g. ROTATION_90 to
     * LANDSCAPE; when unlocked, -1 (SCREEN_ORIENTATION_UNSPECIFIED) lifts the lock. The context
     * must be an Activity or the cast throws.
     */
    private void applyOrientationLock(boolean orientationLocked) {
        int orientation = -1;
        if(orientationLocked) {
            int deviceRotation = ((WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

            switch (deviceRotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        }
        ((Activity)context).setRequestedOrientation(orientation);
    }

    /**
     * Registers for frame callbacks before opening, so every texture frame after the preview
     * starts leads to a redraw.
     */
    void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
        surfaceTexture.setOnFrameAvailableListener(this);
        openCamera();
    }

    /**
     * Events queued by open run on the GL thread, so listeners are called there.
     */
    private void notifyEvent(CameraEvent event) {
        if(listener != null)
            listener.onCameraEvent(event);
    }

    /**
     * Receives captured preview frames as JPEG bytes
     */
    public interface FrameListener {
        void onFrame(byte[] jpeg);
    }

    /**
     * Hands every interval-th preview frame to the listener as an upright JPEG, scaled to fit
     * width x height when scale is set.
     */
    public void startFrameCapture(int width, int height, int interval, boolean scale, FrameListener frameListener) {
        cameraFrame.startFrameCapture(width, height, interval, scale, frameListener);
    }
}
