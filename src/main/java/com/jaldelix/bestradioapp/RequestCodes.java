package com.jaldelix.bestradioapp;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, so that two pending intents made by the app never
 * share one and replace each other.
 */
public class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    /**
     * @return a request code not returned before in this process, starting at 1
     */
    public static int next() {
        return last.incrementAndGet();
    }
}
