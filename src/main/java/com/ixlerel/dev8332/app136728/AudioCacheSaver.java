/*
 * Writes a registered index to its file on request. The map is looked up by EXTRA_FILENAME and
 * saved into the app's private file of the same name. The outcome is then sent as a local
 * broadcast, and the service stays in the foreground while it works.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache index registered with AudioCacheService under a file name to that file, in the
 * foreground, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.ixlerel.dev8332.app136728.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs once when the service is created, before any intent is handled; the
        // notification uses the audio_cache channel.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // The result starts as ERROR, so both an unregistered name and a failed write report it.
        String result = "ERROR";
        try {
            if (map != null) {
                map.save(getFileStreamPath(filename));
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the file name is sent back, whereas the loader and the updater return every request
        // extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
