package com.lanteza.gocoder;

import android.content.Context;

import com.lanteza.gocoder.logging.Logger;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the app's properties from assets/app.properties
 */
public class AppPropertiesLoader {

    private final Context context;

    public AppPropertiesLoader(Context context) {
        this.context = context;
    }

    /**
     * Reads the properties file. A missing or unreadable file gives empty properties.
     *
     * @return The app properties.
     */
    public Properties load() {
        Properties properties = new Properties();
        try (InputStream in = this.context.getAssets().open("app.properties")) {
            properties.load(in);
        } catch (Exception ex) {
            Logger.exception("AppPropertiesLoader", "Could not read app.properties", ex);
        }
        return properties;
    }
}
