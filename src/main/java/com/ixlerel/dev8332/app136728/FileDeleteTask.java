/*
 * Deletes each given path on a background thread and reports on the main thread whether every
 * delete succeeded.
 */
package com.ixlerel.dev8332.app136728;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files in the background, then tells on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is tried; one failed delete, or a file
            // that does not exist, makes the result false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteComplete(deleted);
    }
}
