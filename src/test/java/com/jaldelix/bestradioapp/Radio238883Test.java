package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/**
 * Radio238883's own branch of the stream track info: a status page that cannot be read ends the
 * lookup with no dialog, and that stream's page is not asked for again.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio238883Test {

    @Test
    public void aStreamWhosePageFailsShowsNothingAndIsNotAskedAgain() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        AudioItem stream = new AudioItem("http://127.0.0.1:" + closed + "/stream", "Gone FM", "Off air",
                AudioItem.TrackType.LIVE);
        StationHost host = new StationHost();
        Radio238883 screen = Robolectric.buildActivity(Radio238883.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        screen.pendingTrackItem = stream;
        screen.showDialog(3);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stream.uri, screen.lastBadTrackInfoHtml);
        // The last dialog shown is still the progress, not the track info.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

        screen.pendingTrackItem = stream;
        screen.showDialog(3);
        assertNull(screen.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Gone FM", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        host.close();
    }
}
