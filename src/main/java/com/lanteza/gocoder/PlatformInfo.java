package com.lanteza.gocoder;

import android.content.Context;
import android.os.Build;

/**
 * The device and platform the app runs on
 */
public class PlatformInfo {

    private final Context context;
    private String manufacturer;
    private String model;
    private String release;
    private int sdk;

    public PlatformInfo(Context context) {
        this.context = context;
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

    @Override
    public String toString() {
        return this.manufacturer + " " + this.model + " v" + this.release + " API " + this.sdk;
    }
}
