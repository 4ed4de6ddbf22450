package com.jaldelix.bestradioapp;

import android.content.Context;

/**
 * Gives the app's name for the share text that a station uses when it has no track to name. A
 * station picks the index once with {@link #getDefaultIndex(Context)} and turns it into the name
 * with {@link #getAppName(Context, int)}.
 */
public class AppUtils {

    /**
     * @return the index of the app's name: its string resource id, never -1
     */
    public static int getDefaultIndex(Context context) {
        return R.string.app_name;
    }

    /**
     * @param index a value from {@link #getDefaultIndex(Context)}
     * @return the app's name
     */
    public static String getAppName(Context context, int index) {
        return context.getString(index);
    }
}
