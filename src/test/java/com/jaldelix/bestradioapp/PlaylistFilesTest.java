/*
 * Serves a PLS and an M3U body from a local HttpServer and checks that PlaylistExpander turns HTTP
 * entries into their streams while keeping asset entries as they are. It also checks that a failed
 * or cancelled expansion builds null. PlaylistLoader saves a playlist to app-private storage and
 * loads it in two steps: load reads the header and its timestamp, and getPlaylist then builds the
 * items. A cancelled state stops both loading and saving.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.jaldelix.bestradioapp.Playlist.PlaylistExpander;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader;
import com.jaldelix.bestradioapp.Playlist.PlaylistLoader.LoaderState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Expansion of playlist entries over HTTP, and the playlist file's save and two-step load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {

    private HttpServer server;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port. base is built only after start, from the
        // address that was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/station.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://a/1\nTitle1=One\n"
                + "File2=http://a/2\nLength2=-1\nVersion=2\n");
        // The EXTINF line titles the first URL "Three". The blank line is skipped, and the second
        // URL has no title, so it keeps its array title "Entry2".
        serve("/station.m3u", "#EXTM3U\n#EXTINF:-1,Three\nhttp://b/3?x=1\n\nhttp://b/4\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        // Every request to this path gets status 200 and the fixed body, with the exact byte
        // length sent as the content length.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Builds the parallel arrays the expander takes. Titles and descriptions are both "Entry<i>",
     * and each file starting with "http" is typed playlist while every other file is typed asset.
     */
    private PlaylistExpander expand(String... files) {
        String[] texts = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = "Entry" + i;
            types[i] = files[i].startsWith("http") ? "playlist" : "asset";
        }
        PlaylistExpander expander = new PlaylistExpander("Radio1", "Radio1/folder");
        return expander.expand(files, texts, texts, types);
    }

    @Test
    public void expandsPlsAndM3uEntriesIntoTheirStreams() {
        PlaylistExpander expander = expand("a.mp3", base + "/station.pls", base + "/station.m3u");
        // expand returns only after the expansion has finished, so the expander is neither running
        // nor pending here.
        assertFalse(expander.isRunning() || expander.isPending());
        Playlist playlist = expander.build();

        // One asset, plus two streams from the PLS and two from the M3U, gives 5 items.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        String[] uris = {"a.mp3", "http://a/1", "http://a/2", "http://b/3?x=1", "http://b/4"};
        String[] titles = {"Entry0", "One", "Entry1", "Three", "Entry2"};
        // Item 0 is the asset and is checked separately. Index 1 onward are the expanded streams,
        // and each must be live.
        for (int i = 1; i < 5; i++) {
            assertEquals(uris[i], playlist.getUri(i));
            assertEquals(titles[i], playlist.getItem(i).title);
            assertTrue(playlist.getItem(i).type.isLiveStream());
        }
    }

    @Test
    public void aFailedOrCancelledExpansionBuildsNothing() {
        // No context is registered for /missing.pls, so the server answers 404 and build returns
        // null.
        assertNull(expand(base + "/missing.pls").build());

        PlaylistExpander expander = new PlaylistExpander("Radio1", null);
        assertTrue(expander.isPending());
        // Cancelling before expand is called still holds: the expansion that follows stays
        // cancelled and builds nothing.
        expander.cancel();
        expander.expand(new String[] {base + "/station.pls"}, new String[] {"t"},
                new String[] {"d"}, new String[] {"playlist"});
        assertTrue(expander.isCancelled());
        assertNull(expander.build());
    }

    @Test
    public void savesAndLoadsInTwoStepsWithTheSaveTime() throws IOException {
        Playlist playlist = PlaylistTest.threeTracks("Radio1");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.author = "Me";
        // Taken before save, so the stored timestamp must fall between this value and the current
        // time when it is checked.
        long before = System.currentTimeMillis();
        new PlaylistLoader(playlist).save(context, "Radio1_playlist.json");

        // The first step, load, only reads the header; the playlist itself comes from getPlaylist
        // below.
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "Radio1_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        long age = before - loader.timestamp;
        assertTrue("fresh: saved no earlier than the test started", age <= 0
                && loader.timestamp <= System.currentTimeMillis());

        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSameAs(playlist));
        // The folder given to threeTracks survives the round trip through the file.
        assertEquals("Radio1/folder", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Me", loaded.author);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(AudioItem.areSame(playlist.getItem(i), loaded.getItem(i)));
            assertEquals(playlist.getItem(i).type, loaded.getItem(i).type);
        }
    }

    @Test
    public void staleMissingAndCancelledFiles() throws IOException {
        try (OutputStream out = context.openFileOutput("Old_playlist.json", Context.MODE_PRIVATE)) {
            // The file holds a header line only, with timestamp 1000, yet load still succeeds and
            // reports that timestamp.
            out.write("{\"timestamp\":1000}\n".getBytes("UTF-8"));
        }
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "Old_playlist.json");
        assertEquals("stale: the header alone is read", 1000, loader.timestamp);

        try {
            // A file that does not exist makes load throw FileNotFoundException rather than return
            // quietly.
            new PlaylistLoader().load(context, "None_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        loader = new PlaylistLoader();
        // With the state already CANCELLED, load reads nothing: timestamp keeps its default 0 and
        // getPlaylist returns null.
        loader.state = LoaderState.CANCELLED;
        loader.load(context, "Old_playlist.json");
        assertEquals(0, loader.timestamp);
        assertNull(loader.getPlaylist(context));

        PlaylistLoader saver = new PlaylistLoader(PlaylistTest.threeTracks("Radio1"));
        // A cancelled save throws InterruptedIOException and leaves no file behind.
        saver.state = LoaderState.CANCELLED;
        try {
            saver.save(context, "Cancelled_playlist.json");
            fail();
        } catch (InterruptedIOException expected) {
        }
        assertFalse(context.getFileStreamPath("Cancelled_playlist.json").exists());
    }
}
