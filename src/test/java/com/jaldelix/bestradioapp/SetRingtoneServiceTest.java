/*
 * Tests SetRingtoneService against a local HTTP server that serves a five-byte tone at one path.
 * Each test calls the service's onHandleIntent directly with an AudioItem pointing at that server.
 * It then reads the outcome from the local broadcasts the service sends and from the default
 * notification sound. setUp starts the server and registers the receiver before each test, and
 * tearDown stops the server.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix shared by the service's extras and broadcast actions; the receiver strips it again,
     * so replies holds bare suffixes such as RINGTONE_SET.
     */
    private static final String P = "com.jaldelix.bestradioapp.SetRingtoneService.";
    private static final byte[] TONE = {1, 2, 3, 4, 5};

    private final List<String> replies = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; setAsNotificationSound reads it back to build
        // the item's URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /tone.mp3 has a handler, so a request for /missing.mp3 gets the server's 404, which
        // drives the error case.
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TONE);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Turns P + "ERROR" into "ERROR", so a test can compare the whole list as text.
                replies.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setAsNotificationSound(String path) {
        AudioItem item = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + path,
                "Tone", null, AudioItem.TrackType.FILE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // The service is created but its intent is handled on the test thread, so the download has
        // finished when this call returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so replies stays
        // empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsTheFileAndSetsItAsTheDefaultSound() throws Exception {
        setAsNotificationSound("/tone.mp3");

        // Comparing the list's text checks both the action and that exactly one broadcast arrived.
        assertEquals("[RINGTONE_SET]", replies.toString());
        Context context = RuntimeEnvironment.getApplication();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            // The buffer is larger than the tone, so a single read can return all five served
            // bytes, which read's count then confirms.
            byte[] copy = new byte[16];
            assertEquals(TONE.length, in.read(copy));
            assertArrayEquals(TONE, Arrays.copyOf(copy, TONE.length));
        }
    }

    @Test
    public void reportsAnErrorForAMissingFile() {
        setAsNotificationSound("/missing.mp3");

        assertEquals("[ERROR]", replies.toString());
        // A failed download must leave the notification sound unset, which
        // getActualDefaultRingtoneUri reports as null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
