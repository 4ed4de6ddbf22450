/*
 * Fills the track-info fields of Radio238119 for one AudioItem from a TrackInfo result, then swaps
 * dialog 3 for dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238119$16 implements MetadataCallback {
	final Radio238119 radio;
	final AudioItem item;

	Radio238119$16(Radio238119 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoInProgress();
		radio.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than left with older values.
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
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.removeTrackInfoCleanupPending();

		// All fields are assigned and updateTrackInfo has run before dialog 2 is shown.
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
