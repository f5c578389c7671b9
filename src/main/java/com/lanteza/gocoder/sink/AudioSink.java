package com.lanteza.gocoder.sink;

/**
 * Takes encoded audio
 */
public interface AudioSink extends MediaSink {

    /**
     * Writes one raw AAC frame.
     *
     * @param timestamp The frame's time in milliseconds.
     * @param data      The encoded bytes.
     * @param length    How many bytes of data to write.
     */
    void writeAudioFrame(long timestamp, byte[] data, int length);
}
