/*
 * Used when track info could not be read: shows dialog 2 with only the item's title and
 * description, and clears artist, album, year and shoutcast to empty strings. It resets the cancel
 * state before setting fields, and its analytics label records the error.
 */
package com.jaldelix.bestradioapp;

final class Radio238110$17 implements Runnable
{
    final Radio238110 radio;
    final AudioItem item;

    Radio238110$17(Radio238110 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();
        radio.resetCancelGettingTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoOld();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
