/*
 * A Runnable for when track details cannot be read: it closes dialog 3, clears the pending
 * track-info flags, fills the title and description from the item with the other fields blank,
 * shows dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoFallbackRunnable implements Runnable {
	final Radio239382 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Radio239382 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoInProgress();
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
