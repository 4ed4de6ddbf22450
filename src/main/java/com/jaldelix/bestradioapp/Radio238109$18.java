/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238109$18
	implements Runnable
{

	Radio238109$18(Radio238109 radio238109)
	{
		radio = radio238109;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// The duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio238109 radio;
}
