package com.lanteza.gocoder.device.wear;

import android.util.DisplayMetrics;

/**
 * The app's state as the watch sees it. SKELETON: to be written.
 */
public class WearAppInfo {

    public WearAppInfo(String node) {
    }

    public void setAppState(int appState) {
    }

    public void setBroadcasting(boolean broadcasting) {
    }

    public boolean isBroadcasting() {
        return false;
    }

    public void setVideoEnabled(boolean videoEnabled) {
    }

    public void setAudioEnabled(boolean audioEnabled) {
    }

    public void setMuted(boolean muted) {
    }

    public boolean isMuted() {
        return false;
    }

    public void setDisplaySize(DisplayMetrics metrics) {
    }

    public void setHasTorch(boolean hasTorch) {
    }

    public void setTorchOn(boolean torchOn) {
    }

    public boolean isTorchOn() {
        return false;
    }

    public void setCanSwitchCamera(boolean canSwitchCamera) {
    }

    /**
     * A watch's display size
     */
    public static class DisplaySize {

        public static DisplaySize fromJSON(String json) {
            return new DisplaySize();
        }

        public int getWidth() {
            return 0;
        }

        public int getHeight() {
            return 0;
        }
    }
}
