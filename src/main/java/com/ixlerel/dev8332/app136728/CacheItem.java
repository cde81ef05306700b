/*
 * Holds the cache state of one file: a status enum whose values carry a string resource, a
 * download flag, a file path and a saved position. A shared empty instance stands for items with
 * no entry, and copy gives a separate instance with the same four fields.
 */
package com.ixlerel.dev8332.app136728;

import android.content.Context;

/** One audio file's entry in the download cache. */
public class CacheItem {

    public enum CacheStatus {
        /**
         * A label of 0 means no text, so NONE, READY and STOPPED all show as an empty string.
         */
        NONE(0), READY(0), QUEUED(R.string.status_queued), DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded), CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error), PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming), PAUSED(R.string.status_paused), STOPPED(0);

        private final int label;

        CacheStatus(int label) {
            this.label = label;
        }

        /** The status as the screens show it; empty for none. */
        public String getLabel(Context context) {
            return label == 0 ? "" : context.getString(label);
        }
    }

    /**
     * This is one shared instance, so setting its public fields would change what every empty()
     * caller sees; copy it before editing.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** Whether the file is downloaded. */
    public boolean fileAvailable;
    /** Where the file is, or is to be, downloaded. */
    public String fileName = "";
    /** The saved play position in ms, -1 when there is none. */
    public int index = -1;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        // The fields are an enum, a boolean, a String and an int, so this field-by-field copy
        // shares nothing mutable with the source.
        CacheItem copy = new CacheItem();
        copy.status = status;
        copy.fileAvailable = fileAvailable;
        copy.fileName = fileName;
        copy.index = index;
        return copy;
    }
}
