// Plain stand-in for Google Analytics (play-services-analytics, not served by any registry):
// it only hands out a Tracker and sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** The config resource (tracker_config) is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
