/*
 * Fills the activity's track-info fields for one AudioItem once track info arrives, then shows
 * dialog 2 in place of dialog 3 and logs an analytics event. Title and description always come
 * from the item, while artist, album and year come from the TrackInfo or are blank when it is
 * null.
 */
package com.jaldelix.bestradioapp;

final class Radio238113$16 implements MetadataCallback {
   final Radio238113 activity;
   final AudioItem item;

   Radio238113$16(Radio238113 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Radio238113.clearTrackInfo(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Radio238113.refreshTrackInfoViews(this.activity);
      this.activity.showingTrackInfo = true;
      Radio238113.updateRefreshMenu(this.activity);
      this.activity.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}
