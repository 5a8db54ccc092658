// Plain stand-in for Google Analytics' Tracker (play-services-analytics, not served by any
// registry): it keeps the screen name and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Drops the hit. */
    public void send(Map<String, String> hit) {
    }
}
