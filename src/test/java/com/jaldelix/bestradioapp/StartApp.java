package com.jaldelix.bestradioapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app under Robolectric from the launcher that the manifest declares, picks the first
 * station it lists, lets it play for a few seconds and prints what each screen shows. It needs
 * stubs/radio_server.py running; the README's Start section gives the command. Not a test: the
 * build's test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        StationHost host = new StationHost();
        Activity launcher = host.launch();
        print(launcher);
        Activity station = host.choose(launcher,
                ((ListView) launcher.findViewById(android.R.id.list)).getAdapter().getItem(0).toString());
        RecyclerView tracks = (RecyclerView) station.findViewById(R.id.recycler);
        host.runUntil("the station's tracks (is stubs/radio_server.py running?)", () -> tracks.getChildCount() > 0);
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        print(station);
        host.close();
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : StationHost.texts(screen.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }
}
