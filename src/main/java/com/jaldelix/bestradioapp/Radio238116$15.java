/*
 * Metadata listener bound to one radio and one AudioItem. It passes ready metadata together with
 * the item to the radio, and it records error HTML on the radio only for certain track types.
 */
package com.jaldelix.bestradioapp;

final class Radio238116$15 implements StreamInfoTask.MetadataListener {
	
	final Radio238116 radio;
	final AudioItem item;
	
	Radio238116$15(Radio238116 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataReady(TrackMetadata metadata) {
		Radio238116.access$3100(radio, item, metadata);
	}
	
	@Override
	public final void onMetadataError(String html, int trackType) {
		// Only track types -3 and -1 store the HTML. Other errors are ignored.
		if (trackType == -3 || trackType == -1) {
			this.radio.lastBadHtml = html;
		}
	}
	
}
