package com.lanteza.gocoder.sink;

/**
 * Takes encoded video
 */
public interface MediaSink {

    /**
     * Writes H.264 in Annex B form (start-code delimited NAL units).
     *
     * @param timestamp The frame's time in milliseconds.
     * @param data      The encoded bytes.
     * @param length    How many bytes of data to write.
     */
    void writeVideoFrame(long timestamp, byte[] data, int length);
}
