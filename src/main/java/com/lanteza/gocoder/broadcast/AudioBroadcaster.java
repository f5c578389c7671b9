package com.lanteza.gocoder.broadcast;

import android.os.Handler;

import com.lanteza.gocoder.sink.MediaSink;

/**
 * An audio source that a stream session starts and stops
 */
public interface AudioBroadcaster {

    double getAudioLevel();

    double getPeakAudioLevel();

    double getAverageAudioLevel();

    boolean isEnabled();

    boolean isBroadcasting();

    /**
     * Starts writing encoded audio to the output. Errors are sent to the handler as message 49.
     */
    void startBroadcasting(MediaSink output, BroadcastConfig config, Handler handler);

    void stopBroadcasting();
}
