/*
 * Handles each request on the IntentService worker thread. It reads the track, asset folder and
 * sound type from extras, builds a media store entry flagged for that type, copies the track's
 * bytes into it and makes it the default sound. From Android Q the copy is written through the
 * entry's content URI; before that, it goes to a file in the public folder whose path the entry
 * records. Exactly one result broadcast is sent per request, after the work has ended either way.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: adds it to the media store as one,
 * in the public folder for that kind of sound, and makes it the default. Broadcasts
 * RINGTONE_SET when done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev8332.app136728.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Only a finished copy and default change replace this, so every early exit and every
        // caught exception reports ERROR.
        String result = PREFIX + "ERROR";
        try {
            // A live stream has no end, so it cannot be copied into a file.
            if (item != null && !item.type.isLiveStream()) {
                String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : Environment.DIRECTORY_RINGTONES;
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                OutputStream out = null;
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store keeps the file: it is written through the new entry.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    out = uri == null ? null : getContentResolver().openOutputStream(uri);
                } else {
                    File folderFile = Environment.getExternalStoragePublicDirectory(directory);
                    File file = new File(folderFile, name);
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    if (folderFile.isDirectory() || folderFile.mkdirs()) {
                        out = new FileOutputStream(file);
                    }
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                }
                // Both the entry and a stream to write to are needed; without either, nothing is
                // copied and ERROR is sent.
                if (uri != null && out != null) {
                    // The entry must hold the audio before it becomes the default, so the copy
                    // comes first; copy closes both streams.
                    copy(open(item, folder), out);
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    private static void copy(InputStream from, OutputStream to) throws IOException {
        try (InputStream in = from; OutputStream out = to) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder when one is given: folder "sounds" and uri
            // "bell.mp3" open "sounds/bell.mp3".
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        // Any other URI is read over the network when remote, and otherwise from the file at the
        // URI's path.
        return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(Uri.parse(item.uri).getPath());
    }
}
