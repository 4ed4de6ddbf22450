/*
 * Shows track info built from only the item's title and description, with every metadata field
 * blank, then logs an error-labelled analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio238117$17 implements Runnable {
    final Radio238117 radio;
    final AudioItem item;

    Radio238117$17(Radio238117 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio238117.clearTrackInfo(radio);
        // Here the views are refreshed right after clearing, before the new field values are set
        // and before showingTrackInfo is set.
        Radio238117.refreshTrackInfoViews(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio238117.populateTrackInfo(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
