// Stand-in for Google Analytics' Tracker, which no registry reachable here serves: it sends
// nothing anywhere and logs each hit it is given.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final String propertyId;
    private String screenName;

    Tracker(String propertyId) {
        this.propertyId = propertyId;
    }

    public void setSessionTimeout(long seconds) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", propertyId + " screen view \"" + screenName + "\" " + hit);
    }
}
