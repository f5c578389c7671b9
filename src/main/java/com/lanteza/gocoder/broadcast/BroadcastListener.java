package com.lanteza.gocoder.broadcast;

/**
 * Receives a broadcaster's state changes and errors, on the main thread
 */
public interface BroadcastListener {

    void onBroadcastConnecting();

    void onBroadcastConnected();

    void onBroadcastStopping();

    void onBroadcastStopped();

    /**
     * @param code    16 connect failed, 17 connection lost, 18 publish or login refused.
     * @param message What went wrong.
     */
    void onBroadcastError(int code, String message);
}
