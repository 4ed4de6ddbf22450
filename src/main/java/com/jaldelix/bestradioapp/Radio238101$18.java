package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238101$18 implements Runnable {
    final Radio238101 outer;

    Radio238101$18(Radio238101 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // No track info dialog is shown on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
