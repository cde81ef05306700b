/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every status change is kept in a volatile
 * field and also written to SharedPreferences, so other components can query it through the static
 * getStatus helpers, even after the service has stopped. The static currentPlaylist links the
 * requests: a successful LOAD or EXPAND replaces it, while EXPAND and SAVE read it, so they need
 * an earlier load, expansion or setCurrentPlaylist call. CANCEL is intercepted on the main thread
 * in onStartCommand and raises flags that the worker checks after loading or expanding.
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

public class Audioplayer_1580652206_632793004c_PlaylistManager extends IntentService {
    /**
     * Shared by the action names and the broadcast names below; getActionPrefix exposes it to
     * other code.
     */
    static final String ACTION_PREFIX =
            "com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.";

    /**
     * Preferences file that holds only the persisted status, under STATUS_KEY.
     */
    private static final String PREFS_NAME =
            "com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, LOAD uses a one-day limit, while createLoadIntent sends 0, which
     * turns the age check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has effect only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast carries CATEGORY_DEFAULT; BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED
     * also carry the status name under EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * onStartCommand read or act on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and each save, so a cancel reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and cleared nowhere here, so any later LOAD or EXPAND handled by
     * this same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1580652206_632793004c_PlaylistManager() {
        super("Audioplayer_1580652206_632793004c_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop background work that is still in progress, unless a save is under way.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The expander is cancelled whatever the status is, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the queue, so a cancel can reach
        // work that is already in progress instead of waiting behind it.
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so that isLoading reports true while the worker is busy.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null filename produces an error broadcast with no filename extra, while "" is
                // put into the broadcast as it is.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading has finished, so CANCELLED_LOADING
                    // overwrites any FRESH status that loadPlaylist set. A cancelled expander left
                    // over from an earlier EXPAND counts here too.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Read once into a local variable so that a concurrent setCurrentPlaylist cannot
                // swap the playlist in the middle of an expansion.
                Playlist current = currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;

                    // All four ids must name string-array resources. An absent extra yields 0, for
                    // which getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, an empty filename gives false, while a null filename with the
                    // flag set gives true; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean savePlaylist = ! "".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If a cancel arrived earlier, nothing is built and the request ends here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it. It copies the id, title and folder of the current playlist.
                            expander = new Playlist.PlaylistExpander(
                                    current.id, current.title);
                            expander.folder = current.folder;
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);


                                playlist = expander.expand(
                                        files,
                                        titles,
                                        descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancellation during expand is reported under the original playlist's id
                    // and discards the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a second
                        // broadcast follows.
                        if (savePlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If there is no current playlist, or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Load the playlist from a file. The playlist can be built only if it was successfully loaded.
     *
     * @return the loaded Playlist or null if unable to load or was older
     * than maxAgeMillisecs ago
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if ( ! loader.isCancelled() ) {
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, diff
                    // exceeds the limit and the result is STALE. A timestamp in the future gives a
                    // negative diff and is also STALE, and maxAge 0 skips the check and gives
                    // FRESH.
                    long diff = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during the save marks this loader, which
            // onDestroy leaves running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below, which is reached only on invalid
                // input or an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every change is written both to the field and to preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus called from another component sees the
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been saved. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Max age 0 makes the load accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1580652206_632793004c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads the status field, so callers set the status before calling this, as each call site
     * here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
