package com.lanteza.gocoder.analytics;

import android.content.Context;

import com.lanteza.gocoder.logging.Logger;

import java.util.Map;
import java.util.Properties;

/**
 * Records the app's events, sessions and warnings in the log. Nothing is recorded unless the app
 * properties turn it on.
 */
public class Analytics {

    private static final String TAG = "Analytics";
    private static boolean enabled = false;

    private Analytics() {
    }

    /**
     * Reads the "analytics.enabled" property.
     *
     * @param properties The app properties.
     */
    public static void init(Properties properties) {
        enabled = Boolean.parseBoolean(properties.getProperty("analytics.enabled", "false"));
    }

    /**
     * Records the start of a session.
     */
    public static void startSession(Context context) {
        logEvent("SESSION_START");
    }

    /**
     * Records the end of a session.
     */
    public static void endSession(Context context) {
        logEvent("SESSION_END");
    }

    /**
     * Records an event.
     */
    public static void logEvent(String name) {
        logEventWithParams(name, null);
    }

    /**
     * Records an event with its parameters.
     */
    public static void logEventWithParams(String name, Map<String, String> params) {
        if (enabled) {
            Logger.event(name, params);
        }
    }

    /**
     * Records a warning.
     */
    public static void logWarning(String tag, String message) {
        if (enabled) {
            Logger.warn(TAG, tag, message);
        }
    }
}
