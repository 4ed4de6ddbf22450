/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238883$18 implements Runnable {
	final Radio238883 this$0;

	Radio238883$18(Radio238883 radio) {
		this.this$0 = radio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
