/*
 * Closes dialog 3 and reports in a toast that track info is unavailable.
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

final class Radio238104$18
        implements Runnable
{

    final Radio238104 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio238104$18(Radio238104 radio)
    {
        this$0 = radio;
    }
}
