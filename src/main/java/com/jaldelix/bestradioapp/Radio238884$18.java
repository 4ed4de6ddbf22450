/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238884$18 implements Runnable
{
	final Radio238884 radio;
	
	Radio238884$18(Radio238884 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
