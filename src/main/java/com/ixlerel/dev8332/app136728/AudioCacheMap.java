/*
 * Keeps per-URL download state (status, file path, whether the file exists, play index) in an
 * access-ordered LinkedHashMap, so iteration runs from the least recently used entry. Any write to
 * a missing key creates the entry through entry, which then evicts down to capacity, deletes the
 * files of evicted downloaded entries and tells mapCallback. The public accessors lock on the map
 * itself. save and load convert the map to and from a JSON object keyed by URL.
 */
package com.ixlerel.dev8332.app136728;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries by URL, at most a given number: past it, the entry used longest
 * ago goes and its file is deleted. Saved to and loaded from a file.
 */
public class AudioCacheMap {

    /** Told when a file of an entry that went is deleted, or could not be. */
    public interface MapCallback {
        void onFileDeleted(String key, String filePath, boolean isDeleted);
    }

    /**
     * With capacity 0, any entry written to it is evicted at once, so it always stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * A null callback only skips the notice; the evicted file is still deleted.
     */
    MapCallback mapCallback;
    /**
     * Told after every setStatus, outside the lock.
     */
    CacheStatusSource.StatusListener statusListener;

    private final int capacity;
    /**
     * The true third argument orders entries by access: get and put move an entry to the end, so
     * the iterator starts at the one used longest ago.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, MapCallback mapCallback) {
        this.capacity = capacity;
        this.mapCallback = mapCallback;
    }

    /**
     * Creates missing entries only. The new item sits at the end, so it is evicted only when the
     * capacity is 0.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Example with capacity 2 and entries A then B: adding C removes A, and deletes A's file
        // if it was downloaded.
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            if (entry.getValue().fileAvailable) {
                // A failed delete is reported with false, but the entry is gone either way.
                boolean deleted = new File(entry.getValue().fileName).delete();
                if (mapCallback != null) {
                    mapCallback.onFileDeleted(entry.getKey(), entry.getValue().fileName, deleted);
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        // containsKey leaves the use order unchanged, unlike the getters.
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.fileAvailable;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).fileAvailable = downloaded;
    }

    /** A copy of the entry, or an empty one. */
    public synchronized CacheItem getItem(String key) {
        // get counts as a use and moves the entry to the most recent end; a null key or an unknown
        // key gives the empty item.
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        // The listener is called after the lock is released, so it runs without holding this map.
        synchronized (this) {
            entry(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /** Sets the status and the saved play position together. */
    public void setStatus(String key, int index, CacheItem.CacheStatus status) {
        synchronized (this) {
            entry(key).index = index;
        }
        // The status goes through the one-key setStatus so the listener is told as well.
        setStatus(key, status);
    }

    public synchronized int getIndex(String key) {
        return getItem(key).index;
    }

    public synchronized void setIndex(String key, int index) {
        entry(key).index = index;
    }

    public String getDirectory() {
        return CacheSettings.getDirectory();
    }

    /** A new path in the cache's folder for the URL's file. */
    public String createFilePath(String key) {
        // The hex hash of the whole URL keeps apart files whose guessed names match. A URL whose
        // hashCode is 255 and whose name is guessed as a.mp3 becomes ff_a.mp3 in the cache folder;
        // a negative hash gives eight hex digits.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).fileName = path;
    }

    /** Where the file is written while it downloads. */
    public synchronized String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    /** Takes the other map's entries that this one lacks or has not downloaded. */
    public synchronized void merge(AudioCacheMap other) {
        // This map is locked first and the other second, so the other's entries cannot change
        // while they are read.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // An entry already held is replaced only when the incoming one is downloaded and
                // the held one is not; otherwise this map's own state wins.
                if (mine == null || (!mine.fileAvailable && entry.getValue().fileAvailable)) {
                    // put moves a new or replaced entry to the most recently used end.
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        // Eviction runs once after all entries are taken, so the map exceeds its capacity only
        // until this line.
        evict();
    }

    synchronized void save(File file) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each URL maps to an object holding status as its enum name, fileAvailable,
                // fileName and index; load reads the same four keys.
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                        .put("fileAvailable", item.fileAvailable).put("fileName", item.fileName)
                        .put("index", item.index));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The file is overwritten whole, and the stream is closed even when writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map that save wrote; FileNotFoundException when there is none. */
    static AudioCacheMap load(File file, int capacity) throws IOException {
        // A missing file has length 0, and opening it below throws FileNotFoundException, which
        // the callers report apart from other errors.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full or the stream ends.
            for (int read = 0, n; read < bytes.length && (n = in.read(bytes, read, bytes.length - read)) != -1; ) {
                read += n;
            }
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                // Because this goes through entry, a file holding more entries than the capacity
                // loses the earliest ones read, and the files of those already marked as
                // downloaded are deleted.
                CacheItem item = map.entry(key);
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // reported as an IOException just like bad JSON.
                item.status = CacheItem.CacheStatus.valueOf(value.getString("status"));
                item.fileAvailable = value.getBoolean("fileAvailable");
                item.fileName = value.getString("fileName");
                item.index = value.getInt("index");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
