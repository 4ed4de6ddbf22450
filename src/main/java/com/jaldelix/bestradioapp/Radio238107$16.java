/*
 * Fills the owner's track-info fields from one AudioItem and an optional TrackInfo, then shows
 * dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238107$16 implements MetadataCallback {
    final Radio238107 owner;
    final AudioItem audioItem;

    Radio238107$16(final Radio238107 this$0, final AudioItem val$trackInfo) {
        this.owner = this$0;
        this.audioItem = val$trackInfo;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed before the track-info fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        Radio238107.access$5200(this.owner);
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null TrackInfo blanks artist, album and year, while title and description still come
        // from the AudioItem.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        Radio238107.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        // Unlike the Runnable in Radio238107$17, access$5400 is called here only after
        // showingTrackInfo is set.
        Radio238107.access$5400(this.owner);
        this.owner.showDialog(2);
        // The "MediaMetadata" label separates this path in analytics from the error fallback.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
