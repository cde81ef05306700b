/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load stores its result in the static
 * currentPlaylist; a later expand reads that playlist and replaces it, and a save writes it out.
 * ACTION_CANCEL is caught in onStartCommand, on the main thread, so it can flag the loader and
 * expander that the worker thread may be busy with. Each status change is kept in a field and also
 * committed to SharedPreferences, so the static readStatus helpers can report progress to other
 * components that hold no reference to the service.
 */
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

public class Audioplayer_1580582273_39f63df624_PlaylistManager extends IntentService {
    /**
     * An {@link IntentService} subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */

    private static final String ACTION_PREFIX =
      "com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.";

    /**
     * Broadcast names are built on this prefix and sent through LocalBroadcastManager, so only
     * receivers registered in this process see them.
     */
    private static final String BROADCAST_PREFIX =
      "com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.";

    /**
     * Each action pairs with the broadcast that reports its success; every failure, whatever the
     * action, is reported with BROADCAST_ERROR instead.
     */
    public volatile static String ACTION_LOAD =
      ACTION_PREFIX + "action.LOAD";
    public volatile static String BROADCAST_PLAYLIST_NOT_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public volatile static String ACTION_EXPAND =
      ACTION_PREFIX + "action.EXPAND";
    public volatile static String BROADCAST_PLAYLIST_EXPANDED =
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public volatile static String ACTION_CANCEL =
      ACTION_PREFIX + "action.CANCEL";

    public volatile static String ACTION_SAVE =
      ACTION_PREFIX + "action.SAVE";
    public volatile static String BROADCAST_PLAYLIST_SAVED =
      BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public volatile static String BROADCAST_ERROR =
      BROADCAST_PREFIX + "ERROR";

    public volatile static String BROADCAST_PLAYLIST_LOADED =
      BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public volatile static String EXTRA_FILENAME =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME";

    static public String getActionPrefix() { return ACTION_PREFIX; }

    public volatile static String EXTRA_PLAYLIST_ID =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID";

    public volatile static String EXTRA_FILES_RES_ID =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID";
    public volatile static String EXTRA_TITLES_RES_ID =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID";
    public volatile static String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public volatile static String EXTRA_TRACK_TYPES_RES_ID =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public volatile static String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Read as a long. LOAD uses 86400000 ms (one day) when the extra is absent, and zero or a
     * negative value turns the age check off.
     */
    public volatile static String EXTRA_MAX_AGE_MILLISECS =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    public volatile static String EXTRA_STATUS =
      "com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS";

    // ---------------------------------------------------------------- //

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared between loading and saving: savePlaylist replaces it with a loader wrapping the
     * playlist to write. It is volatile because onStartCommand and onDestroy read it on the main
     * thread while onHandleIntent writes it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Written only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean cancelled = false; //maybe we were cancelled after the Loader had finished running
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    // shared state
    private static Playlist currentPlaylist = null;
    /**
     * Static, so the loaded playlist outlives a single service instance; an IntentService stops
     * itself once its queue is empty.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    // ---------------------------------------------------------------- //

    public Audioplayer_1580582273_39f63df624_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audioplayer_1580582273_39f63df624_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if we're in the middle of loading/expanding, make sure we really die.
        // if we're saving, leave the loader alone.
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is pending or running is flagged; one that has already finished
            // is left as it is.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //intent can be null if just resuming after the OS pretends to stop us
        // process intents here in order to make sure to capture CANCEL requests.
        // everything else will be processed by queueing the intent in onHandleIntent().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is set before the loader and expander are touched, so the checks in
            // onHandleIntent still see the cancel if the work has already finished.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // CANCEL is still passed on to super and so queued for onHandleIntent, which does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    //onHandleIntent() gets called in a separate (background) thread,
    //  and an intent is queued if there are requests already pending
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent reaches here when the system restarts the service.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(
              EXTRA_MAX_AGE_MILLISECS,
              86400000L
            );
            Playlist playlist = null;

            // A missing or empty filename fails with ERROR_LOADING before any file is opened.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                playlist = loadPlaylist(filename, maxAgeMillis);
            }

            // All three flags are checked because a cancel can arrive after loadPlaylist returns;
            // in that case even a loaded playlist is thrown away and not stored.
            if (cancelled  ||
              (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Reached without a cancel when the file was stale, not found or unreadable;
            // EXTRA_STATUS holds STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, which
            // lets receivers tell these apart.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }

            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so a receiver that reads
                // getCurrentPlaylist sees the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            //expand the current playlist; when done expanding, replace the current playlist
            //and save the new expanded playlist if that was requested.
            setStatus(PlaylistStatus.EXPANDING);
            // Taking a local copy keeps the expansion working on one playlist even if the static
            // field changes meanwhile.
            Playlist oldpl = currentPlaylist;
            Playlist newpl = null;
            if (oldpl == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String plId = oldpl.id;

            // fetch the remaining stuff out of the bundle
            final int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes this test; savePlaylist then rejects it with
            // ERROR_SAVING. For example, null with the save extra set to true gives should_save
            // true, then an error broadcast.
            final boolean should_save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // check if we've been cancelled (onStartCommand() may have run in the meantime)
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            } else if (oldpl != null) {
                // now do it
                final Resources omg = getResources();
                if (omg != null) {
                    // The expander keeps the old playlist's id, title and folder, and expand adds
                    // the tracks from the four resource arrays to them.
                    expander = new Playlist.PlaylistExpander(oldpl.id, oldpl.title);
                    expander.folder = oldpl.folder;
                    if (expander != null) {
                        final String[] files = omg.getStringArray(files_id);
                        final String[] titles = omg.getStringArray(titles_id);
                        final String[] descriptions = omg.getStringArray(descriptions_id);
                        final String[] track_types = omg.getStringArray(track_types_id);

                        // get the data from the old playlist

                        newpl = expander.
                          expand(files, titles, descriptions, track_types)
                          .build();
                    }
                }
            }

            // check again if we've been cancelled (onStartCommand() may have run while expanding)
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plId);
                return;
            }

            if (newpl != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the new playlist, before currentPlaylist switches to it.
                AudioService.onPlaylistExpanded(newpl);
                if (newpl != null) {
                    // send a broadcast intent
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is switched right before the broadcast, after
                    // AudioService has been given it.
                    currentPlaylist = newpl;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newpl.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Saving runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED
                // or ERROR.
                if (should_save) savePlaylist(newpl, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If nothing has been loaded yet, currentPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // this is handled above in onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough; every other
     * outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading. For example, a timestamp of 1000 and now 5000
                // give an age of 4000, accepted under the one-day default; a timestamp later than
                // now gives a negative age, which is rejected unless maxAgeMillis is zero or
                // below.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    //if maxAgeMillis is zero or negative, it means dont check the age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The SAVING status set just before this keeps onDestroy from marking this loader
        // cancelled during the write.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts; the preference feeds readStatus in other
     * components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(status, "STATUS");
    }

    private void writeStatus(PlaylistStatus status, String key) {
        // The preferences file is named after ACTION_PREFIX without its trailing dot. commit
        // writes at once, which is acceptable here because setStatus runs on the worker thread.
        SharedPreferences pref = getSharedPreferences(
          ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
          Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper app) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = app.getSharedPreferences(
          ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
          Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper app) {
        return readStatus(app) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper app) {
        PlaylistStatus status = readStatus(app);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 turns off the freshness check, so any saved playlist, however old, is
        // accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1580582273_39f63df624_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    //this lets subscribers know that an error occurred
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
