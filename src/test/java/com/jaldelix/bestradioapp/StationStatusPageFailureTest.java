package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the stations whose own branches differ do when a live stream's status page cannot be read
 * (the server answers 404): Radio238103 keeps the stream's URL and does not ask again, Radio238104
 * closes the progress and shows no track info.
 */
@RunWith(RobolectricTestRunner.class)
public class StationStatusPageFailureTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ProxySelector proxies = ProxySelector.getDefault();
    private final AtomicInteger statusPages = new AtomicInteger();
    private HttpServer server;
    private StationHost host;
    private Activity screen;
    private RecyclerView list;

    @Before
    public void setUp() throws IOException {
        // The stations' data points at 127.0.0.1:8000; this server answers for it, with the
        // playlist file only.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                statusPages.incrementAndGet();
            }
            byte[] body = path.equals("/radio.pls")
                    ? "[playlist]\nFile1=http://127.0.0.1:8000/stream\n".getBytes("UTF-8") : new byte[0];
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("127.0.0.1".equals(uri.getHost()) && uri.getPort() == 8000
                        ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        host = new StationHost();
    }

    @After
    public void tearDown() {
        host.close();
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    /** Opens the station from the launcher and waits for its list. */
    private void open(int title) {
        screen = host.choose(host.launch(), app.getString(title));
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        host.runUntil("the list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
    }

    private void askTrackInfoOfTheLiveStream() {
        StationHost.chooseFromContextMenu(list.getLayoutManager().findViewByPosition(0),
                app.getString(R.string.audio_context_menu_track_info));
    }

    private static Dialog trackInfoDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void radio238103DoesNotAskABadStatusPageAgain() {
        open(R.string.Radio238103_activity_title);
        for (int ask = 1; ask <= 2; ask++) {
            askTrackInfoOfTheLiveStream();
            host.runUntil("the track info", () -> trackInfoDialog() != null);
            // Only the stream's own title, with no song on air.
            assertEquals(((AudioListAdapter) list.getAdapter()).getItem(0).title, ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
            trackInfoDialog().dismiss();
        }
        assertEquals(1, statusPages.get());
    }

    @Test
    public void radio238104ClosesTheProgressWithoutTrackInfo() {
        open(R.string.Radio238104_activity_title);
        askTrackInfoOfTheLiveStream();
        assertNotNull(shadowOf(screen).getDialogById(3));
        // The progress dialog (id 3) is removed once the page has failed.
        host.runUntil("the progress to close", () -> shadowOf(screen).getDialogById(3) == null);
        host.run();
        assertEquals(1, statusPages.get());
        assertNull(trackInfoDialog());
    }
}
