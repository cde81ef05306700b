/*
 * Base for tasks that look up a track's details off the main thread. Subclasses choose the
 * parameter type, and the untyped result lets each one return its own kind of answer. readTags is
 * the shared tag reader for any source that can feed a MediaMetadataRetriever.
 */
package com.ixlerel.dev8332.app136728;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads what there is to know about a track in the background; cancel(true) drops the answer. */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /** Gives MediaMetadataRetriever the audio to read. */
    interface AudioSource {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /** The tags of the audio, or null when it cannot be read. */
    static TrackInfo readTags(AudioSource source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, success or not, so its native resources
                // do not outlive the call.
                retriever.release();
            } catch (IOException e) {
                // Nothing is held any more.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }
}
