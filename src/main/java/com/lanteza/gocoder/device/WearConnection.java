package com.lanteza.gocoder.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanteza.gocoder.device.wear.WearAppInfo;
import com.lanteza.gocoder.device.wear.WearMessageListener;
import com.lanteza.gocoder.logging.Logger;
import com.lanteza.watchlink.WatchLink;

import java.nio.charset.StandardCharsets;

/**
 * The phone's side of the link to a watch. It sends the app's state and preview frames to the
 * connected watch node, and hands the watch's messages to the listener on the main thread.
 */
public class WearConnection {

    private static final String PATH_APP_INFO = "/app_info";
    private static final String PATH_SWITCH_CAMERA = "/switch_camera";
    private static final String PATH_DISPLAY_SIZE = "/display_size";
    private static final String PATH_FRAME = "/frame";

    private final String tag = this.getClass().getName();
    private final WearMessageListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String node = null;

    private final WatchLink.Receiver receiver = new WatchLink.Receiver() {
        @Override
        public void onMessage(String node, String path, byte[] data) {
            // The link may call from any thread; the listener is called on the main thread.
            final int type;
            final Object payload;
            if (PATH_APP_INFO.equals(path)) {
                type = 4;
                payload = WearAppInfo.fromJSON(node, new String(data, StandardCharsets.UTF_8));
            } else if (PATH_SWITCH_CAMERA.equals(path)) {
                type = 5;
                payload = null;
            } else if (PATH_DISPLAY_SIZE.equals(path)) {
                type = 7;
                payload = new String(data, StandardCharsets.UTF_8);
            } else {
                Logger.warn(tag, "onMessage", "Unknown message path " + path);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWearMessage(type, payload);
                }
            });
        }
    };

    /**
     * @param context  The app's context; the link needs none.
     * @param listener Receives the watch's messages on the main thread.
     */
    public WearConnection(Context context, WearMessageListener listener) {
        this.listener = listener;
    }

    /**
     * Listens to the link and finds the connected watch node, if any.
     */
    public void connect() {
        WatchLink.addReceiver(this.receiver);
        this.node = WatchLink.getConnectedNode();
    }

    /**
     * Stops listening and forgets the watch node.
     */
    public void disconnect() {
        WatchLink.removeReceiver(this.receiver);
        this.node = null;
    }

    /**
     * The watch node found by connect, or null when none was.
     */
    public String getConnectedNode() {
        return this.node;
    }

    /**
     * Sends the app info as JSON to the node it was built for.
     *
     * @param urgent Whether the watch needs it at once; the link sends every message at once.
     */
    public void sendAppInfo(WearAppInfo info, boolean urgent) {
        WatchLink.send(info.getNode(), PATH_APP_INFO, info.toJSON().toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends a preview frame, as JPEG bytes, to the connected watch node.
     */
    public void sendFrame(byte[] frame) {
        WatchLink.send(this.node, PATH_FRAME, frame);
    }
}
