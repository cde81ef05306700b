/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. The
 * requests arrive as intents with LOAD, EXPAND, SAVE and CANCEL actions, and each outcome goes out
 * as a local broadcast keyed by filename or playlist id. A static current playlist links the
 * steps: LOAD sets it, EXPAND reads it as the source and replaces it with the expanded result, and
 * SAVE writes it out. Every status change is kept both in a volatile field and in private shared
 * preferences, so other components can poll it through the static readers. CANCEL is handled on
 * the main thread as soon as it arrives, flagging the service and cancelling any loader or
 * expander while the worker may still be busy.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent receives queued intents one after another on a single worker
 * thread, while onStartCommand runs on the main thread for each intent as it arrives.
 */
public class Audioplayer_1580653798_dc68680174_PlaylistManager extends IntentService {
    private static final String PM_ACTION_PREFIX = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.";
    private static final String PREFS_NAME = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ixlerel.dev8332.app136728.Audioplayer_1580653798_dc68680174.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by all callers: the service reads it when expanding or saving, and replaces it after
     * a successful load or expand, before the matching broadcast goes out.
     */
    private static Playlist currentPlaylist;

    /**
     * Written only through setStatus; volatile because the worker thread sets it while onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and checked by the worker after loading and before
     * expanding, hence volatile.
     */
    private volatile boolean cancelled;

    @Nullable private LocalBroadcastManager broadcaster;
    /**
     * Replaced on each load and on each save, so it holds either a loader reading a file or one
     * wrapping a playlist to write; volatile so main-thread cancellation sees the current one.
     */
    @Nullable private volatile Playlist.PlaylistLoader loader;
    @Nullable private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1580653798_dc68680174_PlaylistManager() {
        super("Audioplayer_1580653798_dc68680174_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist  = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast below goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field wraps the playlist being written, so it is left alone;
        // otherwise a running or pending load is marked cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;

        // Runs on the main thread ahead of the queue, so a CANCEL reaches a load or expand already
        // running on the worker instead of waiting behind it.
        if (intent != null) {
            action = intent.getAction();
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
        // Every intent, CANCEL included, is still passed on and queued; the queued CANCEL does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms) when the extra is absent; zero or a negative
                // value turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Status is set before broadcastError because the error broadcast carries the
                // current status name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel during loading wins over any result: even a loaded playlist is
                // discarded and reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending so receivers of the broadcast can fetch it through
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status set by loadPlaylist, such as STALE or NOT_FOUND, so
                    // receivers can tell an out-of-date file from a missing or broken one.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Captured once into a local so the whole expand works from one source even if
                // currentPlaylist is replaced meanwhile through setCurrentPlaylist.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // Missing ids default to 0, which names no resource, so callers need to supply all
                // four arrays.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null one with the flag set still reaches
                // savePlaylist, which ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the source playlist's id, title, folder,
                        // description, author and image URL; expand then takes the four resource
                        // arrays and build produces the new playlist.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        expander.folder = sourcePlaylist.folder;
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = sourcePlaylist.description;
                            expander.author = sourcePlaylist.author;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked again after expanding, since a CANCEL arriving on the main thread may
                // cancel the expander while expand runs.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is set before AudioService and broadcast receivers hear of the
                    // result.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING
                    // and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, saveFilename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh enough; every other
     * outcome returns null and leaves the reason in status. Example: with the one-day default, a
     * file stamped 25 hours ago gives an age of 90,000,000 ms, over 86,400,000, so status becomes
     * STALE and null is returned; a timestamp in the future gives a negative age and is also
     * STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from the moment loading began, not
                // after the time spent reading the file.
                long currTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = currTimeMillis - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of a fresh playlist here, before the caller's
                        // cancellation check and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, apart from read errors, because
                // FileNotFoundException is caught before its superclass IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reports every outcome itself, broadcasting SAVED with the filename on success or an error
     * otherwise, so callers need no follow-up.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if (playlist == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    //region status
    private void setStatus(PlaylistStatus status) {
        // Field and stored copy are updated together; commit writes synchronously, so a static
        // reader called right after sees the new value.
        this.status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edt = prefs.edit();
            if (edt != null) {
                edt.putString(key, value.name());
                edt.commit();
            }
        }
    }

    /**
     * Reads the last committed status from any context, without a service instance; returns
     * UNKNOWN when the key is absent.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(name);
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Uses the stored status rather than the field, so it works from any component.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 turns off the staleness check, so a file of any age that loads is taken
        // as FRESH.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580653798_dc68680174_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    //endregion

    //region broadcasts
    private void broadcastSaved(String filename) {
        // Carries only the filename that the SAVE or EXPAND intent named.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when known: load and save errors pass a filename,
     * expand errors a playlist id. The status extra tells receivers which step failed or was
     * cancelled.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    //endregion

    public static String getActionPrefix() {
        // Every action and broadcast name above starts with this prefix, so a receiver can match
        // this service's broadcasts by prefix; the extra keys use a different prefix.
        return PM_ACTION_PREFIX;
    }

}
