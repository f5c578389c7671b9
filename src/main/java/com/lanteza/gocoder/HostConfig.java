/*
 * Writes the host, port, application, stream name, transport and user name of a connection into
 * the private "host_config" preferences, overwriting the ones stored before.
 */
package com.lanteza.gocoder;

import android.content.Context;

import com.lanteza.gocoder.broadcast.ConnectionConfig;

/**
 * Keeps the last connection that succeeded
 */
public class HostConfig {

    static final String PREFS_NAME = "host_config";

    private HostConfig() {
    }

    /**
     * Stores the connection in the host config preferences.
     */
    public static void saveConfig(Context context, ConnectionConfig config) {
        // apply() changes the in-memory preferences at once and writes them to disk in the
        // background, without reporting a failure.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("host", config.getHost())
                .putInt("port", config.getPort())
                .putString("applicationName", config.getApplicationName())
                .putString("streamName", config.getStreamName())
                .putString("transport", config.getTransport())
                .putString("username", config.getUsername())
                .apply();
    }
}
