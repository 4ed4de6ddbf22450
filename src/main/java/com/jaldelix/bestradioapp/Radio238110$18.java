/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved, with the radio
 * as context.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238110$18 implements Runnable
{
    final Radio238110 radio;

    Radio238110$18(Radio238110 radio){
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
