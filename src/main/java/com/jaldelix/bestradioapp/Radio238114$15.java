/*
 * Receives the result of a track info load for one item: success passes the metadata on to
 * Radio238114.showTrackInfo with the radio and item, and some errors keep the returned text on the
 * radio.
 */
package com.jaldelix.bestradioapp;

final class Radio238114$15 implements TrackInfoLoader.Callback {
	final Radio238114 radio;
	final AudioItem item;

	Radio238114$15(Radio238114 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
  public final void onTrackInfoLoaded(TrackMetadata metadata) {
    Radio238114.showTrackInfo(this.radio, this.item, metadata);
	}

	@Override
  public final void onError(String html, int type) {
		// Only the error codes -1 and -3 keep the returned text
		if (type == -1 || type == -3) {
			this.radio.lastBad7Html = html;
		}
	}
}
