/*
 * Handles stream metadata results for one audio item on the activity's behalf: metadata goes to
 * the activity's track info display, and some error responses are kept in the activity.
 */
package com.jaldelix.bestradioapp;

final class Radio238120$15 implements StreamInfoTask.MetadataListener {
	final Radio238120 activity;
	final AudioItem item;

	Radio238120$15(Radio238120 activity, AudioItem audioItem) {
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onError(String response, int code) {
      // Only the codes -3 and -1 keep the response text.
      if (code == -3 || code == -1) {
         activity.lastBadHtml = response;
      }
   }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Passes along the item captured at construction, so the metadata is shown against the
		// item it was requested for.
		activity.showTrackInfo(this.item, metadata);
	}
}
