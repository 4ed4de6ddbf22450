/*
 * Runnable that swaps dialog 3 for dialog 2 on the given Radio238124, filling its track info
 * fields from the AudioItem's title and description with artist, album, year and shoutcast left
 * blank, then records an analytics event labelled as the AssetFileDescriptor error case.
 */
package com.jaldelix.bestradioapp;

final class Radio238124ErrorRunnable implements Runnable {
    final AudioItem item;
    final Radio238124 radio;
    Radio238124ErrorRunnable(final Radio238124 r, final AudioItem i) {
        radio = r;
        item = i;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoView();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
