/*
 * Checks under Robolectric that a ScrollingTextView shown in an activity still reports focus after
 * losing window focus and then having its focus cleared.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {

    /** The view counts as focused even after losing focus, so its marquee keeps running. */
    @Test
    public void keepsFocusSoTheMarqueeRuns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollingTextView view = new ScrollingTextView(activity);
        activity.setContentView(view);
        // Window focus is dropped before clearFocus, so both ways of losing focus must leave
        // isFocused true for the assertion to pass.
        view.onWindowFocusChanged(false);
        view.clearFocus();
        assertTrue(view.isFocused());
    }
}
