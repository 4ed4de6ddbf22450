/*
 * Forwards stream metadata for one AudioItem to the Radio238113 activity: a metadata result is
 * shown as track info, and an error with code -1 or -3 has its HTML text stored on the activity.
 */
package com.jaldelix.bestradioapp;

final class Radio238113$15 implements StreamInfoTask.MetadataListener {
   final Radio238113 activity;
   final AudioItem item;

   Radio238113$15(Radio238113 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBad7Html = html;
      default:
      }
   }
}
