/*
 * Holds the six numbers and the song title from one read of the status page; the shared EMPTY
 * instance stands for no answer.
 */
package com.ixlerel.dev8332.app136728;

/** What a live stream's SHOUTcast status page (/7.html) says about it. */
public final class StreamStatus {

    private static final StreamStatus EMPTY = new StreamStatus();

    public int currentListeners;
    /** Nonzero while the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts empty, so a status that was never filled in still has a non-null title.
     */
    String songTitle = "";

    /** No stream data; compared by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
