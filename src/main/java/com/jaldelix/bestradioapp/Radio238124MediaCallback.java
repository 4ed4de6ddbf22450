/*
 * Passes StreamInfoTask metadata for one AudioItem on to Radio238124.showTrackInfo; on error, it
 * keeps the returned text in lastBadHtml only for response codes -3 and -1 and ignores every other
 * code.
 */
package com.jaldelix.bestradioapp;

final class Radio238124MediaCallback implements StreamInfoTask.MetadataListener { 
    final AudioItem item;
    final Radio238124 radio;
    Radio238124MediaCallback(final Radio238124 r, final AudioItem i) {
        radio = r;
        item = i;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata d) {
        radio.showTrackInfo(item, d);
    }

    @Override
    public final void onError(final String result, final int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                radio.lastBadHtml = result;
            default:
                break;
        }
    }
}
