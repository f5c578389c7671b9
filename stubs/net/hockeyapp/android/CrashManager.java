// Stand-in for the crash-reporting SDK's CrashManager. The served SDK (net.hockeyapp.android:HockeySDK)
// rejects the placeholder app id that MainActivity passes, so it would throw on every resume.
// This only records the registration in the log; no reports are collected or sent.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class CrashManager {

    /**
     * Registers the app for crash reports under the given app id.
     */
    public static void register(Context context, String appId) {
        Log.i("CrashReports", "registered " + context.getPackageName() + " as " + appId);
    }
}
