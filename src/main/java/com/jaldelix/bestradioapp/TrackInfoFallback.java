/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description. It blanks the
 * artist, album, year and shoutcast fields and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.jaldelix.bestradioapp;

final class TrackInfoFallback implements Runnable {
    final Radio238103 activity;
    final AudioItem item;

    TrackInfoFallback(Radio238103 mediaPlayerDemo, AudioItem item) {
        activity = mediaPlayerDemo;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Clearing happens before the fields are set, so the title and description written below
        // are the ones displayed.
        activity.clearTrackInfo();
        activity.resetTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
