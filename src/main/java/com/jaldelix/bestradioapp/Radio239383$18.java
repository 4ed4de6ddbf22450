/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio239383$18 implements Runnable {
	Radio239383$18(Radio239383 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast toast = Toast.makeText(
				this$0,
				R.string.unable_to_get_track_info,
				1);
		toast.show();
	}

	final Radio239383 this$0;
}
