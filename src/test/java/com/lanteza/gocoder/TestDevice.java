package com.lanteza.gocoder;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The device for tests, through Robolectric's shadows: cameras, an AAC and an H.264 encoder, and
 * microphone samples.
 */
final class TestDevice {

    /** Annex B SPS, PPS and IDR slice, as the fake H.264 encoder writes for its first frame. */
    static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, 0x11,
            0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88, 0x10};
    /** An Annex B non-IDR slice, as the fake encoder writes for later frames. */
    static final byte[] DELTA_FRAME = {0, 0, 0, 1, 0x41, (byte) 0x9A, 0x20};
    /** The frames the fake H.264 encoder took, in order. */
    static final List<byte[]> videoInputs = new ArrayList<>();

    private TestDevice() {
    }

    /**
     * Adds a camera with the given preview sizes (width, height pairs).
     *
     * @param torch      Whether it has a torch.
     * @param focusAreas How many focus areas it takes; above 0 it also does continuous focus.
     * @return Its parameters, which the app's camera shares.
     */
    static Camera.Parameters addCamera(int id, int facing, boolean torch, int focusAreas, int... sizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 270 : 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < sizes.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        shadowOf(parameters).setSupportedFlashModes(torch ? new String[] {"off", "torch"} : new String[] {"off"});
        shadowOf(parameters).setMaxNumFocusAreas(focusAreas);
        shadowOf(parameters).setSupportedFocusModes(focusAreas > 0
                ? new String[] {"auto", "continuous-video"} : new String[] {"fixed"});
        camera.release();
        return parameters;
    }

    /**
     * Adds a back camera with a torch and focus areas, from 320x240 up to 1280x720.
     */
    static Camera.Parameters addBackCamera() {
        return addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, true, 1, 320, 240, 640, 480, 1280, 720);
    }

    /**
     * Adds an AAC encoder that turns each input buffer into a 16-byte frame of its first bytes,
     * and an H.264 encoder that writes KEY_FRAME for its first input and DELTA_FRAME after that,
     * keeping each input in videoInputs.
     */
    static void addEncoders() {
        addEncoder("c2.test.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, (in, out) -> {
            byte[] frame = new byte[16];
            in.get(frame, 0, Math.min(frame.length, in.remaining()));
            out.put(frame);
        });
        videoInputs.clear();
        addEncoder("c2.test.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, (in, out) -> {
            byte[] frame = new byte[in.remaining()];
            in.get(frame);
            out.put(videoInputs.size() == 0 ? KEY_FRAME : DELTA_FRAME);
            videoInputs.add(frame);
        });
    }

    private static void addEncoder(String name, String mimeType, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true)
                .setColorFormats(mimeType.startsWith("video/")
                        ? new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar} : null)
                .build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(capabilities).build());
        // The shadow picks the fake by the name the codec was created with: its name, or its type.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 16, codec);
        ShadowMediaCodec.addEncoder(name, config);
        ShadowMediaCodec.addEncoder(mimeType, config);
    }

    /**
     * Feeds the microphone a loud square wave.
     */
    static void addMicrophone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) ((i / 64) % 2 == 0 ? 0x40 : 0xC0);
                }
                return sizeInBytes;
            }
        });
    }
}
