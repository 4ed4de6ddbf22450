/*
 * Forwards fetched track metadata for a captured audio item to the radio screen, and on error
 * keeps the returned HTML only for some error types.
 */
package com.jaldelix.bestradioapp;

final class Radio238117$15 implements TrackInfoFetchTask.MediaCallback {
    final Radio238117 radio;
    final AudioItem item;

    Radio238117$15(Radio238117 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata2 trackMetadata) {
        Radio238117.showTrackInfo(radio, item, trackMetadata);
    }

    @Override
    public final void onError(String htmlError, int errorType) {
        // Only error types -3 and -1 store the HTML in lastBadHtml; any other type is ignored.
        switch (errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = htmlError;
        }
    }
}
