/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, leaving the
 * stored track fields unchanged.
 */
package com.jaldelix.bestradioapp;

final class Radio238125$18 implements Runnable
{
    final Radio238125 radio;

    Radio238125$18(Radio238125 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
