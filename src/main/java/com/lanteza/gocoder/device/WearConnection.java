package com.lanteza.gocoder.device;

import android.content.Context;

import com.lanteza.gocoder.device.wear.WearAppInfo;
import com.lanteza.gocoder.device.wear.WearMessageListener;

/**
 * The link to a watch. SKELETON: to be written.
 */
public class WearConnection {

    public WearConnection(Context context, WearMessageListener listener) {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public String getConnectedNode() {
        return null;
    }

    public void sendAppInfo(WearAppInfo info, boolean urgent) {
    }

    public void sendFrame(byte[] frame) {
    }
}
