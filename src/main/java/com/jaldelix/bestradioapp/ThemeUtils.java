package com.jaldelix.bestradioapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors from a theme that a theme attribute names, such as R.attr.toolbar_theme: the
 * attribute is resolved to the theme's resource id, a context with that theme is made from it, and
 * the text and accent colors are read from that context.
 */
public class ThemeUtils {

    /**
     * @param attr a theme attribute whose value is a theme (style) resource
     * @return the resource id the attribute holds in the context's theme, or 0 if it is not set
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return a context whose theme is the context's own with the given theme applied over it
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the primary text color of the themed context's theme
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    /**
     * @return the accent color (R.attr.colorAccent) of the themed context's theme, or baseColor
     * when the theme has none
     */
    public static int getAccentColor(Context themed, int baseColor) {
        return getColor(themed, R.attr.colorAccent, baseColor);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedArray array = themed.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, defaultColor);
        array.recycle();
        return color;
    }
}
