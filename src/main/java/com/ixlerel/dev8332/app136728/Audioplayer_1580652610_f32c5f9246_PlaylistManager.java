package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs ACTION_LOAD, ACTION_EXPAND and ACTION_SAVE one at a time on the IntentService worker
 * thread. ACTION_CANCEL is also acted on in onStartCommand, on the main thread, so it takes effect
 * while a job is still running.
 */
public class Audioplayer_1580652610_f32c5f9246_PlaylistManager extends IntentService {
    /**
     * The trailing dot is relied on: PREFERENCES_NAME is this prefix with its last character
     * removed.
     */
    private static String ACTION_PREFIX = "com.ixlerel.dev8332.app136728.Audioplayer_1580652610_f32c5f9246.PlaylistManager.";
    /**
     * The current playlist, unless it is about to be changed to a new playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Loads a playlist from a file. If there's a currently loaded playlist it gets replaced with
     * the newly loaded one.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Expands the current playlist with tracks taken from string array resources
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Saves the current playlist to a file
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Cancels ongoing operations that have been started with a previous ACTION_LOAD,
     * ACTION_EXPAND or ACTION_SAVE call. The cancelling may not be instantaneous but can
     * take some time.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //----------- broadcasts

    /**
     * Signals that a playlist has been loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Signals that a playlist could not be loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Signals that a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Signals that a playlist has been saved.
     */
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Signals than an error has occurred
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Saves/restores the current status of the PlaylistManager to/from internal memory
     */
    private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus persists every status change. getStatus reads it back.
     */
    public static final String PREFERENCES_KEY_STATUS = "STATUS";


    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ACTION_CANCEL sets this, and nothing here clears it, so it holds for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by load and save. savePlaylist replaces it, so after a save it no longer refers to
     * the load.
     */
    private volatile Playlist.PlaylistLoader loader;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static final String EXTRA_FILENAME = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME";
    /**
     * Max playlist age in milliseconds. Defaults to 1 day if not set. A value of 0 or less disables
     * the age check.
     */

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS";

    public Audioplayer_1580652610_f32c5f9246_PlaylistManager() {
        super("Audioplayer_1580652610_f32c5f9246_PlaylistManager");
    }

    /**
     * Sets the current playlist to the one provided.
     * @param playlist the new currently loaded playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save under way is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs before the intent is queued, so a cancel does not wait behind queued
        // load, expand or save work.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service ends the IntentService, and intents still queued are not
                // handled.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String fileName;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms fits in an int before widening to long. A
                // value of 0 or less disables the age check.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // defaults to 1 day
                // A missing or empty file name gives ERROR_LOADING without touching the loader.
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Any of the three cancel flags gives CANCELLED_LOADING even if playlist was loaded.
                    // In that case currentPlaylist is kept, although loadPlaylist has already
                    // notified AudioService.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here may be STALE, NOT_FOUND or ERROR_LOADING. It stays
                            // LOADING when the loader reported failure.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot, so a concurrent setCurrentPlaylist cannot change the playlist
                // mid-expand.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String playlistId = current.id;
                    Playlist expandedPlaylist = null;
                    // All four resource id extras must be set. The default of 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // expand() runs.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            expander.folder = current.folder;
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.imageUrl = current.imageUrl;
                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander here means resources were unavailable. expandedPlaylist is
                    // then null and the result is ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is swapped.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null)
                            {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Swapped before the broadcast so receivers see the expanded
                                // playlist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving happens after the EXPANDED broadcast, so status then moves on
                            // to SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: a playlist saved 2 hours ago gives 7,200,000 ms, which is within
                    // the 86,400,000 default, so it is FRESH.
                    final long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp after now, counts as STALE unless the
                    // age check is disabled.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, since FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader built from playlist. Any cancelled state from an earlier load is not carried
            // over.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached both for invalid arguments and after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Every change is persisted so components without a reference to this service can query it
     * through getStatus.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    /**
     * Saves the given status to the shared preferences under the given key.
     *
     * @param key    preferences key
     * @param status current status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows.
                e.commit();
            }
        }
    }

    /**
     * Returns the status of the last known command last ran by the PlaylistManager. If no such command
     * exists the returned value is PlaylistStatus.UNKNOWN.
     *
     * @param context the current {@link ContextWrapper}
     * @return the status stored in preferences
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFERENCES_KEY_STATUS)) {
                // valueOf throws for a name that is not a PlaylistStatus constant. Only saveStatus
                // writes this key.
                result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Returns true if the latest command sent to the PlaylistManager was to expand.
     *
     * @param context the {@link ContextWrapper} needed to access preferences
     * @return true if last status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value. If the process ends mid-expansion, this stays true until
        // another status is set.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the latest command was either LOAD or EXPAND
     *
     * @param context the {@link ContextWrapper} needed to access preferences
     * @return true if the latest received command was either to load or to expand a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the latest command was either SAVE or EXPAND
     *
     * @param context the {@link ContextWrapper} needed to access preferences
     * @return true if the latest received command was either to save or to expand a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an {@link Intent} with the action ACTION_LOAD
     *
     * @param context  the context that is used to create this intent
     * @param fileName the name of the playlist file
     * @return a new {@link Intent}
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1580652610_f32c5f9246_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check, so playlists loaded through this intent are never STALE.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void sendSavedBroadcast(String fileName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before this call, so callers must call setStatus
        // first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
