/*
 * Holds the fixed list of frame size presets, smallest first, each with a low, medium and high bit
 * rate in kbps, and finds a preset by its index.
 */
package com.lanteza.gocoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The frame size presets, smallest first
 */
public class FrameSizes {

    /**
     * The order matters, because FrameSizeSelector keeps the last preset the camera can fill as
     * the largest one.
     */
    public static final List<FrameSize> all = Collections.unmodifiableList(Arrays.asList(
            new FrameSize(0, 176, 144, 96, 128, 256),
            new FrameSize(1, 320, 240, 250, 400, 600),
            new FrameSize(2, 352, 288, 300, 500, 800),
            new FrameSize(3, 640, 360, 500, 800, 1200),
            new FrameSize(4, 640, 480, 600, 1000, 1500),
            new FrameSize(5, 1280, 720, 1500, 2500, 3500),
            new FrameSize(6, 1920, 1080, 3000, 4500, 6000)));

    private FrameSizes() {
    }

    /**
     * The preset with the given index, or null when there is none
     */
    public static FrameSize byIndex(int index) {
        // Matches the index field, not the list position; here the two agree, 0 to 6.
        for (FrameSize frameSize : all) {
            if (frameSize.index == index) {
                return frameSize;
            }
        }
        // Any index outside 0 to 6 gives null.
        return null;
    }
}
