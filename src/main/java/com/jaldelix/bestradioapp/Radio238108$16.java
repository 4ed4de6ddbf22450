/*
 * Fills the Radio238108 track-info fields for one item from a TrackInfo result and shows dialog 2
 * after removing dialog 3.
 */
package com.jaldelix.bestradioapp;

final class Radio238108$16 implements MetadataCallback {

	private final AudioItem item;
	final Radio238108 radio;

	Radio238108$16(Radio238108 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
		// The "MediaMetadata" label marks this path apart from the error fallback, which uses its
		// own label.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
