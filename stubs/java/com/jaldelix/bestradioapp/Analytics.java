package com.jaldelix.bestradioapp;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt: it sends nothing and only logs the
 * events it is given.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * An event, such as ("Radio", "Play", "Radio238100") or ("Radio", "Show Track Info",
     * "Valid 7.html"); label may be null.
     */
    public static void trackEvent(String type, String action, String label) {
        Log.i(TAG, type + " / " + action + " / " + label);
    }
}
