/*
 * When track info arrives for one AudioItem, fills the radio's track-info fields, shows dialog 2
 * and logs an analytics event. Title and description come from the item; artist, album and year
 * come from trackInfo, or become empty strings when it is null. Dialog 3 is removed and any open
 * track-info dialog is dismissed before the new one opens.
 */
package com.jaldelix.bestradioapp;

final class Radio238110$16 implements MetadataCallback
{
    final Radio238110 radio;
    final AudioItem item;

    Radio238110$16(Radio238110 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.dismissTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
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
        radio.setTrackInfoOld();
        radio.showingTrackInfo = true;
        radio.resetCancelGettingTrackInfo();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
