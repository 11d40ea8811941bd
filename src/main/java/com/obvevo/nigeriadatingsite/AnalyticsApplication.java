/*
 * Application subclass whose sendAnalytics only writes the given path to the debug log, under the
 * tag analytics.
 */
package com.obvevo.nigeriadatingsite;

import android.app.Application;
import android.util.Log;

/**
 * Stand-in: analytics is an outside service that is not rebuilt here, so a hit only logs the screen path.
 */
public class AnalyticsApplication extends Application {

    public void sendAnalytics(String path) {
        Log.d("analytics", path);
    }
}
