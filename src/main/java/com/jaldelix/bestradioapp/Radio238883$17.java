/*
 * Shows track info for one captured audio item using only the item's own title and description,
 * with artist, album, year and shoutcast fields blanked.
 */
package com.jaldelix.bestradioapp;

final class Radio238883$17 implements Runnable {
    final Radio238883 this$0;
    final AudioItem val$audioItem;

    Radio238883$17(Radio238883 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio238883.access$5200(this.this$0);
        Radio238883.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio238883.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The analytics label marks this as the error path, distinguishing it from the
        // MediaMetadata label used when track info arrives.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
