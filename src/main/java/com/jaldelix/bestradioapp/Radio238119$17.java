/*
 * Runnable that shows dialog 2 with only the item's title and description and the other track
 * fields emptied, logging an analytics event labelled as an error.
 */
package com.jaldelix.bestradioapp;

final class Radio238119$17 implements Runnable {
	final Radio238119 radio;
	final AudioItem item;

	Radio238119$17(Radio238119 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoInProgress();
		// Unlike the MetadataCallback path, the pending cleanup is removed before the fields are
		// set.
		radio.removeTrackInfoCleanupPending();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;

		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
