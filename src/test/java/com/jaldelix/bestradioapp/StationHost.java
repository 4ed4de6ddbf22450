package com.jaldelix.bestradioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does for the app under Robolectric what the device does: MediaPlayer (a shadow here) is told
 * that every data source plays for three minutes, external storage is mounted, AudioService and
 * AudioCacheService are created and handed to the stations that bind them, the services that the
 * app starts are run, and the main looper is turned. The app itself is started from its
 * launcher, as a user starts it. On request a server of the test's own, on a free port, answers
 * for http://127.0.0.1:8000, where the stations' data points.
 */
final class StationHost {
    /** The song that the served status page of every live stream puts on air. */
    static final String SONG_ON_AIR = "Harbour Lights";
    /** The title of the one stream that the served playlist file lists. */
    static final String PLAYLIST_STREAM = "Harbour FM";
    private static final String P = "com.jaldelix.bestradioapp";
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html", "pls", "audio/x-scpls", "mp3", "audio/mpeg");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    // Robolectric lists the intents that bind a service among the started ones.
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private ProxySelector proxies;

    StationHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process: no cache map is left in memory from an earlier test's app, whose files are gone.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        bindable(AudioService.class, P + ".audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    /** Hands the service's binder to whoever binds it with the action. */
    private void bindable(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
        bindOnly.add(new Intent.FilterComparison(intent));
    }

    /** The running service of the type, created if there is none yet. */
    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Answers what the stations' data asks of http://127.0.0.1:8000 from a server on a free port:
     * the status page of a live stream (/7.html), the playlist file (/radio.pls) and the file
     * to download (/night-train.mp3). Other paths get 404.
     */
    void serveStationData() throws IOException {
        serve("/7.html", ("<html><body>2,1,3,32,2,128," + SONG_ON_AIR + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
        serve("/radio.pls", ("[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:8000/stream\nTitle1="
                + PLAYLIST_STREAM + "\n").getBytes(StandardCharsets.UTF_8));
        serve("/night-train.mp3", Files.readAllBytes(Paths.get("stubs/audio/night-train.mp3")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            byte[] body = pages.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", TYPES.get(path.substring(path.lastIndexOf('.') + 1)));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxies = ProxySelector.getDefault();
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
    }

    /** Serves the body at the path from now on; a null body makes the path answer 404. */
    void serve(String path, byte[] body) {
        if (body == null) {
            pages.remove(path);
        } else {
            pages.put(path, body);
        }
    }

    /** How many times the server has been asked for the path. */
    int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /** Opens the launcher, as the device does when the app is started. */
    Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        return start(app.getPackageManager().resolveActivity(main, 0).activityInfo.name, main);
    }

    /** Taps the row of the launcher's list that shows the title, and opens what it starts. */
    Activity choose(Activity launcher, CharSequence title) {
        Intent started = tap(launcher, title);
        return start(started.getComponent().getClassName(), started);
    }

    /** Taps the row of the launcher's list that shows the title, and returns the intent it starts. */
    private Intent tap(Activity launcher, CharSequence title) {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().contentEquals(title)) {
                shadowOf(list).performItemClick(i);
                return shadowOf(launcher).getNextStartedActivity();
            }
        }
        throw new AssertionError("the launcher does not list " + title);
    }

    /**
     * Opens the station (its class's simple name) as a user does, by tapping its label in the
     * launcher, and waits for the station's list.
     */
    Activity openStation(String station) {
        Activity screen = choose(launch(), label(station));
        runUntil("the station's list", () -> adapter(screen) != null && adapter(screen).getItemCount() > 0);
        return screen;
    }

    /** The station's label, which the launcher lists. */
    private CharSequence label(String station) {
        PackageManager pm = app.getPackageManager();
        return pm.resolveActivity(new Intent().setClassName(app, P + "." + station), 0).loadLabel(pm);
    }

    /**
     * Opens the station from the launcher and leaves it with Back at once, before the main looper
     * turns: before the services that it binds have connected.
     */
    void openAndLeaveAtOnce(String station) {
        Intent started = tap(launch(), label(station));
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
            screen.create().start();
            screen.get().finish();
            screen.stop().destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves the screen with Back, which finishes it. */
    void back(Activity screen) {
        screen.finish();
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().destroy();
                screens.remove(controller);
                return;
            }
        }
    }

    /** Leaves the screen and comes back to it, as a user does through another app. */
    void leaveAndComeBack(Activity screen) {
        for (ActivityController<? extends Activity> controller : screens) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().resume();
            }
        }
    }

    private Activity start(String className, Intent intent) {
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(className).asSubclass(Activity.class), intent).setup();
            screens.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app until done holds, failing after ten seconds. */
    void runUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        for (run(); !done.getAsBoolean(); run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the services that were started, as the system would, then the main looper. */
    void run() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(started))) {
                continue;
            }
            controller(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The adapter of the station's list of tracks. */
    static AudioListAdapter adapter(Activity station) {
        return (AudioListAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
    }

    /** The row of the station's list at the position, scrolled into view. */
    View row(Activity station, int position) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        run();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Asks for the track info of the row at the position from the row's context menu. */
    void askTrackInfo(Activity station, int position) {
        if (!chooseFromContextMenu(row(station, position), app.getString(R.string.audio_context_menu_track_info))) {
            throw new AssertionError("the context menu offers no track info");
        }
    }

    /** The dialog that shows, once it shows the view with the id. */
    Dialog dialogWith(int id) {
        runUntil("a dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews under the view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The item of the screen's toolbar menu with the id, or null when the menu lacks it. */
    static MenuItem menuItem(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Long-presses the view and picks the item with the title from the context menu that opens.
     *
     * @return false, with the menu closed, when the menu has no such item
     */
    static boolean chooseFromContextMenu(View view, CharSequence title) {
        view.performLongClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().contentEquals(title)) {
                shadowOf(items).performItemClick(i);
                return true;
            }
        }
        menu.dismiss();
        return false;
    }

    /** Closes the screens, then stops the services and the server, so that nothing outlives the run. */
    void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (server != null) {
            ProxySelector.setDefault(proxies);
            server.stop(0);
        }
    }
}
