/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * chosen by the intent's action, and reports each outcome as a local broadcast. Loading reads a
 * saved playlist and rejects it when it is older than a maximum age. Expanding builds a new
 * playlist from four parallel string-array resources, using the details of the current playlist.
 * Saving writes a playlist to a named file. The latest loaded or expanded playlist is kept in a
 * static field, and each status change is also written to shared preferences so other components
 * can poll it through the static readStatus helpers; cancel requests skip the queue and set
 * volatile flags that the worker checks.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1579882721_5c7f5ecfa0_PlaylistManager extends IntentService {

    /**
     * Common prefix for the action and broadcast names below; the extra keys use a different
     * prefix, so senders and receivers must use these exact constants.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.";
    }

    /**
     * Name of the shared preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS = "com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single intent and a destroyed service instance and can be read or
     * replaced by other classes in the package; it is replaced on each successful load or
     * expansion.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because the worker thread creates these objects while onStartCommand and onDestroy
     * read them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set; setStatus also mirrors it to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset within this instance, so after a cancel every later
     * load or expand on it reports cancellation.
     */
    private volatile boolean cancelled;

    public Podcast_1579882721_5c7f5ecfa0_PlaylistManager() {
        // The name passed to the superclass labels the worker thread.
        super("Podcast_1579882721_5c7f5ecfa0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast below goes through this manager, so results reach only receivers
        // registered inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the object writing the file, so it is left alone and the
        // save can finish; a load that is pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent takes intents one after
            // another, so a cancel waiting in that queue would only run after the job it is meant
            // to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also runs onDestroy, which cancels again any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent then reaches its empty
        // cancel branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 1000 × 3600 × 24 = 86,400,000 ms. A value of
                // 0 or less turns off the age check in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600L * 24L);
                // A null or empty name fails at once with ERROR_LOADING; a null name means the
                // error broadcast carries no file name extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName,null);
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation wins over the result: a playlist that did load is still dropped
                    // if any cancel flag was set in the meantime.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers that call
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whichever playlist is current, so a load or a
                // setCurrentPlaylist call has to come first; with none it fails with
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    final Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        expander.folder = playlist.folder;
                        expander.advanceType = playlist.advanceType;
                        if (expander != null) {
                            // Each of the four resource ids names a string array, read with a
                            // default id of 0 when the extra is absent.
                            final String[] filenames = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID,0));
                            final String[] titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID,0));
                            final String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0));
                            final String[] mimeTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0));
                            // carry the source playlist's details over to the expanded one
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            // The new playlist takes its id and title from the source playlist,
                            // set when the expander was created.
                            expandedPlaylist = expander.expand(filenames, titles, descriptions, mimeTypes).build();
                        }
                    }
                }
                // playlist already killed?
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced before the
                    // broadcast so receivers see the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty; a null name still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    if (save) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is current; a null playlist or a missing name ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and the playlist is recent enough; every
     * other outcome returns null and leaves the reason in status. The clock is read before the
     * load starts.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Kept in the field so the cancel paths in onStartCommand and onDestroy act on this load.
        this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With the default limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                    // now, the age is over the limit and the status becomes STALE. An age below
                    // zero, meaning a timestamp in the future, counts as stale too.
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED; a null playlist, a null or empty name, or an IOException each
     * end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy sees the save while status is SAVING and
            // does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName,null);
        }
    }

    /**
     * Each change is persisted at once, so readStatus in other components sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted value, so they reflect the last status this service wrote,
     * even after it has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The maximum age of 0 turns off the staleness check, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1579882721_5c7f5ecfa0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status at send time is included so receivers can tell failures apart; the file name and
     * playlist id are added only when they are known.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
