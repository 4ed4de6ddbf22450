/*
 * Passes stream metadata to the activity so it can show track info, and keeps the raw response
 * when the status is -3 or -1.
 */
package com.jaldelix.bestradioapp;

final class Radio238118$15 implements StreamInfoTask.MetadataListener {
	final Radio238118 activity;
	final AudioItem audioItem;
	
	Radio238118$15(Radio238118 _this, AudioItem audioItem) {
		this.activity = _this;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.showTrackInfo(this.audioItem, metadata);
	}
	
	@Override
	public final void onResponse(String response, int status) {
		if (status == -3 || status == -1) {
			// The response is stored on the activity as lastBadHtml, and nothing else happens for
			// these statuses.
			this.activity.lastBadHtml = response;
			return;
		}
	}
}
