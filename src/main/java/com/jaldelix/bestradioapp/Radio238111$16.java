/*
 * Fills the radio object's track-info fields from one captured AudioItem and a delivered
 * TrackInfo, then removes dialog 3, shows dialog 2 and logs an analytics event. Title and
 * description always come from the item. Artist, album and year come from trackInfo, or become
 * empty strings when it is null.
 */
package com.jaldelix.bestradioapp;

final class Radio238111$16 implements MetadataCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.removeTrackInfoViews();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.populateTrackInfo();
        radio.showingTrackInfo = true;
        // The start time is recorded only after the fields are populated.
        radio.showDialogStartTime();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    Radio238111$16(Radio238111 radio238111, AudioItem audioitem) {
    	super();
        radio = radio238111;
        item = audioitem;
    }

    private final Radio238111 radio;
    private final AudioItem item;
}
