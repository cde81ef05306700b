/*
 * Reports each cached audio file's status and saved play position, keyed by its URL, and lets
 * listeners learn when a status changes.
 */
package com.ixlerel.dev8332.app136728;

/** Where each audio file stands in the download cache, by its URL. */
public interface CacheStatusSource {

    /** Told of each change of an entry's status. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    /** The saved play position in ms, -1 when there is none. */
    int getIndex(String key);

    CacheItem.CacheStatus getStatus(String key);
}
