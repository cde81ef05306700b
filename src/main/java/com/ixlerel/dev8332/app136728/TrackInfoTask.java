package com.ixlerel.dev8332.app136728;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads what there is to know about a track in the background; cancel(true) drops the answer. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** The tags MediaMetadataRetriever reads from the source it was given. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
