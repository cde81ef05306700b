/*
 * Handles one finished-download intent. It takes the index for AUDIO_CACHE_FILENAME from the
 * registered maps, or loads it from its file, or starts an empty one. It then records the key as
 * downloaded at the given path and saves the index. Any failure, checked or runtime, ends in an
 * ERROR broadcast.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index that is not the current one: marks KEY as
 * downloaded at PATH in the index of AUDIO_CACHE_FILENAME and saves it, in the foreground. Then
 * broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.ixlerel.dev8332.app136728.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        // KEY is the map key, the URL the download came from, and PATH is where its file now lies.
        String key = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.KEY");
        String path = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    // The index is loaded with the default capacity, so entries beyond it are
                    // dropped while reading.
                    map = AudioCacheMap.load(getFileStreamPath(filename), AudioCacheService.defaultCacheSize());
                } catch (FileNotFoundException e) {
                    // With no saved file yet, a fresh map is used, and the save below creates the
                    // file.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // The path is set before the downloaded flag and the status. All three go through
            // entry, so the first call creates the key and may evict the least recently used entry
            // of a full map.
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.save(getFileStreamPath(filename));
            result = "SAVED";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent.getExtras()));
    }
}
