/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238112$18 implements Runnable {
    final Radio238112 radio;

    Radio238112$18(Radio238112 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
