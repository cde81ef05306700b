package com.ixlerel.dev8332.app136728;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an audio file in the app's assets. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is held any more.
            }
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
