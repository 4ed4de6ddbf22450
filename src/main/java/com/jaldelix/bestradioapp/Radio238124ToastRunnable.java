/*
 * Runnable that removes dialog 3 from the given Radio238124 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238124ToastRunnable implements Runnable {
    final Radio238124 radio;
    Radio238124ToastRunnable(final Radio238124 r) {
        radio = r;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
