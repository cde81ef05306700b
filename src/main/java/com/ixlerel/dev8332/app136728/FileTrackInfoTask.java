/*
 * Chooses how the tag reader opens the source, then hands the resulting TrackInfo to the callback
 * on the main thread.
 */
package com.ixlerel.dev8332.app136728;

import android.net.Uri;

import java.util.HashMap;

/** Reads the tags of an audio file by its uri: a file path, a file: uri or a network URL. */
public class FileTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoCallback callback;

    public FileTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris[0];
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            // Network URLs use the setDataSource overload that takes headers; the empty map adds
            // none.
            return readTags(retriever -> retriever.setDataSource(uri, new HashMap<String, String>()));
        }
        return readTags(retriever -> retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri));
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
