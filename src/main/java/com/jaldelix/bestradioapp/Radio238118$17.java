/*
 * The fallback for a failed file-descriptor read: it shows track info using only the audio item's
 * title and description, and logs the error case.
 */
package com.jaldelix.bestradioapp;

final class Radio238118$17 implements Runnable {
	final Radio238118 activity;
	final AudioItem audioItem;
	
	Radio238118$17(Radio238118 _this, AudioItem audioItem) {
		this.activity = _this;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfoState();
		// The views are updated while the state is still reset, before the fields below are
		// filled.
		this.activity.updateTrackInfoViews();
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.applyTrackInfoFields();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		EventTracker.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
