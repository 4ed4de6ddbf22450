/*
 * Fills the owner's track-info fields from the item's title and description and from the loaded
 * artist, album and year. It then shows dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoLoadedCallback implements MetadataCallback {
	final Radio238102 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Radio238102 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info", "MediaMetadata");
	}
}
