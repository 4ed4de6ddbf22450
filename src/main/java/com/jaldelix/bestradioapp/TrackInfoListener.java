/*
 * Passes MetadataFetcher results to the radio. Metadata goes to radio.showTrackInfo together with
 * the stored item, while an error only records its HTML on the radio.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoListener implements MetadataFetcher.MetadataListener {

	final Radio238115 radio;
	final AudioItem item;
    
	TrackInfoListener(Radio238115 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	} // TrackInfoListener(Radio238115, AudioItem)

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.showTrackInfo(item, metadata);
	} // TrackInfoListener.onMetadata(TrackMetadata) >> void
	
	@Override
	public final void onError(String badHml, int errorCategory) {
		// Only categories -3 and -1 store the HTML. Any other category leaves lastBadHtml
		// unchanged.
		switch(errorCategory) {
		case -3:
	        radio.lastBadHtml = badHml;
	        break;
		case -1:
            radio.lastBadHtml = badHml;
            break;
		} // switch
	} // TrackInfoListener.onError(String, int) >> void

} // TrackInfoListener implements MetadataFetcher.MetadataListener
