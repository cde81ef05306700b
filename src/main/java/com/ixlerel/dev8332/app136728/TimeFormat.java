package com.ixlerel.dev8332.app136728;

import java.util.Locale;

/** Times as the players show them. */
public final class TimeFormat {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
