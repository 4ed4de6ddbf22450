package com.jaldelix.bestradioapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while it is started. The stations use
 * it to blink the elapsed-time view while playback is paused. Calling start() while it runs, or
 * stop() while it is stopped, does nothing.
 */
public class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running = false;

    // Runs the tick and posts itself again one period later, until stop() removes it.
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    };

    /**
     * @param runnable the work to run once per period, on the main thread
     */
    public BlinkTimer(Runnable runnable) {
        tick = runnable;
    }

    /**
     * Starts running the Runnable, the first time one period from now.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    /**
     * Stops running the Runnable. The view it toggles is left as the last run set it.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
