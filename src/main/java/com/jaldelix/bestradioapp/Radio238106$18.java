/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast with duration 1
 * (Toast.LENGTH_LONG).
 */
package com.jaldelix.bestradioapp;

import android.widget.Toast;

// Referenced classes of package com.jaldelix.bestradioapp:
//            Radio238106

final class Radio238106$18
    implements Runnable
{

    final com.jaldelix.bestradioapp.Radio238106 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    Radio238106$18(com.jaldelix.bestradioapp.Radio238106 radio1)
    {
        radio = radio1;
    }
}
