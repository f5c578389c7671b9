package com.lanteza.gocoder.device.wear;

/**
 * Receives the watch's messages on the main thread: 4 with its WearAppInfo, 5 (switch camera)
 * with null, 7 with its display size as JSON
 */
public interface WearMessageListener {

    void onWearMessage(int type, Object payload);
}
