/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238114$18 implements Runnable {
	final Radio238114 radio;

	Radio238114$18(Radio238114 param) {
		radio = param;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
