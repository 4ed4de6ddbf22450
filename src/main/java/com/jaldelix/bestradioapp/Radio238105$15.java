/*
 * Receives a track-info fetch result for one audio item, handing metadata to the activity's
 * display and keeping raw text for some errors.
 */
package com.jaldelix.bestradioapp;

final class Radio238105$15 implements TrackInfoFetchTask.MediaCallback {
	final Radio238105 outer;

	final AudioItem item;

	Radio238105$15(Radio238105 arg0, AudioItem item) {
		outer = arg0;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 track) {
		Radio238105.showTrackInfo(outer, item, track);
	}

	@Override
	public final void onError(String rawText, int errorCode) {
		// Keep the raw text for error codes -3 and -1 only.
		if (errorCode == -3
				|| errorCode == -1) {
			// Other error codes leave lastBadHtml as it was.
			outer.lastBadHtml = rawText;
		}
	}
}
