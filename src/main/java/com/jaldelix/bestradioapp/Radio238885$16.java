/*
 * When track info arrives, fills the activity's trackInfo fields from it and from the item,
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238885$16 implements MetadataCallback {
    final Radio238885 radio;
    final AudioItem item;

    Radio238885$16(Radio238885 activity, AudioItem audioItem) {
        item = audioItem;
        radio = activity;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio238885.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track
        // remain. Title and description always come from the item, and shoutcast is always
        // cleared.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoArtist = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio238885.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio238885.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
