package com.lanteza.gocoder.util;

/**
 * Measures the level of the last block of 16-bit samples, from 0 to 1
 */
public class AudioLevelMeter {

    private volatile double level = 0;
    private volatile double peakLevel = 0;

    /**
     * Measures a block of samples
     */
    public void update(short[] samples) {
        double sum = 0;
        int peak = 0;
        for (short sample : samples) {
            sum += (double) sample * sample;
            peak = Math.max(peak, Math.abs((int) sample));
        }
        this.level = samples.length == 0 ? 0 : Math.sqrt(sum / samples.length) / 32768.0;
        this.peakLevel = peak / 32768.0;
    }

    /**
     * The RMS level of the last block
     */
    public double getLevel() {
        return this.level;
    }

    /**
     * The peak level of the last block
     */
    public double getPeakLevel() {
        return this.peakLevel;
    }
}
