/*
 * Turns milliseconds or seconds into clock strings, and byte counts into progress texts using the
 * platform's short file sizes.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Times as the players show them. */
public final class TimeFormat {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        // Integer division drops the part below a second, so 1999 ms show as "0:01".
        return formatSeconds(millis / 1000);
    }

    public static String formatSeconds(int seconds) {
        // 3725 seconds give hours 1, minutes 62 % 60 = 2 and seconds 5, so "1:02:05"; 65 seconds
        // give "1:05".
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /** The template filled with the bytes so far and the total, as short sizes ("1.2 MB"). */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    /** The template filled with the bytes so far, as a short size. */
    public static String formatDownloadedBytes(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in KiB, so that a progress bar's int holds it. */
    public static int toProgressValue(long bytes) {
        // 5,000,000 bytes give 4882; the remainder is dropped.
        return (int) (bytes / 1024);
    }
}
