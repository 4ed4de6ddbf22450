/*
 * Shows the track-info dialog for one AudioItem using only its title and description. It clears
 * the artist, album, year and shoutcast fields and logs an AssetFileDescriptor error event.
 */
package com.jaldelix.bestradioapp;

final class Radio238126$17 implements Runnable {
    final Radio238126 radio;
    final AudioItem item;


    Radio238126$17(Radio238126 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio238126.access$5200(this.radio);
        // Unlike Radio238126$16, this calls access$5400 before the fields are filled rather than
        // after.
        Radio238126.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio238126.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
