/*
 * Callback for one AudioItem's track info. It closes dialog 3, fills the radio's trackInfo fields
 * from the item and the returned info, shows dialog 2, and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238116$16 implements MetadataCallback {
	
	final Radio238116 radio;
	final AudioItem item;
	
	Radio238116$16(Radio238116 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoReady(TrackInfo info) {
		radio.removeDialog(3);
		Radio238116.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so the dialog shows none of the previous
		// track's values.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio238116.access$5000(radio);
		// The flag is set before dialog 2 is shown.
		radio.showingTrackInfo = true;
		Radio238116.access$5400(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
