/*
 * Receives track info for one captured audio item, fills the radio screen's track-info fields from
 * it and from the item, then closes dialog 3 and shows dialog 2.
 */
package com.jaldelix.bestradioapp;

final class Radio238883$16 implements MetadataCallback {
	final Radio238883 this$0;
	final AudioItem val$audioItem;

	Radio238883$16(Radio238883 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Radio238883.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than null.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$audioItem.description;
		Radio238883.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio238883.access$5400(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
