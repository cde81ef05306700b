/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the service's worker thread, and reports each outcome through local broadcasts. The playlist
 * last loaded or expanded is kept in a static field, which the expand and save actions read. Each
 * step records a PlaylistStatus both in the instance and in private SharedPreferences, so other
 * components can query progress through the static getters without binding to the service.
 * Cancellation arrives through onStartCommand on the main thread and sets flags that the worker
 * checks after each step.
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

public class Audioplayer_1580583749_c09febbfed_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; it is written only after a successful load
     * or expand, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * The loader and expander are written on the worker thread and cancelled from the main thread,
     * hence volatile; the loader field is replaced by each load and each save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ACTION_CANCEL sets this, and nothing resets it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_LOADED = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Absent from the intent, the max age defaults to one day (1000 * 60 * 60 * 24 = 86,400,000
     * ms); zero or a negative value accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file that holds the single STATUS_KEY entry read by getStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1580583749_c09febbfed_PlaylistManager() {
        super("Audioplayer_1580583749_c09febbfed_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in use while saving is left alone; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
        // This runs on the main thread before the intent joins the work queue, so a cancel takes
        // effect at once instead of waiting behind queued loads or saves.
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

                stopSelf();
            }
        }

        // ACTION_CANCEL is still passed to the superclass, so it also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set first so that isLoading reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after the load returns, so even a playlist that did load
                // is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status here is the one loadPlaylist set, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, which lets receivers tell the reasons apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                // A missing or empty filename fails without touching storage.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist;
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                final String playlistId = currentPlaylist.id;

                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four.
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before expansion started ends the action here, and the
                // current playlist is left unchanged.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    playlist = null;
                    return;
                } else if (currentPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title; folder,
                        // description, author and image URL are then copied so the expanded
                        // playlist keeps them.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        expander.folder = currentPlaylist.folder;
                        if (expander != null) {
                            final String[] filesArray = res.getStringArray(fileResId);
                            final String[] titlesArray = res.getStringArray(titleResId);
                            final String[] descriptionsArray = res.getStringArray(descrResId);
                            final String[] trackTypesArray = res.getStringArray(trackTypeResId);

                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.imageUrl = currentPlaylist.imageUrl;

                            // The four arrays are handed to expand together as parallel lists, one
                            // entry per track, and build returns a new Playlist rather than
                            // changing the current one.
                            playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Checked again after expansion, because a cancel from the main thread can land
                // while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService learns of the new playlist before it becomes current and
                        // before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving reuses the request's filename and moves the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // If no playlist is current or no filename is given, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist currentPlaylist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Already handled by onStartCommand().
        }
    }

    /**
     * Returns a playlist only when the load succeeds and passes the age test, setting a status for
     * each outcome. On cancellation the status stays LOADING; the caller spots the cancel through
     * loader.isCancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so a playlist's age is measured from when the
                // request began.
                final long currentMilliSecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    playlist = null;
                } else if (loader.hasFailed()) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final boolean fresh;
                    final long playlistMilliSecs = loader.timestamp;
                    // With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old
                    // gives a delta above the limit and counts as STALE; a timestamp in the future
                    // gives a negative delta, which is also STALE.
                    final long deltaMilliSecs = currentMilliSecs - playlistMilliSecs;
                    // A non-positive max age accepts a playlist of any age.
                    if (maxAgeMilliSecs > 0) {
                        if (deltaMilliSecs < 0 || deltaMilliSecs > maxAgeMilliSecs) {
                            fresh = false;
                        } else {
                            fresh = true;
                        }
                    } else {
                        fresh = true;
                    }

                    if (fresh) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only of fresh playlists; stale ones are not
                        // passed on.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } else {
            playlist = null;
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that writes it to the named file, and ends with exactly
     * one broadcast: saved or error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the playlist or filename is invalid, or when writing throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference are always updated together, so the in-service status
     * matches what getStatus reports elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String whichStatus, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(whichStatus, status.name());
                // commit writes synchronously, so a getStatus call made right after this one sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads only from SharedPreferences, so it works from any component with no service instance;
     * UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final String whichStatus = STATUS_KEY;
            if (prefs.contains(whichStatus)) {
                status = PlaylistStatus.valueOf(prefs.getString(whichStatus, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving below counts it as saving as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580583749_c09febbfed_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness test, so loads started through this intent accept
        // a playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes with the error, so receivers can tell a cancel from a failure
        // and learn which action it affected.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by every ACTION_ and BROADCAST_ string, so callers can match those by prefix; the
     * EXTRA_ keys do not start with it.
     */
    public static String getActionPrefix() {
        return "com.ixlerel.dev8332.app136728.Audioplayer_1580583749_c09febbfed.PlaylistManager.";
    }
}
