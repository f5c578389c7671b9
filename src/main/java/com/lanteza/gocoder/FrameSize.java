package com.lanteza.gocoder;

/**
 * A frame size preset with its low, medium and high video bit rates
 */
public class FrameSize {

    public final int index;
    public final int width;
    public final int height;
    /**
     * The preset's bit rates in kbps, lowest first.
     */
    public final int[] bitRates;

    public FrameSize(int index, int width, int height, int... bitRates) {
        this.index = index;
        this.width = width;
        this.height = height;
        this.bitRates = bitRates;
    }

    /**
     * The bit rate at the given index, in kbps
     */
    public Integer getBitRate(int bitRateIndex) {
        return this.bitRates[bitRateIndex];
    }

    @Override
    public String toString() {
        return this.width + "x" + this.height;
    }
}
