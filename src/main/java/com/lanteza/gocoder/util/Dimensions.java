/*
 * Immutable width and height pair compared by value; a FrameSize and a Dimensions of the same size
 * are equal and hash alike.
 */
package com.lanteza.gocoder.util;

/**
 * A width and a height
 */
public class Dimensions {

    private final int width;
    private final int height;

    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Equal when the sizes are equal
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Dimensions && ((Dimensions) other).width == this.width
                && ((Dimensions) other).height == this.height;
    }

    @Override
    public int hashCode() {
        // For example, 640x480 hashes to 640 × 31 + 480 = 20320.
        return this.width * 31 + this.height;
    }
}
