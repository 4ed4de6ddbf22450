/*
 * A MetadataCallback that swaps dialog 3 for dialog 2 and fills the track-info fields, taking the
 * title and description from the item and the artist, album and year from the metadata.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio239382 radio;
	final AudioItem item;
	
	TrackInfoMetadataCallback(final Radio239382 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo metadata) {
		radio.removeDialog(3);
		radio.clearTrackInfoInProgress();
		radio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year set to empty strings.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.removeTrackInfoCleanupPending();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
