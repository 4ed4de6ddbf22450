/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * fetched, without changing any track-info fields.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Radio239382 radio;
	
	UnableToGetTrackInfoRunnable(final Radio239382 radio) { this.radio = radio; }
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
