/*
 * A TextView that always reports itself focused and passes only focus gains, for the view or its
 * window, on to TextView.
 */
package com.jaldelix.bestradioapp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    // Always reporting focus keeps the marquee running
    public boolean isFocused() {
        return true;
    }

    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss never reaches TextView, so its focus handling only ever sees the view gaining
        // focus.
        if(focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Window focus losses are dropped the same way.
        if(hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

}
