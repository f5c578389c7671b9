// Stand-in for the crash-reporting service's SDK entry point, which no served package holds.
// It only records the registration in the log; no reports are collected or sent.
package net.hockeyapp.android;

import android.content.Context;
import android.util.Log;

public class b_2 {

    /**
     * Registers the app for crash reports under the given app id.
     */
    public static void a(Context context, String appId) {
        Log.i("CrashReports", "registered " + context.getPackageName() + " as " + appId);
    }
}
