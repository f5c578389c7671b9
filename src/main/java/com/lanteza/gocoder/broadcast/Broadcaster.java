package com.lanteza.gocoder.broadcast;

import com.lanteza.gocoder.sink.MediaSink;
import com.lanteza.gocoder.stream.StreamEncoderConfig;

/**
 * Publishes a stream over RTMP. SKELETON: to be written.
 */
public class Broadcaster {

    public void setConfig(BroadcastConfig config) {
    }

    public void setListener(BroadcastListener listener) {
    }

    public void start(StreamEncoderConfig encoderConfig) {
    }

    public boolean isConnected() {
        return false;
    }

    public void disconnect() {
    }

    public MediaSink getOutput() {
        return null;
    }
}
