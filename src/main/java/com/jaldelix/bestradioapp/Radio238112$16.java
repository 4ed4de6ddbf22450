/*
 * When track info arrives for one item, removes dialog 3, fills the radio's track-info fields,
 * sets showingTrackInfo, shows dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238112$16 implements MetadataCallback {
    final Radio238112 radio;
    final AudioItem item;

    Radio238112$16(Radio238112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);

        Radio238112.access$5200(radio);

        radio.trackInfoTitle = item.title;
        // With no info, artist, album and year are set to empty strings rather than kept from an
        // earlier track; title and description always come from the item.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio238112.access$5000(radio);

        radio.showingTrackInfo = true;

        Radio238112.access$5400(radio);
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
