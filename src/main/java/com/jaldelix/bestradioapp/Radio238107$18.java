/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238107$18 implements Runnable {
    final Radio238107 owner;

    Radio238107$18(final Radio238107 this$0) {
        this.owner = this$0;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
