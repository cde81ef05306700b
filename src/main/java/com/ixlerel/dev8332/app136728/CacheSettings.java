/*
 * Static cache settings that rest on the external storage state. Once init stores the application
 * context, getDirectory resolves the app's audio folder. The download, cache and resume checks all
 * come down to whether external storage is mounted.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Where the download cache keeps its files, and how it treats them. */
public final class CacheSettings {

    private static Context context;

    /** Called by AudioCacheService when it starts. */
    static void init(Context anyContext) {
        // Keeping the application context rather than the caller's own avoids holding an activity
        // or service for the life of the process.
        context = anyContext.getApplicationContext();
    }

    /** The folder of the downloaded audio files, on external storage. */
    static String getDirectory() {
        // Before init, or when getExternalFilesDir returns null because storage is unavailable,
        // the result is an empty string rather than null.
        File directory = context == null ? null : context.getExternalFilesDir("audio");
        return directory == null ? "" : directory.getAbsolutePath();
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads need external storage. */
    public static boolean canDownload() {
        return isExternalStorageAvailable();
    }

    /** Whether downloaded files are checked to still be on disk, and kept when they are. */
    public static boolean isCacheEnabled() {
        return isExternalStorageAvailable();
    }

    /** Whether downloads left queued start again when their list shows. */
    public static boolean isResumeQueuedEnabled() {
        return canDownload();
    }
}
