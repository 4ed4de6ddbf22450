/*
 * Checks that each of the three scrim layouts skips drawing until window insets arrive. After
 * that, it paints the insetForeground colour over the top and bottom inset bands and leaves the
 * middle untouched. Rendering uses Robolectric's native graphics mode, so pixels can be read back
 * from a bitmap.
 */
package com.jaldelix.bestradioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutTest {

    /** The scrim is drawn over the inset margins once insets arrive, and not before. */
    @Test
    public void scrimIsDrawnOverInsetsAfterTheyArrive() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            layout.layout(0, 0, 100, 200);
            // Before any insets arrive, the layout is marked willNotDraw.
            assertTrue(layout.willNotDraw());
            // On a 100×200 layout, a top inset of 20 and a bottom inset of 30 give bands at y 0–19
            // and y 170–199.
            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 20, 0, 30)).build());
            assertFalse(layout.willNotDraw());

            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // y 10 lies in the top band and y 185 in the bottom band, so both are red. y 100 lies
            // between the bands and stays transparent (0).
            assertEquals(Color.RED, bitmap.getPixel(50, 10));
            assertEquals(Color.RED, bitmap.getPixel(50, 185));
            assertEquals(0, bitmap.getPixel(50, 100));
        }
    }
}
