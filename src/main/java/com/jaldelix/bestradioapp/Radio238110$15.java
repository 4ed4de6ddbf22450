/*
 * Forwards metadata fetched for one AudioItem to the radio's showTrackInfo. On error it may store
 * the returned HTML in the radio's lastBadHtml, and otherwise ignores the error.
 */
package com.jaldelix.bestradioapp;

final class Radio238110$15 implements StreamInfoTask.MetadataListener
{
    final Radio238110	radio;
    final AudioItem 	item;

    Radio238110$15(Radio238110 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
    	radio.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
    	// Only these error codes keep the received HTML
    	switch(errorCode) {
		case -3:
		case -1:
	    	radio.lastBadHtml = html;
	    	break;
		}
    }
}
