/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio239381$18 implements Runnable {

    final Radio239381 this$0;

    Radio239381$18(Radio239381 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
