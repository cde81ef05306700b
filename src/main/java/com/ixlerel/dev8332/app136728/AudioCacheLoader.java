/*
 * Handles one load request per intent. It reads the index file named by EXTRA_FILENAME from the
 * app's private files and registers the map under that name. It then reports the outcome as a
 * local broadcast whose action ends in the result word, for example the prefix followed by LOADED.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved cache index in the background and registers it with AudioCacheService under its
 * file name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // The FileNotFoundException catch must stay before the IOException one, since it is a
            // subclass; this way a missing file is reported apart from an unreadable or corrupt
            // one.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(getFileStreamPath(filename),
                    AudioCacheService.defaultCacheSize()));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // All request extras go back with the reply, so the receiver sees the file name and
        // anything else it sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
