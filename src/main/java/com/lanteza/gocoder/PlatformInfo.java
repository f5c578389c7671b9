package com.lanteza.gocoder;

import android.content.Context;
import android.os.Build;

/**
 * The device and platform the app runs on
 */
public class PlatformInfo {

    private String manufacturer;
    private String model;
    private String release;
    private int sdk;

    /**
     * @param context Not needed to read the device fields.
     */
    public PlatformInfo(Context context) {
    }

    /**
     * Reads the device fields
     *
     * @return The current PlatformInfo instance, for object-chaining
     */
    public PlatformInfo load() {
        this.manufacturer = Build.MANUFACTURER;
        this.model = Build.MODEL;
        this.release = Build.VERSION.RELEASE;
        this.sdk = Build.VERSION.SDK_INT;
        return this;
    }
}
