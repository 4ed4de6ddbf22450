/*
 * Removes dialog 3 on the Radio238126 instance and shows a long toast saying track info could not
 * be fetched.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238126$18 implements Runnable {
    final Radio238126 radio;


    Radio238126$18(Radio238126 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
