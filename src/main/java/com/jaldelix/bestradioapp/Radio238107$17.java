/*
 * Shows track info for one AudioItem with no metadata, using only its title and description, and
 * logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238107$17 implements Runnable {
    final Radio238107 owner;
    final AudioItem audioItem;

    Radio238107$17(final Radio238107 this$0, final AudioItem val$trackInfo) {
        this.owner = this$0;
        this.audioItem = val$trackInfo;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio238107.access$5200(this.owner);
        // access$5400 is called before the fields are filled, unlike the ordering in
        // Radio238107$16.
        Radio238107.access$5400(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and Shoutcast are blanked because this path has no metadata to
        // offer.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Radio238107.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // This label records the fallback separately from the "MediaMetadata" path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
