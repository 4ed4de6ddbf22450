/*
 * Receives stream metadata callbacks for one AudioItem captured at construction. Metadata is
 * handed to the radio object together with that item, while errors are filtered by code before the
 * html is recorded.
 */
package com.jaldelix.bestradioapp;

final class Radio238111$15 implements StreamInfoTask.MetadataListener {

    Radio238111$15(Radio238111 radio238111, AudioItem audioitem) {
    	super();
        radio = radio238111;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store html in lastBadHtml. Every other code is dropped.
        switch (errorCode) {
        case -3: 
            break;
        default:
            // Returning skips the assignment below, so lastBadHtml keeps its earlier value.
            return;
        case -1: 
            break;
        }
        radio.lastBadHtml = html;
    }

    private final Radio238111 radio;
    private final AudioItem item;
}
