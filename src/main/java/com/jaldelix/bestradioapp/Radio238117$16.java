/*
 * When metadata arrives, resets the radio screen's track-info fields, fills them from the item and
 * the metadata, then shows the details dialog and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238117$16 implements MetadataListener {
    final Radio238117 radio;
    final AudioItem item;

    Radio238117$16(Radio238117 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackMetadata) {
        radio.removeDialog(3);

        Radio238117.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so no earlier
        // values stay in them.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blank here, and title and description come from the item
        // rather than the metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio238117.populateTrackInfo(radio);

        // The flag is set before the views are refreshed.
        radio.showingTrackInfo = true;
        Radio238117.refreshTrackInfoViews(radio);
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
