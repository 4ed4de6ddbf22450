package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The track-info tasks: the stream's /7.html status page, and the tags of an audio file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** What the stream listener received, in order: TrackMetadata, or "url code" for onError. */
    private final List<Object> calls = new ArrayList<>();
    /** The page that the status server sends, or null for a 404. */
    private String page;
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String startStatusServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The stream itself is elsewhere on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private StreamInfoTask streamTask() {
        return new StreamInfoTask(new StreamInfoTask.MetadataListener() {
            @Override
            public void onMetadata(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
    }

    /** Runs the task to its end and delivers its result on the main thread. */
    private static void run(TrackInfoTask<?> task, Object param) throws Exception {
        task.execute(param);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageIsParsedOrReportedBad() throws Exception {
        String url = startStatusServer();
        page = "<html><body>12,1,34,500,9,128,Artist, Band - Song, Part 1</body></html>";
        run(streamTask(), url);
        assertEquals(1, calls.size());
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(34, metadata.peakListeners);
        assertEquals(500, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist, Band - Song, Part 1", metadata.getSongTitle());

        // A page that is not a status line, then no page at all.
        calls.clear();
        page = "<html><body>Server is down</body></html>";
        run(streamTask(), url);
        page = null;
        run(streamTask(), url);
        assertEquals(4, calls.size());
        assertEquals(url + " -3", calls.get(0));
        assertSame(TrackMetadata.empty(), calls.get(1));
        assertEquals(url + " -1", calls.get(2));
        assertSame(TrackMetadata.empty(), calls.get(3));
    }

    @Test
    public void serverThatNeverAnswersTimesOut() throws Exception {
        // Connections wait in the backlog: nothing is ever accepted or answered.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/live";
            run(streamTask(), url);
            assertEquals(2, calls.size());
            assertEquals(url + " -1", calls.get(0));
            assertSame(TrackMetadata.empty(), calls.get(1));
        }
    }

    @Test
    public void cancelledTaskReportsOnlyCancel() throws Exception {
        String url = startStatusServer();
        page = "<html><body>1,1,1,10,1,64,Song</body></html>";
        StreamInfoTask task = streamTask();
        task.execute(url);
        task.get(20, TimeUnit.SECONDS);
        // Cancelled, as the progress dialog does, before the result reaches the main thread.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals(url + " -2", calls.get(0));
    }

    @Test
    public void tagTasksReadArtistAlbumYearOrReportNull() throws Exception {
        // tagged.flac holds the Vorbis comments ARTIST, ALBUM and YEAR (made with sox). Under
        // Robolectric MediaMetadataRetriever does not decode audio: it answers for a data source
        // what is registered for it, so the file's tags are registered for its descriptor.
        File file = new File(getClass().getResource("/tagged.flac").toURI());
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String missing = "http://localhost/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing),
                new IllegalArgumentException());

        final List<TrackInfo> results = new ArrayList<>();
        MetadataCallback callback = new MetadataCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                results.add(trackInfo);
            }
        };
        run(new AssetInfoTask(callback), asset);
        run(new RemoteTrackInfoTask(callback), missing);
        assertEquals(2, results.size());
        assertEquals("Test Artist", results.get(0).artist);
        assertEquals("Test Album", results.get(0).album);
        assertEquals("1999", results.get(0).year);
        assertNull(results.get(1));
    }
}
