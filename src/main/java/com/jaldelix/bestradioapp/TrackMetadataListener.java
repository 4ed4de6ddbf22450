package com.jaldelix.bestradioapp;

/**
 * On error codes -3 and -1 only, the URL is recorded in lastBadInfoUrl; other codes are ignored.
 */
final class TrackMetadataListener implements MetadataFetcher.MetadataListener {
    final Radio239382 radio;
    final AudioItem item;
   
    TrackMetadataListener(final Radio239382 radio, final AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    
	@Override
	public void onMetadataReceived(final TrackMetadata trackMetadata) {
		radio.populateTrackMetadata(item, trackMetadata);
	}

	@Override
	public void onError(String url, int message) {
		switch (message) {
		case -3:
		case -1:
			radio.lastBadInfoUrl = url;
			break;
		default:
		}
	}
}
