package com.jaldelix.bestradioapp;

import android.app.Application;
import android.content.Context;

/**
 * The application. It is created before any activity or service, and keeps its context for the
 * classes that are called without one (NetworkState, AudioCacheMap).
 */
public class BestRadioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
