/*
 * Stand-in for Google Analytics (no registry serves it here): no analytics service is reached;
 * trackers keep the hits they are given.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final List<Tracker> trackers = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        trackers.add(tracker);
        return tracker;
    }

    public synchronized List<Tracker> getTrackers() {
        return trackers;
    }
}
