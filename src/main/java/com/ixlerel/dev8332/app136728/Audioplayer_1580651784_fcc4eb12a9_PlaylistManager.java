/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * outcome as a local broadcast and recording a status in shared preferences. A load reads a file
 * through Playlist.PlaylistLoader, checks its age, and publishes the result as the static current
 * playlist. An expand rebuilds that current playlist from four string-array resources with
 * Playlist.PlaylistExpander and can then save it; a save writes the current playlist. Cancel
 * requests act at once in onStartCommand by flagging the instance and the active loader or
 * expander, while other components read the persisted status through the static query helpers.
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

public class Audioplayer_1580651784_fcc4eb12a9_PlaylistManager extends IntentService {
	/**
	 * Preference file and key that hold the last status name, so getStatus can read it from any
	 * context without a running service instance.
	 */
	private static final String PREFS_NAME 			= "com.ixlerel.dev8332.app136728.Audioplayer_1580651784_fcc4eb12a9.PlaylistManager";
	private static final String PREFS_STATUS 		= "STATUS";
	private static final String ACTION_PREFIX		= "com.ixlerel.dev8332.app136728.Audioplayer_1580651784_fcc4eb12a9.PlaylistManager.";
	private static final String EXTRA_PREFIX		= "com.ixlerel.dev8332.app136728.PlaylistManager.";
	private static final String ACTION_LOAD 		= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND 		= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE 		= ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL 		= ACTION_PREFIX + "action.CANCEL";

	private static final String BCAST_ERROR 				 = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BCAST_PLAYLIST_LOADED 		 = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED 		 = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED 	 = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME 			= EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID 		= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID 		= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS 			= EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared across service instances and callers in the process; it is set after
	 * a successful load or expand and read as the input to expand and save.
	 */
	private    static Playlist 				currentPlaylist;
	
	private 	    android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader 	 loader;
	private volatile PlaylistStatus		 status = PlaylistStatus.UNKNOWN;
	private volatile boolean				 cancelled;
	
	static void setCurrentPlaylist(Playlist playList) {
		currentPlaylist = playList;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1580651784_fcc4eb12a9_PlaylistManager() {
		super("Audioplayer_1580651784_fcc4eb12a9_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        		
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
	}
	

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for its writer, so while saving, the loader is not
		// marked cancelled; the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)	// A save in progress is left to finish.
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread even while onHandleIntent is busy, so a
			// cancel takes effect at once instead of waiting in the queue. The flag stays set for
			// the life of this instance, so any later load or expand it handles reports as
			// cancelled.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();				
				stopSelf();
			}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day (24 × 60 × 60 × 1000) when the extra is
				// absent; createLoadIntent passes 0, which turns off the age check in
				// loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;				
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);				
				// Cancellation is checked before the result, so a playlist that finished loading
				// while a cancel arrived is discarded and reported as CANCELLED_LOADING.
				if (cancelled || 
					((loader != null) && loader.isCancelled()) ||	// cancelled
					((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
				        // Intent to broadcast the receivers configured to receive the message.
				        Intent broadCastIntent = new Intent();
				        broadCastIntent.setAction(BCAST_PLAYLIST_LOADED);
				        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        setCurrentPlaylist(playlist);
				        broadCastIntent.putExtra(EXTRA_FILENAME, filename);		        
				        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		        
				        broadcastManager.sendBroadcast(broadCastIntent);
					}
				}
				else {
					// A null playlist that was not cancelled means loadPlaylist has already set
					// STALE, NOT_FOUND or ERROR_LOADING, and that status is sent to receivers
					// here.
					Intent broadCastIntent = new Intent();
			        broadCastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
			        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadCastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadCastIntent.putExtra(EXTRA_FILENAME, filename);		        
			        broadcastManager.sendBroadcast(broadCastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;				
				String filename = null;
				String uniqueId = null;
				Playlist playlist = null;
				// Expanding needs the current playlist for its id, title, folder and metadata;
				// without one the request ends with ERROR_EXPANDING.
				Playlist current = getCurrentPlaylist();
				if (current != null)
					uniqueId = current.id;
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after the expand requires both the flag and a non-empty filename; a null
				// filename passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && ("".equals(filename) == false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) {
					Resources res = this.getResources();
					if (res != null) {
						// The expander is stored in the field before expand runs, so a cancel from
						// onStartCommand or onDestroy can reach it during expansion.
						expander = new Playlist.PlaylistExpander(uniqueId, current.title);
						expander.folder = current.folder;
						if (expander != null) {
							// Each of the four resource ids must name a string array, because the
							// extras default to 0 when absent.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);						        
							expander.description = current.description;
							expander.author = current.author;
							expander.imageUrl = current.imageUrl;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}				
				// The cancel check comes first, so an expansion cancelled midway is reported as
				// cancelled even if build returned a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, uniqueId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the broadcast goes
					// out and before it replaces the current playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
				        // Intent to broadcast the receivers configured to receive the message.
				        Intent broadCastIntent = new Intent();
				        broadCastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
				        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        setCurrentPlaylist(playlist);
				        broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		        
				        broadcastManager.sendBroadcast(broadCastIntent);
					}					
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, uniqueId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The save reads whatever playlist is current at the time this request is handled.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);			
			}
			else if (ACTION_CANCEL.equals(action)) {	// Cancel requests are handled in onStartCommand().
				
			}
		}
	}

	
	/**
	 * Returns null when loading is cancelled, fails, finds a stale file, finds no file or hits an
	 * IOException; every case except cancellation also sets a matching status. Example: with
	 * maxAgeMillis 86400000 and a file timestamp 90000000 ms before nowMillis, fileAge exceeds the
	 * limit, so the status becomes STALE. A timestamp in the future gives a negative age, which is
	 * also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// The field is assigned before load so that a cancel arriving during the read can mark
		// this loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try {
				// The time is taken before the load, so a slow read does not add to the file's
				// measured age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long fileAge = nowMillis - loader.timestamp;
				if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {					
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {										
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}		
		setStatus(PlaylistStatus.SAVING);
		
		// This replaces the field's loader with a writer; because status is SAVING, onDestroy
		// leaves it alone.
		loader = new Playlist.PlaylistLoader(playlist); // the loader also writes playlists
		if (loader != null)
			try {				
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {										
				e.printStackTrace();
			}		
		// This is reached only when the write throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Keeps the status in memory for the EXTRA_STATUS of broadcasts and also persists it for the
	 * static queries.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREFS_STATUS, newStatus);
	}
	
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so another component calling getStatus after this
                // returns sees the new value.
                editor.commit();
            }
	    }
	}

	static PlaylistStatus getStatus(ContextWrapper iContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = iContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREFS_STATUS)) {
				String name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
				// Stored names always come from name() in storeStatus, so valueOf maps them back
				// to a constant.
				result = PlaylistStatus.valueOf(name); }
		return result;		
	}
	

	/**
	 * These helpers read the persisted status, not the in-memory field, so they work without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper iContext) {
		PlaylistStatus status = getStatus(iContext);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));		
	}


	static boolean isExpanding(ContextWrapper iContext) {
		PlaylistStatus status = getStatus(iContext);
		return (status == PlaylistStatus.EXPANDING);		
	}

	
	static boolean isSavingOrExpanding(ContextWrapper iContext) {
		PlaylistStatus status = getStatus(iContext);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));		
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context pContext, String pFilename) {
		Intent intent = new Intent(Audioplayer_1580651784_fcc4eb12a9_PlaylistManager.ACTION_LOAD, null,
		pContext, Audioplayer_1580651784_fcc4eb12a9_PlaylistManager.class);
		intent.putExtra(Audioplayer_1580651784_fcc4eb12a9_PlaylistManager.EXTRA_FILENAME, pFilename);
		// A maximum age of 0 turns off the staleness check, so an existing file loads whatever its
		// age.
		intent.putExtra(Audioplayer_1580651784_fcc4eb12a9_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
		
	}
	
	private void broadcastSaved(String filename) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BCAST_PLAYLIST_SAVED);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadCastIntent);
	}

	
	/**
	 * The current status goes with every error, so receivers can tell a cancellation from a
	 * failure; the filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadCastIntent = new Intent();
        broadCastIntent.setAction(BCAST_ERROR);
        broadCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadCastIntent.putExtra(EXTRA_STATUS, status.name());		        
        if (filename != null)
        	broadCastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadCastIntent);
	}

};
