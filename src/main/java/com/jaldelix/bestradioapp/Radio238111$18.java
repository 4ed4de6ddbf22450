/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained, using the radio
 * object as the Context.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238111$18 implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio238111$18(Radio238111 radio238111) {
    	super();
        radio = radio238111;
    }

    private final Radio238111 radio;
}
