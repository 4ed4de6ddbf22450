/*
 * Fills the activity's track info fields for one item and shows dialog 2 after removing dialog 3.
 */
package com.jaldelix.bestradioapp;

final class Radio238120$16 implements MetadataCallback {
	final Radio238120 activity;
	final AudioItem item;

	Radio238120$16(Radio238120 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		// Title and description always come from the item, not from the metadata result.
		activity.trackInfoDescription = this.item.description;
		// Views are refreshed after every field is set, so the dialog shows this item's values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
