/*
 * Drives Radio238100_PlaylistManager through start commands built as the activity builds them, and
 * waits for its local broadcasts on the main looper. It then checks the status stored in its
 * preferences and the playlist it publishes. A local HttpServer answers the playlist fetch for
 * every URL, and it can stall its reply until released, so a cancel can be sent while an expansion
 * is still running. Each test reads broadcasts strictly in order through next.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist manager's jobs, driven through Radio238100_PlaylistManager as the activity drives
 * it: start intents, local broadcasts back, the status in its preferences. The other 32 managers
 * are the same code spelt otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are PREFIX + "action." + name, and broadcast names are PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = Radio238100_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.jaldelix.bestradioapp.PlaylistManager.extra.";
    private static final String FILENAME = "Radio238100_playlist.json";
    private static final String FOLDER = "Radio238100/radio_playlist_813003_740234_238100";
    /**
     * Two titled live entries. After expansion they become items 3 and 4 of the playlist.
     */
    private static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://a/live\n"
            + "Title1=Live A\nFile2=http://b/live\nTitle2=Live B\nVersion=2\n";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper. seen counts how many of these entries next has
     * already consumed.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * requested opens when the server gets its first request. release lets a stalled reply go on,
     * and tearDown opens it so a waiting handler never outlives the test.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * volatile because the flag is set on the test thread and read on the server's handler thread.
     */
    private volatile boolean stall;
    private ServiceController<Radio238100_PlaylistManager> controller;
    private HttpServer server;
    private ProxySelector defaultProxySelector;
    /**
     * Incremented for each start, so every command gets a distinct start id.
     */
    private int startId;
    private int seen;

    @Before
    public void setUp() throws IOException {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent's categories must all be present in the filter for it to match, so broadcasts
        // that carry CATEGORY_DEFAULT are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only onCreate runs here; each command is delivered later through start.
        controller = Robolectric.buildService(Radio238100_PlaylistManager.class).create();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.pls", exchange -> {
            // Counted before any stall, so the test learns the fetch has begun even while the
            // reply is held back.
            requested.countDown();
            try {
                if (stall) {
                    // Waits at most 10 s for release. If the wait is interrupted or writing fails,
                    // the exchange is closed without a body.
                    release.await(10, TimeUnit.SECONDS);
                }
                byte[] body = PLS.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                exchange.close();
            }
        });
        server.start();
        // The station's data names the stand-in server (stubs/, 127.0.0.1:8000). The test server
        // stands in for it as the HTTP proxy, so the manager fetches the very URL of the data
        // and nothing goes to that fixed address.
        defaultProxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        // Restored first, so later code does not keep routing traffic to a server that is about to
        // stop.
        ProxySelector.setDefault(defaultProxySelector);
        // Opened before stop, so a handler still stalled in its wait can return.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** The empty playlist that the activity publishes before it asks for an expansion. */
    private static Playlist template() {
        // An expander with no context that is built without expand gives an empty playlist
        // carrying this id, folder and author. The tests expect the expanded playlist to keep that
        // folder and author.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context) null);
        expander.id = "com.jaldelix.bestradioapp.Radio238100";
        expander.folder = FOLDER;
        expander.author = "Stand-in Radio";
        Playlist playlist = expander.build();
        Radio238100_PlaylistManager.setLoadedPlaylist(playlist);
        return playlist;
    }

    private static Intent request(String action) {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                Radio238100_PlaylistManager.class);
    }

    private static Intent load(long maxAge) {
        // The maximum age is in milliseconds. A file older than this is reported as STALE.
        return request("LOAD").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(boolean save) {
        // The station's arrays are passed as resource ids. SAVE_AFTER_EXPANDING adds a
        // PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        return request("EXPAND").putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio238100_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio238100_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio238100_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio238100_track_types);
    }

    /** Starts the service as startService does; its worker thread handles the intent. */
    private void start(Intent intent) {
        // Flags 0 and a fresh start id, the same values startService would hand to onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Waits for the next local broadcast and checks its action. */
    private Intent next(String broadcast) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about 10 s, and idles the main looper each time so
        // posted local broadcasts get delivered. It stops as soon as a new one arrives.
        for (int i = 0; i < 1000 && broadcasts.size() == seen; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no " + broadcast, broadcasts.size() > seen);
        // seen advances, so each broadcast is checked exactly once and in the order it was sent.
        Intent intent = broadcasts.get(seen++);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private PlaylistStatus status() {
        return Radio238100_PlaylistManager.readStoredStatus(RuntimeEnvironment.getApplication());
    }

    @Test
    public void expandsTheStationArraysSavesAndLoadsTheFreshFile() throws InterruptedException {
        template();
        start(expand(true));
        assertEquals("com.jaldelix.bestradioapp.Radio238100",
                next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILENAME, next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist expanded = Radio238100_PlaylistManager.getLoadedPlaylist();
        assertEquals(FOLDER, expanded.folder);
        assertEquals("Stand-in Radio", expanded.author);
        // The test expects five items: a live stream, a download and an asset, then the two PLS
        // streams at indices 3 and 4.
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals("http://a/live", expanded.getUri(3));
        assertEquals("Live B", expanded.getItem(4).title);

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, so the file just saved loads as FRESH.
        start(load(24 * 60 * 60 * 1000L));
        assertEquals(FILENAME, next("PLAYLIST_LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Radio238100_PlaylistManager.getLoadedPlaylist();
        // Loading publishes a new instance that isSameAs still matches to the expanded playlist.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(FOLDER, loaded.folder);
        assertEquals(5, loaded.size());
        assertEquals("http://b/live", loaded.getUri(4));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws InterruptedException {
        Playlist playlist = template();
        start(request("SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
        next("PLAYLIST_SAVED");
        // After this 20 ms sleep the saved file is older than the 10 ms maximum age, so the load
        // below reports STALE and leaves the template published.
        Thread.sleep(20);

        start(load(10));
        assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        assertSame(playlist, Radio238100_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void aMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // No file exists yet, so the status is NOT_FOUND. The garbage file written next gives
        // ERROR_LOADING instead.
        start(load(0));
        assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        try (OutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE)) {
            out.write("not a playlist\n".getBytes("UTF-8"));
        }
        start(load(0));
        assertEquals("ERROR_LOADING",
                next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void aFileWithoutAHeaderIsNotLoadedAndNoLoadStaysPending() throws Exception {
        // An empty file has no header, so loading it fails. Afterwards nothing may still count as
        // loading or expanding.
        context.openFileOutput(FILENAME, Context.MODE_PRIVATE).close();
        start(load(0));
        assertEquals("ERROR_LOADING",
                next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Radio238100_PlaylistManager.isLoadingOrExpanding(
                RuntimeEnvironment.getApplication()));
    }

    @Test
    public void cancelStopsARunningExpansion() throws InterruptedException {
        Playlist playlist = template();
        // Holds the PLS reply, so the expansion is blocked in its fetch. Awaiting requested makes
        // sure the cancel below arrives while the expansion is running.
        stall = true;
        start(expand(true));
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        assertTrue(Radio238100_PlaylistManager.isExpanding(RuntimeEnvironment.getApplication()));

        start(request("CANCEL"));
        Intent error = next("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(playlist.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The template stays published and no playlist file is written.
        assertSame(playlist, Radio238100_PlaylistManager.getLoadedPlaylist());
        assertFalse(context.getFileStreamPath(FILENAME).exists());
    }

    @Test
    public void anExpansionAfterACancelIsReportedOnceAsCancelled() throws InterruptedException {
        Playlist playlist = template();
        // A cancel sent before the expansion still applies to it.
        start(request("CANCEL"));
        start(expand(true));
        Intent error = next("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(playlist.id, error.getStringExtra(EXTRA + "PLAYLIST_ID"));

        // Waits 200 ms and delivers anything posted since, then checks that no second broadcast
        // followed the single ERROR.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
