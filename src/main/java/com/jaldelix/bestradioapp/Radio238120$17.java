/*
 * Fills the activity's track info for one item with only title and description, then shows dialog
 * 2.
 */
package com.jaldelix.bestradioapp;

final class Radio238120$17 implements Runnable {
	final Radio238120 activity;
	final AudioItem item;

	Radio238120$17(Radio238120 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// The dialog is prepared before the fields are set, the reverse of the order used for
		// metadata results.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = this.item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = this.item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
