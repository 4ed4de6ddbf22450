/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238105$18 implements Runnable {
	final Radio238105 outer;

	Radio238105$18(Radio238105 arg0) {
		outer = arg0;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
