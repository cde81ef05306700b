/*
 * Runs playlist work as queued intents on the IntentService worker thread: LOAD reads a playlist
 * file, EXPAND grows the current playlist from string-array resources, and SAVE writes a playlist
 * back to a file. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can query it through the static helpers without binding to the
 * service. Results go out as local broadcasts, and a successful LOAD or EXPAND replaces the static
 * currentPlaylist and notifies AudioService. CANCEL is handled in onStartCommand on the caller's
 * thread, so it can reach the loader or expander that the worker is still running.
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

public class Audioplayer_1580581426_d1eadf635c_PlaylistManager extends IntentService {
	
	/**
	 * Each action and broadcast action string in this class begins with this prefix; the extra
	 * keys use a different one.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager."; 
	}

    /**
     * Set by CANCEL on the main thread and read on the worker thread, hence volatile; nothing here
     * sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy can mark an in-flight load cancelled;
     * savePlaylist also replaces it with a loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Created per EXPAND and kept so a CANCEL or onDestroy can stop expansion while it runs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Mirrors the value setStatus persists; onDestroy reads it to spare a save, and the ERROR and
	 * NOT_LOADED broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared across service instances and read by other classes through the
     * package-level getter and setter.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1580581426_d1eadf635c_PlaylistManager() {
        super("Audioplayer_1580581426_d1eadf635c_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast sent from onHandleIntent goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Initiate cancellation if not already in saving status.
    	if (status != PlaylistStatus.SAVING) {
        	// While saving, playlistLoader holds the loader built by savePlaylist, so the SAVING
        	// check keeps a save from being marked cancelled.
        	if (playlistLoader != null) {
    			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
        	}
    	}
    	// Initiate cancellation of expanding.
    	if (playlistExpander != null) {
    		if (playlistExpander.isPending() || playlistExpander.isRunning()) {
    			playlistExpander.cancel();
    		}
    	}
        super.onDestroy();
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents behind the one being handled, so CANCEL is acted on here,
		// before queuing, to reach the running work; the intent is null when the system restarts
		// the service.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
				
	        	// Stopping the service runs onDestroy, which repeats the cancellation checks on
	        	// the loader and expander.
	        	stopSelf();
			}
		}
		// The CANCEL intent is still queued; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.LOAD".equals(action)) {
        		// Set before anything else so getStatus reports LOADING for the whole load.
        		setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86400000 ms, one day; createLoadIntent
                // passes 0, which turns the staleness check off.
                final long maxAgeMillisecs = intent.getLongExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // If file name is empty then we will not try to load, and then broadcast ERROR.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    // loadPlaylist returns a playlist only on the FRESH path and otherwise leaves
                    // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over success, so a playlist that finished loading after a
                    // CANCEL is discarded and currentPlaylist keeps its old value.
                    if (cancelled ||
                    	(playlistLoader != null && playlistLoader.isCancelled()) ||
                    	(playlistExpander != null && playlistExpander.isCancelled())) {
                    		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    		broadcastError(filename, null);
                    } else if (playlist != null) {
                    	if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before
                            // receivers hear of it, so they can read it by id.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                    	}
                    } else {
                		// The STATUS extra tells receivers why nothing loaded, for example STALE
                		// when the file is older than the maximum age.
                		final Intent broadcast = new Intent();
                		broadcast.setAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcast.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS", status.name());
                		broadcast.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", filename);
                		localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Works on whatever currentPlaylist holds, set by an earlier LOAD or by
        		// setCurrentPlaylist.
        		Playlist playlist = currentPlaylist;
        		String playlistId = null;
    			Playlist expandedPlaylist = null;
        	    if (playlist != null) {
        	    	playlistId = playlist.id;
                	// All four ids must name string-array resources; the default of 0 names none.
                	final int filesArrayResId = intent.getIntExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesArrayResId = intent.getIntExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsArrayResId = intent.getIntExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesArrayResId = intent.getIntExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving whatever the flag says; a null filename
                    // with the flag set gives true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
            		// Checked before any resources are read, so a CANCEL that arrived earlier
            		// skips the whole expansion.
            		if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
            		} else if (playlist != null) {
            			final Resources resources = getResources();
            			if (resources != null) {
                			// The expanded playlist keeps the id, title and folder of the current
                			// one; the field assignment lets CANCEL reach this expander.
                			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                			playlistExpander.folder = playlist.folder;
                			// Expand the playlist.
                			if (playlistExpander != null) {
                				
    							final String[] filesArray = resources.getStringArray(filesArrayResId);
    	
    	                	    final String[] titlesArray = resources.getStringArray(titlesArrayResId);
    	                	    final String[] descriptionsArray = resources.getStringArray(descriptionsArrayResId);
    	                	    final String[] trackTypesArray = resources.getStringArray(trackTypesArrayResId);

                				// Configure playlist expander.
                				// Expand and build the playlist.
                				expandedPlaylist = playlistExpander
                					.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                					.build();
                			}
            			}
            		}
                	// Checked after expand returns, so a cancelled expansion never replaces
                	// currentPlaylist.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
            		} else if (expandedPlaylist != null) {
        			    setStatus(PlaylistStatus.EXPANDED);
        				// AudioService gets the expanded playlist; currentPlaylist switches to it
        				// just below.
        				AudioService.onPlaylistExpanded(expandedPlaylist);
        				
	                	if (expandedPlaylist != null) {
		                	final Intent broadcast = new Intent();
		                    broadcast.setAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                    // Only update master playlist if we get here.
		                    currentPlaylist = expandedPlaylist;
		                    broadcast.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                    localBroadcastManager.sendBroadcast(broadcast);
	                	}	                	
	                	// Save playlist after expanding, if specified to do so.
	                	if (saveAfterExpanding) {
	                		// Runs after the EXPANDED broadcast, so the persisted status ends as
	                		// SAVED or ERROR_SAVING rather than EXPANDED.
	                		savePlaylist(expandedPlaylist, filename);
	                	}
            		} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlist.id);
            		}
            	} else {
            		// Reached when there is no current playlist; playlistId is still null, so the
            		// ERROR broadcast carries only STATUS.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME");
            	// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        // Stored in the field before load starts so a CANCEL can mark it during the load.
        playlistLoader = new Playlist.PlaylistLoader();
        
        if (playlistLoader != null) {
	        try {
	        	// Current time for the staleness check.
	            long timeNow = System.currentTimeMillis();
	            
	        	playlistLoader.load(this, filename);
	        	// Only use the playlist if loading was not cancelled and did not fail.
	        	if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
	        		// A cancel is reported by the caller; a failure is an error.
	        		if (playlistLoader.hasFailed())
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        	} else {
	        	    // Check for stale playlists.
	        	    long age = timeNow - playlistLoader.timestamp;
	        	    // With maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, age exceeds
	        	    // the limit and the result is STALE; a timestamp in the future gives a
	        	    // negative age and is also stale, and a limit of 0 or less skips the check.
	        	    if (maxAgeMillisecs > 0L && (age < 0 || age > maxAgeMillisecs)) {
	                    setStatus(PlaylistStatus.STALE);
	        	    } else {
	        	        playlist = playlistLoader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told before onHandleIntent checks for cancellation and
	                    // sends PLAYLIST_LOADED.
	                    AudioService.onPlaylistLoaded(playlist);
	        	    }
	        	}
	        } catch (FileNotFoundException ex) {
	        	// Caught before IOException because FileNotFoundException is its subclass; a
	        	// missing file gets its own status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ex) {
	        	ex.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	// SAVING is recorded before playlistLoader is replaced, so an onDestroy in between
        	// sees SAVING and leaves the save alone.
        	setStatus(PlaylistStatus.SAVING);
        	playlistLoader = new Playlist.PlaylistLoader(playlist);
        	if (playlistLoader == null) {
        		return;
        	}
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps a successful save off the error path below.
                return;
            } catch (IOException ex) {
            	ex.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates both the field and the stored copy; commit writes synchronously, so getStatus sees
     * the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus("STATUS", status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = 
                getSharedPreferences("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name so getStatus can turn it back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * This method accesses the status without creating an instance of
     * PlaylistManager, i.e. it can be accessed as a static method
     * just using the context.
     * @param context the context whose shared preferences hold the status
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus defaulted = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = 
                context.getSharedPreferences("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager", MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS") ?
                PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", defaulted.name())) : defaulted;
    }

    /**
     * Reads the persisted status, so it works from any component holding a context.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND has started but not yet recorded an outcome.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a SAVE or EXPAND has started but not yet recorded an outcome.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Passes a maximum age of 0, so a playlist loaded through this intent is never rejected as
     * stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.LOAD", null, context, Audioplayer_1580581426_d1eadf635c_PlaylistManager.class);
    	intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", filename);
    	intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	return intent;
    }
    
    /**
     * Sent only after the loader reports a successful write.
     */
    private void broadcastSaved(String filename) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_SAVED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(sendIntent);
    }

	/**
	 * The STATUS extra carries the current status, letting receivers tell a cancel from an error;
	 * LOAD and SAVE failures pass the filename, EXPAND failures the playlist id, and null values
	 * are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent sendIntent = new Intent();
        sendIntent.setAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	sendIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	sendIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(sendIntent);
	}
}
