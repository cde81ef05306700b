/*
 * Having one method, it can be given as a lambda.
 */
package com.ixlerel.dev8332.app136728;

/** Gets the tags of an audio file, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
