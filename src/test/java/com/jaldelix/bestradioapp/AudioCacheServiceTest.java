/*
 * Runs AudioCacheService end to end: an in-process HTTP server answers three paths (a whole track,
 * an HTML page and an endless slow audio body), and each test binds a new service, switches it to
 * a cache file name of its own and calls it as a station would. Progress is watched through local
 * broadcasts, which the receiver logs as text into heard. The await loop delivers the start
 * intents the service sends and runs the main looper until a test's condition holds. The running
 * map keeps one controller per service class so that later intents reach the same instance, and
 * tearDown destroys them all.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as a station does, bound, with the services it starts run as the
 * system would run them, against tracks served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.jaldelix.bestradioapp";

    /**
     * Filled in setUp with (byte) i, so its 100000 bytes repeat every 256; a shifted, cut or
     * doubled download therefore fails the byte-for-byte comparison.
     */
    private final byte[] track = new byte[100000];
    /**
     * Each entry is the broadcast's action, followed by a space and the EXTRA_FILE extra when the
     * intent has one; heard(String) searches these entries by prefix.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Keyed by service class: bind puts the bound AudioCacheService here, and await reuses an
     * entry, so a second start intent for the same class goes to the same instance instead of
     * creating another.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String extra = intent.getStringExtra(AudioCacheService.EXTRA_FILE);
            heard.add(intent.getAction() + (extra != null ? " " + extra : ""));
        }
    };
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port, which is read back to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", track));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html; charset=utf-8",
                "<html></html>".getBytes()));
        // The header length 0 makes HttpServer send a chunked body of unknown length. 1000 chunks
        // of 1 KB, 20 ms apart, take about 20 s, which is longer than await's 10 s limit, so the
        // download is still running when the test cancels it.
        server.createContext("/slow.mp3", exchange -> {
            // One kilobyte every 20 ms, until the client goes away.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1000; i++) {
                    out.write(track, 0, 1024);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the download was cancelled
            }
        });
        // With a thread pool, each exchange can run on its own thread, so the slow handler does
        // not hold back other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // Covers the seven AudioCache actions; together with PROGRESS, every action the tests wait
        // for is received.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        filter.addAction(P + ".FileDownloader.broadcast.PROGRESS");
        // Added so that intents sent with CATEGORY_DEFAULT still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = bind();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test, so the services leave it with their receivers.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
    }

    /**
     * The body length is sent as Content-Length; closing the body stream through
     * try-with-resources ends the exchange.
     */
    private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A newly created AudioCacheService, reached through its binder as a station reaches it. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // The controller is only created; the test reaches the service through the ServiceBinder
        // that onBind returns, unwrapping its serviceRef, and the unchecked cast relies on onBind
        // returning that type.
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent()))
                .serviceRef.get();
    }

    /**
     * Runs the services the app starts, as the system would, and the main looper, until done
     * holds.
     */
    private void await(BooleanSupplier done) throws Exception {
        // A 10-second limit; when it is passed, the failure message lists every broadcast heard so
        // far.
        long end = System.currentTimeMillis() + 10000;
        int startId = 0;
        while (!done.getAsBoolean()) {
            assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
            Intent started;
            // Drains every start intent the application has recorded. A class seen for the first
            // time is built and created, and each intent is delivered through startCommand with
            // startId counting up from 1 within this call.
            while ((started = shadowOf(RuntimeEnvironment.getApplication())
                    .getNextStartedService()) != null) {
                Class<?> type = Class.forName(started.getComponent().getClassName());
                ServiceController<? extends Service> controller = running.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type.asSubclass(Service.class)).create();
                    running.put(type, controller);
                }
                controller.withIntent(started).startCommand(0, ++startId);
            }
            // Runs tasks posted to the main looper, such as broadcast delivery, then sleeps 10 ms
            // so that the server and download threads can make progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private boolean heard(String action) {
        for (String h : heard) {
            if (h.startsWith(P + action)) {
                return true;
            }
        }
        return false;
    }

    /**
     * downloadFile must accept the url. The wait then ends on any DOWNLOADED entry in heard, so
     * the list should hold none from an earlier download.
     */
    private String download(String path) throws Exception {
        String url = base + path;
        assertTrue(service.downloadFile(url));
        await(() -> heard(".AudioCache.broadcast.DOWNLOADED"));
        return url;
    }

    @Test
    public void trackIsDownloadedIntoTheCacheAndDeleted() throws Exception {
        // Each test uses its own cache file name, so entries written by one test are not read by
        // another.
        service.switchFile("download_cache.dat");
        String url = download("/track.mp3");
        assertTrue(heard(".AudioCache.broadcast.DOWNLOADING"));
        assertTrue(heard(".FileDownloader.broadcast.PROGRESS"));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        // The cached copy is named by the item's fileName and must equal all 100000 served bytes.
        File file = new File(service.getFilePath(item.fileName));
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));

        // A second request is answered from the cache and leaves the service out of the foreground.
        assertTrue(service.downloadFile(url));
        await(() -> heard(".AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(service.deleteCachedFile(url));
        await(() -> heard(".AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // After deletion the url is still tracked, back in the READY state.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        service.switchFile("html_cache.dat");
        String url = base + "/page.mp3";
        service.downloadFile(url);
        // The page is answered with status 200 but with an HTML content type; the service rejects
        // it, and the item ends in ERROR with no file left behind.
        await(() -> heard(".AudioCache.broadcast.ERROR Unacceptable content type: text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isInCache(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void downloadIsCancelledWhileRunning() throws Exception {
        service.switchFile("cancel_cache.dat");
        String url = base + "/slow.mp3";
        service.downloadFile(url);
        // Waiting for the first progress broadcast makes sure the download is running and its file
        // exists before the cancel.
        await(() -> heard(".FileDownloader.broadcast.PROGRESS"));
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        service.cancelDownload(url);
        // Cancellation is awaited through the item's state rather than through a broadcast.
        await(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
    }

    @Test
    public void cacheFileIsSavedAndLoadedBack() throws Exception {
        service.switchFile("saved_cache.dat");
        // A QUEUED item that is never downloaded; after the reload it shows that states other than
        // DOWNLOADED are also written to the file.
        service.setStatus("http://example.invalid/queued.mp3", CacheItem.CacheState.QUEUED);
        String url = download("/track.mp3");
        // The SAVED broadcast can come after DOWNLOADED, so there is a separate wait for it.
        await(() -> heard(".AudioCache.broadcast.SAVED"));
        String fileName = service.getCacheItem(url).fileName;

        // A new process: no service, no map registered, and a new service reads the file.
        running.get(AudioCacheService.class).destroy();
        AudioCacheService.registerMap("saved_cache.dat", null);
        service = bind();
        service.switchFile("saved_cache.dat");
        // Cleared so that the LOADED wait only counts broadcasts sent after the new service has
        // switched files.
        heard.clear();
        await(() -> heard(".AudioCache.broadcast.LOADED"));
        CacheItem item = service.getCacheItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(fileName, item.fileName);
        assertEquals(CacheItem.CacheState.QUEUED,
                service.getCacheItem("http://example.invalid/queued.mp3").state);
    }

    @Test
    public void downloadIsRecordedInTheFileItWasStartedUnder() throws Exception {
        service.switchFile("first_cache.dat");
        String url = base + "/track.mp3";
        service.downloadFile(url);
        // The file is switched while the download is still running. The result must land in
        // first_cache.dat, which is read straight from storage with AudioCacheMap.read, and
        // second_cache.dat must not track the url.
        service.switchFile("second_cache.dat");
        await(() -> heard(".AudioCache.broadcast.DOWNLOADED"));
        assertFalse(service.isTracked(url));
        CacheItem item = AudioCacheMap.read(context, "first_cache.dat").getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
    }
}
