/*
 * Removes dialog 3 and shows a long Toast, since duration 1 is Toast.LENGTH_LONG, saying that
 * track info could not be fetched.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238113$18 implements Runnable {
   final Radio238113 activity;

   Radio238113$18(Radio238113 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
   }
}
