/*
 * Forwards stream metadata for one AudioItem to the Radio238885 activity and keeps the raw html of
 * result codes -1 and -3 on the activity.
 */
package com.jaldelix.bestradioapp;

final class Radio238885$15 implements StreamInfoTask.MetadataListener {
    final Radio238885 radio;
    final AudioItem item;

    Radio238885$15(Radio238885 activity, AudioItem audioItem) {
        item = audioItem;
        radio = activity;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        Radio238885.access$3100(radio, item, trackMetadata);
    }

    @Override
    public final void onResult(String html, int result) {
        // Any other result code leaves lastBadHtml as it was.
        switch (result) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }
}
