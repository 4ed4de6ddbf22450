/*
 * Passes the metadata callbacks that StreamInfoTask reports for one AudioItem on to the
 * Radio238119 screen, which shows track info for that item.
 */
package com.jaldelix.bestradioapp;

final class Radio238119$15 implements StreamInfoTask.MetadataListener {
	final Radio238119 radio;
	final AudioItem item;

	Radio238119$15(Radio238119 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String errorType, int errorCode) {
		// Only error codes -3 and -1 store errorType in lastBadHtml; every other error is ignored.
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = errorType;
		}
	}
}
