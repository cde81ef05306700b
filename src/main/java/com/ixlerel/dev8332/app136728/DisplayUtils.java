package com.ixlerel.dev8332.app136728;

import android.content.Context;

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
}
