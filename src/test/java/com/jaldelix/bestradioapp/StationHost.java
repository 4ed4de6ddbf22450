package com.jaldelix.bestradioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does for the app under Robolectric what the device does: MediaPlayer (a shadow here) is told
 * that every data source plays for three minutes, external storage is mounted, AudioService and
 * AudioCacheService are created and handed to the stations that bind them, the services that the
 * app starts are run, and the main looper is turned. The app itself is started from its
 * launcher, as a user starts it.
 */
final class StationHost {
    private static final String P = "com.jaldelix.bestradioapp";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    // Robolectric lists the intents that bind a service among the started ones.
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;

    StationHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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

    /** Opens the launcher, as the device does when the app is started. */
    Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        return open(app.getPackageManager().resolveActivity(main, 0).activityInfo.name, main);
    }

    /** Taps the row of the launcher's list that shows the title, and opens what it starts. */
    Activity choose(Activity launcher, CharSequence title) {
        ListView list = (ListView) launcher.findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i).toString().contentEquals(title)) {
                shadowOf(list).performItemClick(i);
                Intent started = shadowOf(launcher).getNextStartedActivity();
                return open(started.getComponent().getClassName(), started);
            }
        }
        throw new AssertionError("the launcher does not list " + title);
    }

    private Activity open(String className, Intent intent) {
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

    /** Closes the screens, then stops the services, so that nothing outlives the run. */
    void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
