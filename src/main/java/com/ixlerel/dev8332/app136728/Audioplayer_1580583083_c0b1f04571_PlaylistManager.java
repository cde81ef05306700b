/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through a local broadcast. Every status change is kept in the volatile
 * field and also written to SharedPreferences, so getStatus, isLoading and isBusy work from any
 * component without a running service. LOAD stores its result in the static currentPlaylist, and
 * EXPAND reads it, so a LOAD or setCurrentPlaylist must come first. SAVE also writes
 * currentPlaylist, and EXPAND can save its result. CANCEL is handled at once in onStartCommand on
 * the main thread. It sets the cancelled flag and cancels the loader and expander that
 * onHandleIntent is using.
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

public class Audioplayer_1580583083_c0b1f04571_PlaylistManager extends IntentService {
	// status of the last operation (or noop if no operation has been requested yet)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// playlist loader and expander
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Each operation replaces these (loadPlaylist and savePlaylist create a new loader, EXPAND a
	 * new expander), and the main thread reads them in onStartCommand and onDestroy to cancel
	 * running work.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	// set to true if current operation has been cancelled
	private volatile boolean cancelled;

	// the current playlist (loaded and/or expanded)
	private static Playlist currentPlaylist = null;
		
	/**
	 * Set in onCreate; every broadcast below depends on it.
	 */
	private LocalBroadcastManager localBroadcast;
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1580583083_c0b1f04571_PlaylistManager() {
		super("Audioplayer_1580583083_c0b1f04571_PlaylistManager");
	}
	
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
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
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader field holds the save loader, so it is left running; an
	 * active expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// do not cancel the loader if saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can reach work already running in
	 * onHandleIntent; the CANCEL intent is still queued by super and does nothing when handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (CANCEL.equals(intent.getAction())) {
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = "";
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a stored playlist older than one day (1000*60*60*24 =
				// 86,400,000 ms) is stale; loadIntent passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

				if (filename != null && ! "".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a load cancelled through
					// CANCEL or onDestroy reports CANCELLED_LOADING even if a playlist was
					// returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, (String)null);
					} else if (result == null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(broadcast);
					}
					else {
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Kept so that later EXPAND and SAVE requests work on this playlist.
							currentPlaylist = result;
							
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							localBroadcast.sendBroadcast(broadcast);
						}
					}
				}
				else {
					// A missing or empty filename is an error without any load attempt.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist result = null;
				String id;
				Playlist playlist;
				Resources res;
				
				playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				} else {
					id = playlist.id;
					
					int filesName;
					int nicesName;
					int descriptionsName;
					int trackTypesName;
					String filename = "";
					boolean save = false;
					
					// Missing resource id extras default to 0.
					filesName = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					nicesName = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsName = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesName = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					result = null;
					
					// A CANCEL that arrived before expansion began ends here, before an expander
					// is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					} else if (playlist != null) {
						res = getResources();
						if (res != null) {
							// Stored in the field before expand runs, so onStartCommand and
							// onDestroy can cancel it mid-expansion; it starts from the current
							// playlist's id, title and folder.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							expander.folder = playlist.folder;
							
							if (expander != null) {
								String[] files = res.getStringArray(filesName);
								String[] nices = res.getStringArray(nicesName);
								String[] descriptions = res.getStringArray(descriptionsName);
								String[] trackTypes = res.getStringArray(trackTypesName);
								result = expander.expand(files, nices, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// As in LOAD, cancellation wins over a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
					}
					else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. Receivers of the broadcast
						// get its id.
						AudioService.onPlaylistExpanded(result);
						// send
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							localBroadcast.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, so receivers get that before the
						// SAVED or error broadcast.
						if (save) {
							savePlaylist(result, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);
					}
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds; when it is null savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// just cancel without performing any action. onStartCommand of this
				// service will handle cancellation (a new request to terminate the
				// service will be addressed to it and cancelled flag will be set)
			}
		}
	}
	
	/**
	 * Loads the playlist stored in <code>filename</code> unless it is older
	 * than <code>maxAge</code> (the age is not checked when <code>maxAge</code>
	 * is not positive).
	 * 
	 * @param filename
	 *            file holding the stored playlist
	 * @param maxAge
	 *            max age of the stored playlist in milliseconds
	 * @return the loaded <code>Playlist</code> instance or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A fresh loader per call, so a CANCEL during load marks this instance.
		loader = new Playlist.PlaylistLoader();
		long now;
		Playlist result = null;
		
		if (loader != null) {
			try {
				// The clock is read before loading; e.g. now 10,000,000 and timestamp 2,800,000
				// give an age of 7,200,000 ms, under the default 86,400,000, so the playlist
				// loads.
				now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load leaves the status to the caller; a failed one is an error.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// diff the last modification date
				now -= loader.timestamp;
				
				if (maxAge > 0) {
					// An age below zero (timestamp later than now) is stale, as is one above
					// maxAge; e.g. age 90,000,000 with maxAge 86,400,000 returns null with STALE.
					if (now < 0 || now > maxAge) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				// file exists and it is not stale, load
				result = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Saves through a PlaylistLoader that wraps the playlist; success sends PLAYLIST_SAVED, any
	 * failure sends ERROR_SAVING in an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}
		
		// Set before loader is replaced, so onDestroy sees SAVING and leaves the save loader
		// running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastSaved(filename);
			
			// Returning here skips the error report below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}

	/**
	 * Every status change goes through here, keeping the field and the stored copy in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatus(FIELD_STATUS, newStatus);
	}

	/**
	 * Mode 0 is MODE_PRIVATE; commit writes synchronously, so getStatus sees the value once this
	 * returns.
	 */
	private void saveStatus(String field, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(action, 0);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(field, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus state = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(action, 0);
		if (settings != null && settings.contains(FIELD_STATUS)) {
			state = PlaylistStatus.valueOf(settings.getString(FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return state;
	}
	
	/**
	 * Check whether a playlist is currently expanding
	 * 
	 * @param context application context
	 * @return true when the playlist loader is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether a playlist is currently being loaded or expanding
	 * 
	 * @param context application context
	 * @return true when the playlist is being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether a playlist is currently expanding or saving
	 * 
	 * @param context application context
	 * @return true when the playlist is being expanded or saved
	 */
	static boolean isBusy(ContextWrapper context) {
		// LOADING does not count as busy here, unlike in isLoading.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Prefix of every action and broadcast name below, and also the name of the SharedPreferences
	 * file holding the status; the extra keys use a shorter prefix.
	 */
	static final String action = "com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager";
	static final String CANCEL = action + ".action.CANCEL";

	static final String LOAD = action + ".action.LOAD";
	static final String EXPAND = action + ".action.EXPAND";
	static final String SAVE = action + ".action.SAVE";
	static final String EXTRA_FILENAME = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String FIELD_STATUS = "STATUS";

	static final String ACTION_PLAYLIST_EXPANDED = action + ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_LOADED = action + ".broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_SAVED = action + ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED = action + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_ERROR = action + ".broadcast.ERROR";
	static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS";
	
	/**
	 * An explicit LOAD intent whose max age of 0 turns off the staleness check, so any stored
	 * playlist loads.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audioplayer_1580583083_c0b1f04571_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);

		localBroadcast.sendBroadcast(broadcast);
	}

	/**
	 * Sends the current status name, so callers set the status first; filename and id are added
	 * only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcast.sendBroadcast(broadcast);
	}
	
	/**
	 * Same text as action plus a trailing dot, the common prefix of CANCEL, LOAD, EXPAND, SAVE and
	 * the broadcast actions.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.";
	}
}
