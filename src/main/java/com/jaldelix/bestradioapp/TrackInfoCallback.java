/*
 * Implements MetadataCallback for Radio238103. It fills the activity's track info fields from the
 * returned TrackInfo and the AudioItem's title and description, then shows dialog 2 in place of
 * dialog 3 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoCallback implements MetadataCallback {
    final Radio238103 activity;

    final AudioItem item;

    TrackInfoCallback(Radio238103 radio, AudioItem item) {
        activity = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        // Cleared before the fields are set, so the values written below are the ones shown.
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
