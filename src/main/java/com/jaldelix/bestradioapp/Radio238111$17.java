/*
 * Shows the track-info dialog 2 with no metadata. It removes dialog 3, keeps only the item's title
 * and description, clears the other fields, and logs an analytics event labelled for the
 * asset-descriptor error case.
 */
package com.jaldelix.bestradioapp;

final class Radio238111$17 implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.removeTrackInfoViews();
        radio.showDialogStartTime();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.populateTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Radio238111$17(Radio238111 radio238111, AudioItem audioitem) {
    	super();
        radio = radio238111;
        item = audioitem;
    }

    private final Radio238111 radio;
    private final AudioItem item;
}
