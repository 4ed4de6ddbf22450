/*
 * Closes the buffering dialog and shows a long toast saying track info is unavailable, leaving
 * every track-info field unchanged.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238122$18 implements Runnable
{
	final Radio238122 radio;

	Radio238122$18(final Radio238122 radio)
	{
		this.radio = radio;
	}

	public final void run()
	{
		// Buffering dialog
		radio.removeDialog(3);
		Toast.makeText(radio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
