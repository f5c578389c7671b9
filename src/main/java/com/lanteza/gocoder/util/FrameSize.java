package com.lanteza.gocoder.util;

/**
 * A frame size that a camera supports
 */
public class FrameSize extends Dimensions {

    public FrameSize(int width, int height) {
        super(width, height);
    }
}
