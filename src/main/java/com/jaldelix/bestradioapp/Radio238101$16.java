/*
 * Callback that fills the activity's track-info fields for one AudioItem and opens the dialog. The
 * title and description come from the item, artist, album and year come from info or are empty
 * strings when info is null, and the shoutcast field is always cleared.
 */
package com.jaldelix.bestradioapp;

final class Radio238101$16 implements MetadataCallback {
    final Radio238101 outer;
    final AudioItem item;

    Radio238101$16(Radio238101 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);

        this.outer.clearTrackInfo();

        this.outer.trackInfoTitle = this.item.title;

        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.updateTrackInfoViews();

        this.outer.showingTrackInfo = true;

        // The fields and views are updated before prepareTrackInfoDialog and showDialog, so the
        // dialog opens with this item's data.
        this.outer.prepareTrackInfoDialog();

        this.outer.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
