package com.lanteza.gocoder.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import com.lanteza.gocoder.logging.Logger;
import com.lanteza.gocoder.sink.MediaSink;
import com.lanteza.gocoder.util.CodecUtils;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * The video encoder. It takes the camera's NV21 preview frames, turns them upright for the
 * display, encodes them to H.264 and writes the encoded frames to the output. It also turns
 * every few preview frames into a JPEG for a frame listener.
 */
public class CameraFrame implements Camera.PreviewCallback {

    private static final int JPEG_QUALITY = 80;

    private final String tag = this.getClass().getName();
    private final CameraView cameraView;

    private MediaSink output = null;
    private Handler handler = null;
    private int width;
    private int height;
    private int frameRate;
    /**
     * In kbps
     */
    private int bitrate;
    /**
     * In frames
     */
    private int keyFrameInterval;
    private boolean rotationEnabled = true;
    private int displayOrientation = 0;

    private MediaCodec encoder = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private boolean semiPlanar;
    private int rotation;
    private long startNanos;

    private CameraView.FrameListener frameListener = null;
    private int captureWidth;
    private int captureHeight;
    private int captureInterval;
    private boolean captureScale;
    private int captureCount;

    /**
     * @param cameraView The view whose camera delivers the frames.
     */
    public CameraFrame(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    CameraView getCameraView() {
        return this.cameraView;
    }

    /**
     * Sets where the encoded frames go. Encoding starts with the first frame after an output is
     * set; null stops writing. Timestamps count from here.
     */
    public synchronized void setOutput(MediaSink output) {
        this.output = output;
        this.startNanos = System.nanoTime();
    }

    /**
     * Sets the handler that receives the encoder's errors as message 48.
     */
    public synchronized void setEventHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sets the size of the camera's preview frames and the frame rate to encode at.
     */
    public synchronized void configureFrame(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /**
     * Sets the encoder's bit rate, in kbps, and key frame interval, in frames.
     */
    public synchronized void setEncoderSettings(int bitrate, int keyFrameInterval) {
        this.bitrate = bitrate;
        this.keyFrameInterval = keyFrameInterval;
    }

    /**
     * Turns the rotation of the encoded frames upright on or off. Off, frames are encoded as the
     * camera delivers them.
     */
    public synchronized void setVideoFrameRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    /**
     * 360-degree capture applies to none of the cameras this encoder takes.
     */
    public boolean is360CaptureTypeApplicable() {
        return false;
    }

    /**
     * Sets the display's orientation, a Configuration.orientation value. A running encoder is
     * stopped when it changes, and the next frame starts one upright for the new orientation.
     */
    public synchronized void setDisplayOrientation(int displayOrientation) {
        if (displayOrientation != this.displayOrientation) {
            releaseEncoder();
        }
        this.displayOrientation = displayOrientation;
    }

    /**
     * Stops and releases the encoder. A later frame with an output set starts a new one.
     */
    public synchronized void release() {
        releaseEncoder();
    }

    /**
     * Hands every interval-th preview frame to the listener as an upright JPEG, scaled to fit
     * width x height when scale is set.
     */
    synchronized void startFrameCapture(int width, int height, int interval, boolean scale, CameraView.FrameListener frameListener) {
        this.captureWidth = width;
        this.captureHeight = height;
        this.captureInterval = interval;
        this.captureScale = scale;
        this.captureCount = 0;
        this.frameListener = frameListener;
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // The turn follows the open camera; an encoder whose frame size it changes restarts.
        int frameRotation = frameRotation();
        if ((frameRotation - this.rotation) % 180 != 0) {
            releaseEncoder();
        }
        this.rotation = frameRotation;
        if (this.frameListener != null && this.captureCount++ % this.captureInterval == 0) {
            this.frameListener.onFrame(toJpeg(data));
        }
        if (this.output != null) {
            if (this.encoder == null) {
                startEncoder();
            }
            if (this.encoder != null) {
                try {
                    encode(data);
                } catch (Exception ex) {
                    Logger.exception(this.tag, "an exception occurred encoding video", ex);
                    releaseEncoder();
                    fail("Video encoding failed: " + ex.getMessage());
                }
            }
        }
    }

    private byte[] toJpeg(byte[] data) {
        int frameWidth = this.cameraView.width;
        int frameHeight = this.cameraView.height;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        new YuvImage(data, ImageFormat.NV21, frameWidth, frameHeight, null)
                .compressToJpeg(new Rect(0, 0, frameWidth, frameHeight), JPEG_QUALITY, jpeg);
        boolean turned = this.rotation % 180 != 0;
        float factor = !this.captureScale ? 1f : Math.min((float) this.captureWidth / (turned ? frameHeight : frameWidth),
                (float) this.captureHeight / (turned ? frameWidth : frameHeight));
        if (factor != 1f || this.rotation != 0) {
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            Matrix transform = new Matrix();
            transform.postScale(frameWidth * factor / frame.getWidth(), frameHeight * factor / frame.getHeight());
            transform.postRotate(this.rotation);
            Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), transform, true);
            jpeg.reset();
            upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        }
        return jpeg.toByteArray();
    }

    /**
     * The clockwise turn, in degrees, that sets a preview frame upright on the display. The
     * camera's display orientation mirrors the turn for a front camera, whose frames are not
     * mirrored.
     */
    private int frameRotation() {
        if (!this.rotationEnabled) {
            return 0;
        }
        CameraDevice camera = this.cameraView.camera;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camera.getId(), info);
        int degrees = camera.getDisplayOrientation();
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - degrees) % 360 : degrees;
    }

    /**
     * Starts the first H.264 encoder that takes YUV420 semi-planar or planar input.
     */
    private void startEncoder() {
        MediaCodecInfo codecInfo = null;
        int colorFormat = 0;
        for (MediaCodecInfo info : CodecUtils.findEncoders(MediaFormat.MIMETYPE_VIDEO_AVC)) {
            for (int format : info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats) {
                if (codecInfo == null && (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                    codecInfo = info;
                    colorFormat = format;
                }
            }
        }
        if (codecInfo == null) {
            fail("No H.264 encoder that takes YUV420 frames was found");
            return;
        }
        this.semiPlanar = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        boolean turned = this.rotation % 180 != 0;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                turned ? this.height : this.width, turned ? this.width : this.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, this.bitrate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, this.frameRate);
        // The interval is kept in frames; the codec takes whole seconds, rounded up.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, (this.keyFrameInterval + this.frameRate - 1) / this.frameRate);
        try {
            this.encoder = MediaCodec.createByCodecName(codecInfo.getName());
            this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.encoder.start();
        } catch (Exception ex) {
            Logger.exception(this.tag, "Video encoder " + codecInfo.getName() + " failed to start", ex);
            if (this.encoder != null) {
                this.encoder.release();
                this.encoder = null;
            }
            fail("Could not start the video encoder: " + ex.getMessage());
            return;
        }
        this.bufferInfo = new MediaCodec.BufferInfo();
    }

    /**
     * Sends the error to the handler and clears the output, so later frames do not retry.
     */
    private void fail(String message) {
        this.output = null;
        if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(48, message));
        }
    }

    /**
     * Queues one frame, dropped when the encoder has no free input buffer, then writes what the
     * encoder has ready.
     */
    private void encode(byte[] data) {
        int index = this.encoder.dequeueInputBuffer(10000);
        if (index >= 0) {
            byte[] frame = toEncoderInput(data);
            ByteBuffer input = this.encoder.getInputBuffers()[index];
            ((Buffer) input).clear();
            input.put(frame);
            this.encoder.queueInputBuffer(index, 0, frame.length, (System.nanoTime() - this.startNanos) / 1000L, 0);
        }
        ByteBuffer[] outputBuffers = this.encoder.getOutputBuffers();
        while (true) {
            int status = this.encoder.dequeueOutputBuffer(this.bufferInfo, 0);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBuffers = this.encoder.getOutputBuffers();
            } else if (status >= 0) {
                // Codec config (SPS and PPS) comes out first and is written as it is.
                if (this.bufferInfo.size > 0) {
                    ByteBuffer encoded = outputBuffers[status];
                    ((Buffer) encoded).position(this.bufferInfo.offset);
                    ((Buffer) encoded).limit(this.bufferInfo.offset + this.bufferInfo.size);
                    byte[] bytes = new byte[this.bufferInfo.size];
                    encoded.get(bytes);
                    this.output.writeVideoFrame(this.bufferInfo.presentationTimeUs / 1000L, bytes, bytes.length);
                }
                this.encoder.releaseOutputBuffer(status, false);
            }
        }
    }

    /**
     * Turns an NV21 frame by the rotation and lays it out as the encoder's YUV420 semi-planar
     * (Y, then interleaved U and V) or planar (Y, U, V) input.
     */
    private byte[] toEncoderInput(byte[] nv21) {
        boolean turned = this.rotation % 180 != 0;
        int outWidth = turned ? this.height : this.width;
        int outHeight = turned ? this.width : this.height;
        int lumaSize = this.width * this.height;
        byte[] frame = new byte[lumaSize * 3 / 2];
        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {
                frame[y * outWidth + x] = nv21[sourceIndex(x, y, this.width, this.height)];
            }
        }
        for (int y = 0; y < outHeight / 2; y++) {
            for (int x = 0; x < outWidth / 2; x++) {
                // NV21 keeps V before U in each chroma pair.
                int source = lumaSize + sourceIndex(x, y, this.width / 2, this.height / 2) * 2;
                int target = y * (outWidth / 2) + x;
                if (this.semiPlanar) {
                    frame[lumaSize + target * 2] = nv21[source + 1];
                    frame[lumaSize + target * 2 + 1] = nv21[source];
                } else {
                    frame[lumaSize + target] = nv21[source + 1];
                    frame[lumaSize + lumaSize / 4 + target] = nv21[source];
                }
            }
        }
        return frame;
    }

    /**
     * The index, in a width x height plane, of the pixel that the rotation moves to (x, y)
     */
    private int sourceIndex(int x, int y, int width, int height) {
        switch (this.rotation) {
            case 90:
                return (height - 1 - x) * width + y;
            case 180:
                return (height - 1 - y) * width + (width - 1 - x);
            case 270:
                return x * width + (width - 1 - y);
            default:
                return y * width + x;
        }
    }

    private void releaseEncoder() {
        if (this.encoder != null) {
            try {
                this.encoder.stop();
                this.encoder.release();
            } catch (Exception ex) {
                Logger.exception(this.tag, "an exception occurred stopping and releasing the video encoder", ex);
            } finally {
                this.encoder = null;
            }
        }
    }
}
