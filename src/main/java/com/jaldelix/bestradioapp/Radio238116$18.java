package com.jaldelix.bestradioapp;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
final class Radio238116$18 implements Runnable {
	
	final Radio238116 radio;
	
	Radio238116$18(Radio238116 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
