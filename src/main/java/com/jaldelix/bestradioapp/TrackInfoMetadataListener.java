/*
 * Adapts MetadataFetcher results for Radio238103. Metadata goes to handleTrackMetadata along with
 * the AudioItem, while errors at most record the returned HTML.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoMetadataListener implements MetadataFetcher.MetadataListener {
    final Radio238103 activity;
    final AudioItem item;

    TrackInfoMetadataListener(Radio238103 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.handleTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 store the HTML in metadataErrorHtml; -2 and every other code are
        // ignored.
        switch (statusCode) {
            case -3:
            case -1:
                activity.metadataErrorHtml = html;
                break;
            case -2:
            default:
                break;
        }
    }
}
