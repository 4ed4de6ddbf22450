/*
 * Passes stream metadata for one audio item to Radio238108 and keeps the error HTML for two error
 * codes.
 */
package com.jaldelix.bestradioapp;

final class Radio238108$15 implements StreamInfoTask.MetadataListener {

	private final AudioItem item;
	final  Radio238108 radio;

	Radio238108$15(Radio238108 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Error codes other than -3 and -1 are ignored.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
