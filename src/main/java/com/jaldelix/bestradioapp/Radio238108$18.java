/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238108$18 implements Runnable {

	final Radio238108 radio;

	Radio238108$18(Radio238108 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
