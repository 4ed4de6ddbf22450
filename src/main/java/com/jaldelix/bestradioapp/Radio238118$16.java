/*
 * Handles loaded media metadata: it removes dialog 3, clears the activity's track-info state,
 * fills the fields, refreshes the views and shows dialog 2, then logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238118$16 implements MetadataCallback {
	final Radio238118 activity;
	final AudioItem audioItem;
	
	Radio238118$16(Radio238118 _this, AudioItem audioItem) {
		this.activity = _this;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfoState();
		this.activity.trackInfoTitle = this.audioItem.title;
		// Without track info, artist, album and year are blank, while the title and description
		// still come from the audio item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		// The fields are filled before they are applied and the views updated, so the dialog shows
		// the new values.
		this.activity.applyTrackInfoFields();
		this.activity.showingTrackInfo = true;
		this.activity.updateTrackInfoViews();
		this.activity.showDialog(2);
		EventTracker.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
