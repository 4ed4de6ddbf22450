/*
 * Checks that BlinkTimer, driven by Robolectric's main looper, calls its Runnable at a steady rate
 * while started and never after stop. It also checks that a stop before any start, a repeated
 * start and a repeated stop change nothing.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlinkTimerTest {
    private int ticks;

    @Test
    public void ticksOncePerPeriodUntilStopped() {
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks++;
            }
        });
        timer.stop();
        timer.start();
        // A second start must not add another chain of ticks, or the count after the same 2000 ms
        // would not stay at 4.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks);

        timer.stop();
        timer.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks);
    }
}
