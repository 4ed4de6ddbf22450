/*
 * Runnable that removes dialog 3 from Radio238103 and shows a long toast saying track info could
 * not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Radio238103 activity;

    TrackInfoFailure(Radio238103 mediaPlayerDemo) {
        activity = mediaPlayerDemo;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
