/*
 * Runs one broadcast by starting a video broadcaster and an audio broadcaster against the same
 * sink, both sharing this session's encoder config and main-thread handler. Devices and listener
 * are set first, the config is adjusted through getEncoderConfig, then start and stop are called.
 * The handler turns error messages from either broadcaster into listener callbacks, and start
 * records which broadcasters it began so stop shuts down exactly those.
 */
package com.lanteza.gocoder.stream;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanteza.gocoder.broadcast.AudioBroadcaster;
import com.lanteza.gocoder.broadcast.VideoBroadcaster;
import com.lanteza.gocoder.sink.MediaSink;

/**
 * Starts and stops the camera and the microphone together, writing to one output
 */
public class StreamSession {

    /**
     * The single config both broadcasters receive in start; changes made to it before start, such
     * as turning audio off, decide what start opens.
     */
    private final StreamEncoderConfig encoderConfig = new StreamEncoderConfig();
    private VideoBroadcaster cameraView;
    private AudioBroadcaster audioDevice;
    private StreamSessionListener listener;
    private boolean running = false;
    /**
     * Kept from start so stop stops only what was started, even if the config or devices change
     * while running.
     */
    private boolean videoStarted = false;
    private boolean audioStarted = false;
    /**
     * Bound to the main looper, so listener callbacks arrive on the main thread whatever thread a
     * broadcaster sends from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // 48 and 49 are the video and audio errors; other messages only report progress.
            if ((message.what == 48 || message.what == 49) && listener != null) {
                // String.valueOf turns a message with no object into the text "null" instead of
                // throwing.
                listener.onStreamingError(message.what, String.valueOf(message.obj));
            }
            return true;
        }
    });

    public StreamEncoderConfig getEncoderConfig() {
        return this.encoderConfig;
    }

    public void setCameraView(VideoBroadcaster cameraView) {
        this.cameraView = cameraView;
    }

    public void setAudioDevice(AudioBroadcaster audioDevice) {
        this.audioDevice = audioDevice;
    }

    public void setListener(StreamSessionListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Starts the camera and the microphone, each only when enabled, then reports the start.
     */
    public void start(MediaSink output) {
        this.videoStarted = this.encoderConfig.isVideoEnabled() && this.cameraView != null;
        if (this.videoStarted) {
            this.cameraView.startBroadcasting(output, this.encoderConfig, this.handler);
        }
        this.audioStarted = this.encoderConfig.isAudioEnabled() && this.audioDevice != null;
        if (this.audioStarted) {
            this.audioDevice.startBroadcasting(output, this.encoderConfig, this.handler);
        }
        // Set even when neither device was started; stop then only reports the stop.
        this.running = true;
        if (this.listener != null) {
            this.listener.onStreamingStarted();
        }
    }

    /**
     * Stops whatever was started, then reports the stop. Does nothing when not running.
     */
    public void stop() {
        if (this.running) {
            this.running = false;
            if (this.videoStarted) {
                this.cameraView.stopBroadcasting();
            }
            if (this.audioStarted) {
                this.audioDevice.stopBroadcasting();
            }
            if (this.listener != null) {
                this.listener.onStreamingStopped();
            }
        }
    }
}
