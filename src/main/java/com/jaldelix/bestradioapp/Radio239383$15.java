/*
 * Callback for one audio item's track-info fetch: a success shows the fetched metadata for that
 * item on the activity.
 */
package com.jaldelix.bestradioapp;

final class Radio239383$15 implements TrackInfoFetchTask.MediaCallback {
	Radio239383$15(Radio239383 radio, AudioItem _item) {
		this$0 = radio;
		item = _item;
	}

	@Override
	public final void onFetchFailed(String badHtml, int result) {
		// Only results -1 and -3 keep the returned HTML in lastBadHtml. Any other code is ignored,
		// and the previous value stays.
		switch (result) {
		case -1:
			this$0.lastBadHtml = badHtml;
			break;

		case -3:
			this$0.lastBadHtml = badHtml;
			break;
		}
	}

	@Override
	public final void onTrackInfoFetched(TrackMetadata2 meta) {
		this$0.showTrackInfo(item, meta);
	}

	final Radio239383 this$0;

	final AudioItem item;
}
