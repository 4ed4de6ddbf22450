/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaves artist, album, year and shoutcast empty, and logs an analytics event for this error path.
 */
package com.jaldelix.bestradioapp;

final class Radio238101$17 implements Runnable {
    final Radio238101 outer;
    final AudioItem item;

    Radio238101$17(Radio238101 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        this.outer.clearTrackInfo();

        // Unlike the metadata callback, this calls prepareTrackInfoDialog before the fields are
        // set.
        this.outer.prepareTrackInfoDialog();

        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;

        this.outer.updateTrackInfoViews();

        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
