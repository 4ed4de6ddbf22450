/*
 * Passes loaded metadata for one captured audio item back to the radio screen; on failure it keeps
 * the track-info HTML only for two error codes.
 */
package com.jaldelix.bestradioapp;

final class Radio238883$15 implements TrackMetadataLoader.MetadataListener {
    final Radio238883 this$0;
    final AudioItem val$audioItem;

    Radio238883$15(Radio238883 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Radio238883.access$3100(this.this$0, this.val$audioItem, metadata);
    }

    @Override
	public final void onMetadataError(String trackInfoHtml, int errorCode) {
        // Other codes return early, leaving lastBadTrackInfoHtml as it was.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.this$0.lastBadTrackInfoHtml = trackInfoHtml;
    }
}
