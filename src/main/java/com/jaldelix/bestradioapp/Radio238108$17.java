/*
 * Shows the track-info dialog for one item using only its title and description, with artist,
 * album, year and the Shoutcast field left empty.
 */
package com.jaldelix.bestradioapp;

final class Radio238108$17 implements Runnable {

	private final AudioItem item;
	final Radio238108 radio;

	Radio238108$17(Radio238108 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		// Here the dialog is prepared before the fields are filled, the reverse of the metadata
		// callback's order.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
