/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3. It blanks the
 * other trackInfo fields and logs the analytics label for the AssetFileDescriptor error case.
 */
package com.jaldelix.bestradioapp;

final class Radio238885$17 implements Runnable {
    final Radio238885 radio;
    final AudioItem item;

    Radio238885$17(Radio238885 activity, AudioItem audioItem) {
        item = audioItem;
        radio = activity;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio238885.access$5200(radio);
        Radio238885.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoArtist = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio238885.access$5000(radio);
        // Set before showDialog(2) so the flag is already true when the dialog opens.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
