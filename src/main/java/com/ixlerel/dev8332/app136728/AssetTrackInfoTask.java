/*
 * Reads the tags of one asset: the descriptor's start offset and length point readTags' retriever
 * at the asset's bytes inside the package file. The result is cast to TrackInfo and handed to the
 * callback.
 */
package com.ixlerel.dev8332.app136728;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of an audio file in the app's assets. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and the try closes it after reading. A failed read or
        // close gives null, which the callback then receives.
        try (AssetFileDescriptor file = files[0]) {
            return readTags(retriever -> retriever.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onTrackInfo((TrackInfo) info);
    }
}
