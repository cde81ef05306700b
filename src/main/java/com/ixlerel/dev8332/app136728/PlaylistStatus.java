/*
 * Each of the three operations has a running state and its outcomes; UNKNOWN comes before any of
 * them.
 */
package com.ixlerel.dev8332.app136728;

/** Where a playlist manager's last LOAD, EXPAND or SAVE stands; stored by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
