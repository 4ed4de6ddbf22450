/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238120$18 implements Runnable {
	final Radio238120 activity;

	Radio238120$18(Radio238120 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
