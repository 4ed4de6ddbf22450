/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238885$18 implements Runnable {
    final Radio238885 radio;

    Radio238885$18(Radio238885 activity) {
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
