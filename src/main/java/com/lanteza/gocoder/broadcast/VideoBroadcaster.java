package com.lanteza.gocoder.broadcast;

import android.os.Handler;

import com.lanteza.gocoder.sink.MediaSink;

/**
 * A video source that a stream session starts and stops
 */
public interface VideoBroadcaster {

    boolean isEnabled();

    void setEnabled(boolean enabled);

    boolean isBroadcasting();

    /**
     * Starts writing encoded video to the output. Errors are sent to the handler as message 48.
     */
    void startBroadcasting(MediaSink output, BroadcastConfig config, Handler handler);

    void stopBroadcasting();
}
