/*
 * A mutable holder that TrackInfoTask.readTags fills with one field per metadata key.
 */
package com.ixlerel.dev8332.app136728;

/** The tags of an audio file; missing ones are empty. */
public final class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
