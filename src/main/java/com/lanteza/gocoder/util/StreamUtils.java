package com.lanteza.gocoder.util;

/**
 * Stream setting conversions
 */
public class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Converts a key frame interval stored by older versions in seconds into frames
     *
     * @param interval  The interval in seconds.
     * @param frameRate The frame rate in frames per second.
     * @return The interval in frames.
     */
    public static int convertKeyFrameInterval(int interval, int frameRate) {
        return interval * frameRate;
    }
}
