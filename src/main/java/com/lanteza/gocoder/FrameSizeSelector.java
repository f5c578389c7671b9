package com.lanteza.gocoder;

import java.util.List;

/**
 * Chooses a frame size preset that a camera can fill
 */
public class FrameSizeSelector {

    private final List<com.lanteza.gocoder.util.FrameSize> cameraSizes;

    public FrameSizeSelector(List<com.lanteza.gocoder.util.FrameSize> cameraSizes) {
        this.cameraSizes = cameraSizes;
    }

    /**
     * Indicates whether the camera has a size at least as large as the preset
     */
    public boolean canFill(FrameSize preset) {
        for (com.lanteza.gocoder.util.FrameSize size : this.cameraSizes) {
            if (size.getWidth() >= preset.width && size.getHeight() >= preset.height) {
                return true;
            }
        }
        return false;
    }

    /**
     * The preset when the camera can fill it, else the largest preset it can fill, else the
     * smallest preset
     */
    public FrameSize select(int preset) {
        FrameSize wanted = FrameSizes.byIndex(preset);
        if (wanted != null && canFill(wanted)) {
            return wanted;
        }
        FrameSize result = FrameSizes.all.get(0);
        for (FrameSize frameSize : FrameSizes.all) {
            if (canFill(frameSize)) {
                result = frameSize;
            }
        }
        return result;
    }
}
