package com.jaldelix.bestradioapp;

import java.util.Locale;

/**
 * Formats playback positions for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position in seconds as "m:ss", for example 75 gives "1:15" and 3600 gives "60:00".
     */
    public static String format(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
