/*
 * Shows the track-info dialog for one AudioItem when no metadata could be obtained: dialog 3 is
 * removed, every field except the item's title and description is blanked, dialog 2 is shown, and
 * the event is logged under an AssetFileDescriptor error label.
 */
package com.jaldelix.bestradioapp;

final class Radio238113$17 implements Runnable {
   final Radio238113 activity;
   final AudioItem item;

   Radio238113$17(Radio238113 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Radio238113.clearTrackInfo(this.activity);
      Radio238113.updateRefreshMenu(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Radio238113.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
