/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238118$18 implements Runnable {
	final Radio238118 activity;
	
	Radio238118$18(Radio238118 _this) {
		this.activity = _this;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
