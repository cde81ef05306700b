package com.ixlerel.dev8332.app136728;

/** How the podcast screens play an episode that is not downloaded yet. */
public enum PlayerType {
    /** Play it straight from the network. */
    STREAM,
    /** Queue it for download, and play the file. */
    DOWNLOAD
}
