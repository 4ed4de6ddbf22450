/*
 * Dismisses dialog 3 on the radio and shows the unable_to_get_track_info string as a long toast.
 * Unlike the other track-info handlers, it sets no track-info fields.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {

	final Radio238115 radio;
    
	TrackInfoUnavailableRunnable(Radio238115 radio) {
		this.radio = radio;
	} // TrackInfoUnavailableRunnable(Radio238115)

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
	} // TrackInfoUnavailableRunnable.run() >> void

} // TrackInfoUnavailableRunnable implements Runnable
