/*
 * Shows dialog 2 with track info built from a TrackInfo result: the title and description always
 * come from the AudioItem, while artist, album and year come from the TrackInfo or become empty
 * strings when it is null. Dialog 3 is removed first, and an analytics event is logged last.
 */
package com.jaldelix.bestradioapp;

final class Radio238124MetadataListener implements MetadataCallback {
    final AudioItem item;
    final Radio238124 radio;
    Radio238124MetadataListener(final Radio238124 r, final AudioItem i) {
        radio = r;
        item = i;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo d) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (d != null) {
            radio.trackInfoArtist = d.artist;
            radio.trackInfoAlbum = d.album;
            radio.trackInfoYear = d.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        // Unlike the error runnable, this prepares the dialog after the fields are filled in.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
