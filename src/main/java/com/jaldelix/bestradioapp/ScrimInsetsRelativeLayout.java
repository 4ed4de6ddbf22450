/*
 * A RelativeLayout that paints a drawable over the system-window inset strips around its content.
 * init reads the drawable from styled attributes, fitSystemWindows stores the insets it receives
 * and turns drawing on, and draw then fills the four edge strips after the children are drawn. The
 * drawable gets this view as its callback only while it is attached.
 */
package com.jaldelix.bestradioapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /**
     * Read from the first attribute of the ScrimInsetsFrameLayout styleable, which the frame
     * version shares; when it is null, no scrim is drawn.
     */
    private Drawable scrimDrawable;
    /**
     * Copy of the last rect given to fitSystemWindows; it stays null until then, which skips the
     * scrim.
     */
    private Rect insets;
    /**
     * Reused for each strip, so draw allocates nothing per frame.
     */
    private Rect bounds;
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bounds = new Rect();
        this.init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.bounds = new Rect();
        this.init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(array == null) {
            return;
        }

        this.scrimDrawable = array.getDrawable(0);
        array.recycle();
        // Drawing stays off until fitSystemWindows turns it on, which it does only when a drawable
        // exists.
        this.setWillNotDraw(true);
    }

    // Paints the scrim over the top, bottom, left and right inset areas
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if((this.insets != null) && (this.scrimDrawable != null)) {
            int saveCount = canvas.save();
            // Offsetting by the scroll position keeps the strips fixed to the visible area rather
            // than the scrolled content.
            canvas.translate(this.getScrollX(), this.getScrollY());
            this.bounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            // Example: with a height of 800 and a bottom inset of 48, the bottom strip runs from y
            // 752 to 800.
            this.bounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            // The side strips span only between the top and bottom strips, so the corners are
            // painted once.
            this.bounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            this.bounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.bounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    protected boolean fitSystemWindows(Rect rect) {
        // super is not called, so no padding is applied from the insets; returning true marks them
        // consumed.
        this.insets = new Rect(rect);
        this.setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrimDrawable != null) {
            // Lets drawable invalidations redraw this view; the callback is cleared on detach.
            this.scrimDrawable.setCallback(this);
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }

    public interface InsetsCallback {
    }

}
