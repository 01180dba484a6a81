// Stand-in for Google Analytics, which no registry reachable here serves: one instance per
// process that hands out trackers; nothing is dispatched anywhere.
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

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId);
    }

    public void setLocalDispatchPeriod(int seconds) {
    }
}
