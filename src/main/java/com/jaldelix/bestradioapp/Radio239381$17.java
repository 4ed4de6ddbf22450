/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaves
 * every other field blank, and logs the event as an AssetFileDescriptor error.
 */
package com.jaldelix.bestradioapp;

final class Radio239381$17 implements Runnable {

    final Radio239381 this$0;

    Radio239381$17(Radio239381 radio239381, AudioItem audioitem) {
        this.this$0 = radio239381;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio239381.clearTrackInfo(this$0);
        Radio239381.hideRefreshItem(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Views are updated before the dialog is shown, so it opens with these values.
        Radio239381.updateTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;
}
