/*
 * Callback that fills the activity's track-info fields from the item and the received metadata,
 * then shows dialog 2 and logs an analytics event.
 */
package com.jaldelix.bestradioapp;

final class Radio239381$16 implements MetadataCallback {

    final Radio239381 this$0;

    Radio239381$16(Radio239381 radio239381, AudioItem audioitem) {
        this.this$0 = radio239381;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo retval)
    {
        this$0.removeDialog(3);
        Radio239381.clearTrackInfo(this$0);
        this$0.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog shows
        // blanks rather than values from an earlier track.
        if (retval != null)
        {
            this$0.trackInfoArtist = retval.artist;
            this$0.trackInfoAlbum = retval.album;
            this$0.trackInfoYear = retval.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        // Views are refreshed before showDialog(2), so the dialog opens with the new values.
        Radio239381.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio239381.hideRefreshItem(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final AudioItem item;
}
