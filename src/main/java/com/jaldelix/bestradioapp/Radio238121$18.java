/*
 * Removes the owner's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238121$18 implements Runnable {
    private final Radio238121 owner;

    Radio238121$18(Radio238121 owner) {
	this.owner = owner;
    }

    @Override
    public void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
