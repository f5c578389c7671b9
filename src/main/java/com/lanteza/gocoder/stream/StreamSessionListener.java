package com.lanteza.gocoder.stream;

/**
 * Receives a stream session's state changes and errors, on the main thread
 */
public interface StreamSessionListener {

    void onStreamingStarted();

    void onStreamingStopped();

    /**
     * @param code    48 video error, 49 audio error.
     * @param message What went wrong.
     */
    void onStreamingError(int code, String message);
}
