/*
 * Metadata listener bound to one Radio238101 and AudioItem; metadata is passed to showTrackInfo
 * for that item.
 */
package com.jaldelix.bestradioapp;

final class Radio238101$15 implements StreamInfoTask.MetadataListener {
    final Radio238101 outer;
    final AudioItem item;

    Radio238101$15(Radio238101 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String path, int code) {
        // Only codes -3 and -1 store the path in lastBadHtml; every other code is ignored.
        if ((code != -3) && (code != -1)) {
            return;
        }
        this.outer.lastBadHtml = path;
    }
}
