/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Requests arrive as Intents whose actions are built from
 * getActionPrefix(); onHandleIntent dispatches them one at a time to loadPlaylist, the expander or
 * savePlaylist. Every status change goes through setStatus, which also writes it to
 * SharedPreferences so the static is* helpers can read it from any Context. A successful load or
 * expand replaces the static currentPlaylist, and that playlist is what a later save writes. A
 * CANCEL intent is handled in onStartCommand on the main thread, so it can flag the running task
 * while onHandleIntent is still busy.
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

public class Audioplayer_1580653016_4773c57e49_PlaylistManager extends IntentService {
	/**
	 * Ends with a dot so that "action.X" and "broadcast.X" can be appended; the SharedPreferences
	 * file name is this prefix without its final dot.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev8332.app136728.Audioplayer_1580653016_4773c57e49.PlaylistManager.";
	}

	// Intent extras use a shorter prefix than actions and broadcasts
	private static String getExtraPrefix() {
		return "com.ixlerel.dev8332.app136728.PlaylistManager.";
	}

	/**
	 * Holds the loader for the current load or save, because savePlaylist replaces it too;
	 * volatile since onStartCommand and onDestroy touch it on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Set by a CANCEL intent; load and expand check it after their work to report a cancelled
	 * status instead of a result.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its name
	 * in their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The current playlist, shared statically
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1580653016_4773c57e49_PlaylistManager() {
		super("Audioplayer_1580653016_4773c57e49_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the object doing the save, so it is not marked cancelled on
		// destroy.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expandTask != null) {
			if (expandTask.isPending() || expandTask.isRunning()) {
				expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the cancel flags reach a task
		// that onHandleIntent is currently running.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it comes
		// up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
		final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
		final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
		final String EXTRA_PLAYLIST_FILENAME = getExtraPrefix() + "extra.FILENAME";
		final String EXTRA_MAX_AGE = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long MILLIS_PER_SEC = 1000;
				final long MILLIS_PER_MIN = 60 * MILLIS_PER_SEC;
				final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MIN;
				// Default max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the
				// intent has no MAX_AGE extra.
				final long maxAge = 24 * MILLIS_PER_HOUR;
				final long longExtra = intent.getLongExtra(EXTRA_MAX_AGE, maxAge);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, longExtra);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// A null playlist without cancellation means STALE, NOT_FOUND or
						// ERROR_LOADING; the status extra tells receivers which.
						final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(getExtraPrefix() + "extra.STATUS", status.name());
						broadcastIntent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final String EXTRA_FILES_RES_ID = getExtraPrefix() + "extra.FILES_RES_ID";
				final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "extra.TITLES_RES_ID";
				final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
				final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
				Playlist playlist = null;
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistID = oldPlaylist.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final String EXTRA_SAVE = getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (null != oldPlaylist) {
						Resources res = getResources();
						if (res != null) {
							// The expander keeps the old playlist's id, title, folder, author,
							// image URL and description, so the expanded playlist has the same
							// identity and only its track arrays come from the four string-array
							// resources.
							expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							expandTask.folder = oldPlaylist.folder;
							if (expandTask != null) {
								String[] files = res.getStringArray(filesResID);
								String[] titles = res.getStringArray(titlesResID);
								String[] descriptions = res.getStringArray(descriptionsResID);
								String[] trackTypes = res.getStringArray(trackTypesResID);
								final Playlist.PlaylistExpander e = expandTask;
								e.author = oldPlaylist.author;
								e.imageUrl = oldPlaylist.imageUrl;
								e.description = oldPlaylist.description;
								playlist = e.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The cancel flag can be set by onStartCommand while expand runs; playlistID
					// was captured earlier so the error broadcast still names it.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, which becomes current in
						// broadcastExpanded.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							broadcastExpanded(playlist);
						}
						// Saving happens after the broadcast, so receivers hear EXPANDED first and
						// SAVED or ERROR afterwards.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes the static current playlist; if none has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (null != fileTask) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				final long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					final long ageOfPlaylist = now - fileTask.timestamp;
					// The playlist is accepted when maxAge is 0 or less, or when 0 <= age <=
					// maxAge. Example: maxAge 86,400,000 with a timestamp 90,000,000 ms old gives
					// STALE and a null result; a timestamp in the future also counts as stale.
					// createLoadIntent passes 0, which disables the check.
					if (!(maxAge > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAge))) {
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileTask.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		// Only the success path returns early; a null playlist, empty filename or IOException all
		// fall through to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (null != fileTask) {
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is written to preferences on every change, so getStatus from another
		// component reflects the latest step.
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		String PREFERENCES_KEY = getActionPrefix().substring(0, getActionPrefix().length() - 1);
		SharedPreferences playlistManagerPrefs = getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			android.content.SharedPreferences.Editor statusPrefs = playlistManagerPrefs.edit();
			if (statusPrefs != null) {
				statusPrefs.putString(key, newStatus.name());
				// commit writes synchronously, so the value is stored before setStatus returns.
				statusPrefs.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;
		String PREFERENCES_KEY_STATIC = getActionPrefix().substring(0, getActionPrefix().length() - 1);
		SharedPreferences playlistManagerPrefs = context.getSharedPreferences(PREFERENCES_KEY_STATIC, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains("STATUS")) {
			// The stored string is always an enum name written by saveStatus, which is what
			// valueOf needs.
			resultStatus = PlaylistStatus.valueOf(playlistManagerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return resultStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context) ? true : false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status ? true : false;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status ? true : false;
	}

	/**
	 * Builds a LOAD request with max age 0, so the loaded playlist is used however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
		final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
		final String EXTRA_MAX_AGE = getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
		Intent loadPlaylistIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1580653016_4773c57e49_PlaylistManager.class);
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadPlaylistIntent;
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist see
			// the new playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(getExtraPrefix() + "extra.FILENAME", filename);
			broadcastIntent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Done here rather than in onHandleIntent so the current playlist changes only when an
			// EXPANDED broadcast goes out.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(getExtraPrefix() + "extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastSaved(String filename) {
		final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistID) {
		final String ERROR = getActionPrefix() + "broadcast.ERROR";
		final String EXTRA_STATUS = getExtraPrefix() + "extra.STATUS";
		final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "extra.PLAYLIST_ID";
		final String EXTRA_FILENAME = getExtraPrefix() + "extra.FILENAME";
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell cancellation, not-found and load, expand or save errors
		// apart; filename and playlist ID are added only when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
