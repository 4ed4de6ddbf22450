/*
 * Removes dialog 3, fills the track-info fields from the item's title and description with the
 * rest emptied, shows dialog 2 and logs the event under the Error (AssetFileDescriptor) label.
 */
package com.jaldelix.bestradioapp;

final class Radio238112$17 implements Runnable {
    final Radio238112 radio;
    final AudioItem item;

    Radio238112$17(Radio238112 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio238112.access$5200(radio);

        // Here access$5400 runs before the fields are filled and before showingTrackInfo is set.
        Radio238112.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio238112.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
