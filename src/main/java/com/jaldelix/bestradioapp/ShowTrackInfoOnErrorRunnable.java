/*
 * Shows the track-info dialog using only the item's title and description, with the other fields
 * blank, and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class ShowTrackInfoOnErrorRunnable implements Runnable {
	final Radio238102 owner;
	final AudioItem item;

	ShowTrackInfoOnErrorRunnable(Radio238102 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// This runs before the fields are filled; TrackInfoLoadedCallback calls it after.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
