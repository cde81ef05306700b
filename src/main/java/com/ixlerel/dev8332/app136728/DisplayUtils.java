/*
 * Reads screen and theme values from a Context: the boolean and dimension that tell grids how to
 * size their columns, resources and colours named by theme attributes, and a context wrapped in
 * another theme. Each call resolves against the context it is given. A context from
 * getThemedContext therefore yields that theme's colours through the colour helpers.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Display and theme helpers. */
public final class DisplayUtils {

    /** Whether grids fit their column count to the screen's width. */
    public static boolean isColumnFitting(Context context) {
        return context.getResources().getBoolean(R.bool.column_fitting);
    }

    /** The width in pixels that a grid's columns are laid out for. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_reference_width);
    }

    /** The resource a theme attribute names, 0 when it names none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference is followed to its final value; when the theme lacks
        // the attribute, resolveAttribute returns false and the result is 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context context) {
        return themeColor(context, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, or the primary one when it has none. */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        return themeColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    /** The colour of a theme attribute, such as colorPrimary. */
    public static int getAttributeColor(Context context, int attr) {
        return themeColor(context, attr, 0);
    }

    private static int themeColor(Context context, int attr, int fallback) {
        // One attribute gives a one-slot array read at index 0, and getColor returns the fallback
        // when the theme does not define it; recycle in finally returns the array even if getColor
        // throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
