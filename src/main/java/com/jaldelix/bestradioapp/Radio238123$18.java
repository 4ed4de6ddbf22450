/*
 * Dismisses dialog 3 and shows a long toast (duration 1) saying track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238123$18 implements Runnable
{
	final Radio238123 radio;

	Radio238123$18(final Radio238123 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
	
}
