/*
 * Runnable that shows the track info dialog using only the item's title and description. It blanks
 * artist, album, year and shoutcast, then logs an analytics event labelled as an error.
 */
package com.jaldelix.bestradioapp;

final class Radio238116$17 implements Runnable {
	
	final Radio238116 radio;
	final AudioItem item;
	
	Radio238116$17(Radio238116 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio238116.access$5200(radio);
		Radio238116.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio238116.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
