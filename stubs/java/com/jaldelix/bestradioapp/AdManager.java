package com.jaldelix.bestradioapp;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it shows no ads and only logs what it is
 * asked to do.
 */
public class AdManager {
    private static final String TAG = "AdManager";

    /**
     * Asked to load an ad into the activity's ad container.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        Log.i(TAG, "loadContentAd " + activity.getClass().getSimpleName());
    }

    /**
     * Asked to refresh the ads when a screen is restarted.
     */
    public static void refresh() {
        Log.i(TAG, "refresh");
    }
}
