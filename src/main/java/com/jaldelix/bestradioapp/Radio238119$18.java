/*
 * Runnable on Radio238119 that reports, with a long toast, that track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238119$18 implements Runnable {
	final Radio238119 radio;

	Radio238119$18(Radio238119 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
