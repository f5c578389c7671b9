package com.lanteza.gocoder.device.wear;

import android.util.DisplayMetrics;

import com.lanteza.gocoder.util.Dimensions;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * The app's state as the watch sees it, for one watch node. It travels as JSON both ways: the phone
 * sends its state, and the watch sends back the state it asks for.
 */
public class WearAppInfo {

    private final String node;
    private int appState;
    private boolean broadcasting;
    private boolean videoEnabled;
    private boolean audioEnabled;
    private boolean muted;
    private DisplaySize displaySize = new DisplaySize(0, 0);
    private boolean hasTorch;
    private boolean torchOn;
    private boolean canSwitchCamera;

    /**
     * @param node The watch node it is sent to or came from.
     */
    public WearAppInfo(String node) {
        this.node = node;
    }

    /**
     * The watch node it is sent to or came from.
     */
    public String getNode() {
        return this.node;
    }

    public void setAppState(int appState) {
        this.appState = appState;
    }

    public void setBroadcasting(boolean broadcasting) {
        this.broadcasting = broadcasting;
    }

    public boolean isBroadcasting() {
        return this.broadcasting;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return this.muted;
    }

    /**
     * Keeps the phone's display size from its width and height in pixels.
     */
    public void setDisplaySize(DisplayMetrics metrics) {
        this.displaySize = new DisplaySize(metrics.widthPixels, metrics.heightPixels);
    }

    public void setHasTorch(boolean hasTorch) {
        this.hasTorch = hasTorch;
    }

    public void setTorchOn(boolean torchOn) {
        this.torchOn = torchOn;
    }

    public boolean isTorchOn() {
        return this.torchOn;
    }

    public void setCanSwitchCamera(boolean canSwitchCamera) {
        this.canSwitchCamera = canSwitchCamera;
    }

    /**
     * The fields as a JSON object, the display size nested in it.
     */
    @SneakyThrows
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("appState", this.appState);
        json.put("broadcasting", this.broadcasting);
        json.put("videoEnabled", this.videoEnabled);
        json.put("audioEnabled", this.audioEnabled);
        json.put("muted", this.muted);
        json.put("displaySize", this.displaySize.toJSON());
        json.put("hasTorch", this.hasTorch);
        json.put("torchOn", this.torchOn);
        json.put("canSwitchCamera", this.canSwitchCamera);
        return json;
    }

    /**
     * Reads what toJSON wrote. A JSONException is thrown unchecked when a field is missing.
     *
     * @param node The watch node it came from.
     */
    @SneakyThrows
    public static WearAppInfo fromJSON(String node, String text) {
        JSONObject json = new JSONObject(text);
        WearAppInfo info = new WearAppInfo(node);
        info.appState = json.getInt("appState");
        info.broadcasting = json.getBoolean("broadcasting");
        info.videoEnabled = json.getBoolean("videoEnabled");
        info.audioEnabled = json.getBoolean("audioEnabled");
        info.muted = json.getBoolean("muted");
        info.displaySize = DisplaySize.fromJSON(json.getJSONObject("displaySize").toString());
        info.hasTorch = json.getBoolean("hasTorch");
        info.torchOn = json.getBoolean("torchOn");
        info.canSwitchCamera = json.getBoolean("canSwitchCamera");
        return info;
    }

    /**
     * A display size in pixels, as JSON {"width": w, "height": h}
     */
    public static class DisplaySize extends Dimensions {

        DisplaySize(int width, int height) {
            super(width, height);
        }

        @SneakyThrows
        JSONObject toJSON() {
            return new JSONObject().put("width", getWidth()).put("height", getHeight());
        }

        /**
         * Reads a size from its JSON. A JSONException is thrown unchecked when it is not one.
         */
        @SneakyThrows
        public static DisplaySize fromJSON(String text) {
            JSONObject json = new JSONObject(text);
            return new DisplaySize(json.getInt("width"), json.getInt("height"));
        }
    }
}
