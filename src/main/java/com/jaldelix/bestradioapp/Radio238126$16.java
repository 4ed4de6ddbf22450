/*
 * Fills the Radio238126 track-info fields from a TrackInfo for one AudioItem: the title and
 * description come from the item, and the artist, album and year come from the info. It then
 * removes dialog 3 and shows dialog 2.
 */
package com.jaldelix.bestradioapp;

final class Radio238126$16 implements MetadataCallback {
	final Radio238126 radio;
	final AudioItem item;

	Radio238126$16(Radio238126 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override	
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio238126.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// A null info clears artist, album and year to empty strings, so values from an earlier
		// item never remain.
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio238126.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio238126.access$5400(this.radio);
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
