/*
 * Listens for track metadata on behalf of Radio238107 for one AudioItem. It hands metadata to the
 * owner and keeps the returned HTML for two of the error codes.
 */
package com.jaldelix.bestradioapp;

final class Radio238107$15 implements StreamInfoTask.MetadataListener {
    final Radio238107 owner;
    final AudioItem audioItem;

    Radio238107$15(final Radio238107 this$0, final AudioItem val$trackInfo) {
        this.owner = this$0;
        this.audioItem = val$trackInfo;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // Passes the owner, the captured item and the metadata to Radio238107.access$3100.
        Radio238107.access$3100(this.owner, this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Only errors -3 and -1 keep the returned page
        switch (error) {
            // Any other error code leaves lastBadTrackInfoHtml unchanged.
            case -3:
            case -1: {
                this.owner.lastBadTrackInfoHtml = html;
                break;
            }
        }
    }
}
