package com.jaldelix.bestradioapp;

/**
 * On error codes -3 and -1 only, the URL is recorded in lastBad7Html; other codes are ignored.
 */
final class TrackMetadataListener implements StreamInfoTask.MetadataListener {
    final Radio239382 radio;
    final AudioItem item;
   
    TrackMetadataListener(final Radio239382 radio, final AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
	@Override
	public void onMetadata(final TrackMetadata trackMetadata) {
		radio.showTrackInfo(item, trackMetadata);
	}

	@Override
	public void onError(String url, int message) {
		switch (message) {
		case -3:
		case -1:
			radio.lastBad7Html = url;
			break;
		default:
		}
	}
}
