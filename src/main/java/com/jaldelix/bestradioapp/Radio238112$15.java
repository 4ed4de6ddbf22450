/*
 * Forwards stream metadata for one audio item to Radio238112.access$3100, and stores the response
 * text in the radio's lastBadHtml when the result code is -3 or -1.
 */
package com.jaldelix.bestradioapp;

final class Radio238112$15 implements StreamInfoTask.MetadataListener {
    final Radio238112 radio;
    final AudioItem item;

    Radio238112$15(Radio238112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata data) {
        Radio238112.access$3100(radio, item, data);
    }

    @Override
    public final void onResult(String html, int code) {
        // Any other code leaves lastBadHtml as it was.
        switch (code) {
            case -3:
            case -1:
                // Remember the response of a failed request
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
