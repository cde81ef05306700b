/*
 * Runs a background service that keeps an in-memory map of cached audio items, keyed by source
 * URI, and coordinates helper services that download, load, save and update that map. Command
 * intents arrive through onStartCommand, and bound callers use the public methods directly. Both
 * paths start FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, then react
 * to their local broadcasts in the inner receivers, which update cacheMap and re-broadcast this
 * service's own events. Shared state ties the steps together: currentFilename names the cache file
 * in use, savingFilename and loadingFilename stop duplicate saves and loads, pendingDownloads and
 * activeDownloads decide when the foreground notification ends, and the static cacheMaps registry
 * lets a map be reached by filename. onCreate must run first, since it sets broadcastManager and
 * wires the receivers.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheStatusSource by passing getIndex and getStatus to the current map, and is handed
 * to bound clients wrapped in a ServiceBinder.
 */
public class AudioCacheService extends Service implements CacheStatusSource {

	/**
	 * Command actions read by onStartCommand; START and SET_ITEM only cause the service to be
	 * started, with no further work.
	 */
	static final String ACTION_START = "com.ixlerel.dev8332.app136728.AudioCache.action.START";
	static final String ACTION_SET_ITEM = "com.ixlerel.dev8332.app136728.AudioCache.action.SET_ITEM";
	static final String ACTION_SAVE_CACHE = "com.ixlerel.dev8332.app136728.AudioCache.action.SAVE_CACHE";
	static final String ACTION_LOAD_CACHE = "com.ixlerel.dev8332.app136728.AudioCache.action.LOAD_CACHE";
	static final String ACTION_DOWNLOAD = "com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD";
	static final String ACTION_DELETE = "com.ixlerel.dev8332.app136728.AudioCache.action.DELETE";

	/**
	 * Events sent through broadcastManager, so only receivers registered in this process with
	 * LocalBroadcastManager get them.
	 */
	static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADED";
	static final String BROADCAST_ALREADY_IN_CACHE = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.ALREADY_IN_CACHE";
	static final String BROADCAST_LOADED = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.LOADED";
	static final String BROADCAST_STATUS_CHANGE = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.STATUS_CHANGE";
	static final String BROADCAST_CANCELLED = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.CANCELLED";
	static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADING";
	static final String BROADCAST_DELETED = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.DELETED";
	static final String BROADCAST_ERROR = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.ERROR";
	static final String BROADCAST_SAVED = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.SAVED";

	/**
	 * Extra keys used both in the events above and in the intents passed to and from the helper
	 * services.
	 */
	static final String EXTRA_FROM_URI = "com.ixlerel.dev8332.app136728.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.ixlerel.dev8332.app136728.extra.TO_PATH";
	static final String EXTRA_STATUS = "com.ixlerel.dev8332.app136728.extra.STATUS";
	static final String EXTRA_FILENAME = "com.ixlerel.dev8332.app136728.extra.FILENAME";
	static final String EXTRA_FILE = "com.ixlerel.dev8332.app136728.extra.FILE";
	static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE";
	static final String EXTRA_ONLY_IF_CHANGED = "com.ixlerel.dev8332.app136728.extra.ONLY_IF_CHANGED";
	static final String EXTRA_OVERWRITE = "com.ixlerel.dev8332.app136728.extra.OVERWRITE";
	static final String EXTRA_AUTOPLAY = "com.ixlerel.dev8332.app136728.extra.AUTOPLAY";
	static final String EXTRA_AUTOPLAY_INTENT = "com.ixlerel.dev8332.app136728.extra.AUTOPLAY_INTENT";
	static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixlerel.dev8332.app136728.extra.AUDIO_CACHE_FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.ixlerel.dev8332.app136728.extra.MERGE_AND_DELETE";

	/**
	 * Cache file whose map is in use; it starts empty, acts as the fallback name for save and load
	 * commands, and tags each download so results can be matched back to it.
	 */
	private String currentFilename = "";
	/**
	 * The next two fields hold the file a save or load is running for, so a second request for the
	 * same file is dropped; result broadcasts for any other name are ignored.
	 */
	private String savingFilename;
	private String loadingFilename;
	/**
	 * When non-empty, a save that finishes, is cancelled or fails starts loading this file;
	 * startLoad clears it once that load begins.
	 */
	private String pendingFilename = "";
	/**
	 * Number of open foreground claims; each enqueueDownload call that passes the pending check
	 * adds one, and releaseForeground removes one and leaves the foreground at zero.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static registry of filename to map, shared by every instance and created lazily by
	 * registerMap, so a registered map outlives the service instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Source URIs whose download was started or reported as running; it is reset to null whenever
	 * it empties, which release() relies on.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Turns the map's delete results into DELETED or ERROR events.
	 */
	private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
		@Override
		public void onFileDeleted(String key, String filePath,
							 boolean isDeleted) {
			if (isDeleted) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Built at construction so a map exists before onCreate; onCreate attaches statusCallback to
	 * it.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);
	/**
	 * needsSave compares these two times. For example, a change at 1000 and a save confirmed at
	 * 1500 need no save, but a later change at 1600 does.
	 */
	private long lastSaveTime;
	private long lastChangeTime;
	private CacheStatusSource.StatusListener statusListener;
	/**
	 * Every status change in the map passes through here: it stamps lastChangeTime, sends
	 * STATUS_CHANGE, then forwards to statusListener if one is set.
	 */
	private CacheStatusSource.StatusListener statusCallback = new CacheStatusSource.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus cacheStatus) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(key, cacheStatus);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, cacheStatus);
			}
		}
	};
	private NotificationManager notificationManager;

	public AudioCacheService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, because every receiver registration and broadcast helper below uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Runs before any command reaches enqueueDownload or deleteCache, both of which query
		// CacheSettings.canDownload.
		CacheSettings.init(this);

		// Create the notification channel on Android 8.0+
		notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
		// importance, hidden on the lock screen, and no badge, lights or vibration keep the
		// progress notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map or the shared EMPTY instance (compared by identity) so
		// statusCallback is never attached to that shared object.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);
		}
		cacheMap.statusListener = statusCallback;
		// Each receiver is registered only once; the actions in every filter must match the
		// strings its receiver compares. onDestroy unregisters them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev8332.app136728.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev8332.app136728.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A fresh instance starts with no save or load in progress, so the name guards are
				// reset along with registration.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev8332.app136728.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev8332.app136728.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the action; intents with an unknown action are accepted and ignored.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// nothing to do
		} else if (action.equals(ACTION_SET_ITEM)) {
			// nothing to do
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// An empty or absent filename falls back to currentFilename; if both are empty,
			// startSave returns without doing anything.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			// The flag defaults to false, so an explicit save command saves even when nothing
			// changed.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if (!onlyIfChanged || needsSave())
				saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			// The same filename fallback applies to loads; startLoad then ignores an empty name.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			startLoad(filename);
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay =  intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The autoplay PendingIntent is passed through to FileDownloader and sent later by the
			// DOWNLOADED or updater handler.
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			enqueueDownload(fromURI, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromURI);
		}

		// We don't need the service to re-create automatically
		return Service.START_NOT_STICKY;
	}

	/**
	 * Every call adds one claim and reuses one notification id, so repeated calls refresh a single
	 * notification. Each call must be balanced by exactly one releaseForeground.
	 */
	private void startForegroundCompat(Notification notification) {

		activeDownloads += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves the current file only when a status change happened after the last confirmed save.
	 */
	private void saveIfChanged() {
		if (needsSave()) {
			long timestamp = System.currentTimeMillis();
			startSave(currentFilename, cacheMap);
		}
	}

	private void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * Does nothing without a name or map, and ignores a repeat of the save already running. A save
	 * for a different name replaces savingFilename, so the earlier save's result is later ignored
	 * by the saver receiver.
	 */
	private void startSave(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0 || cacheMap == null)
			return;

		if (filename.equals(savingFilename))
			return; // already saving

		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is published under the filename before the saver starts, so getMap can reach it
		// by that name while the save runs.
		registerMap(filename, cacheMap);
		intent.putExtra(EXTRA_FILENAME, filename);
		savingFilename = filename;
		// Started as a foreground service, which on Android 8.0+ requires that service to call
		// startForeground itself soon after.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Starts AudioCacheLoader unless this file is already loading. Clearing a matching
	 * pendingFilename prevents the saver receiver from starting the same load a second time.
	 */
	void startLoad(String filename) {
		if (filename == null || filename.length() <= 0)
			return;

		if (filename.equals(loadingFilename))
			return; // already loading

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		loadingFilename = filename;
		startService(intent);
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/**
	 * A null map removes the entry, and an empty name is ignored. Because the registry is static,
	 * entries remain after the service is destroyed.
	 */
	public static void registerMap(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0)
			return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps == null)
			return;
		if (cacheMap != null) {
			cacheMaps.put(filename, cacheMap);
		} else {
			cacheMaps.remove(filename);
		}
	}

	public static AudioCacheMap getMap(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;
		return cacheMaps.get(filename);
	}

	/**
	 * Loads another cache file so its entries can be merged into the current map, and deletes that
	 * file afterwards. It is skipped when the file was earlier recorded as not found in the
	 * "AudioCacheService" preferences, or when it is already the current file. The result arrives
	 * in the loader receiver's merge branch.
	 */
	public void startMergeLoad(String filename) {
		if (filename.length() <= 0)
			return;
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + String.valueOf(filename), false);
			}
		}
		if (notFound)
			return;
		if (filename.equals(currentFilename))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
		startService(intent);
	}

	/**
	 * With no registered map the outgoing one (when merging) or a fresh empty one is made current
	 * at once, so callers never see a null map while the load runs, and the load merges it. A
	 * registered map is adopted and wired to this instance's callbacks.
	 */
	private void useCache(String filename, boolean doMerge) {
		AudioCacheMap current = getMap(filename);
		if (current == null) {
			// A fresh map is built when not merging or when there is no map to keep; otherwise the
			// outgoing map is kept and registered under the new name.
			if (!doMerge || cacheMap == null)
				cacheMap = new AudioCacheMap(defaultCacheSize(), mapCallback);
			cacheMap.statusListener = statusCallback;
			registerMap(filename, cacheMap);
			startLoad(filename);
		} else {
			current.mapCallback = mapCallback;
			current.statusListener = statusCallback;
			// merge is called on the registered map, so the outgoing map's entries flow into the
			// map that becomes current.
			if (doMerge && cacheMap != null && current != cacheMap) {
				current.merge(cacheMap);
			}
			cacheMap = current;
		}
		currentFilename = filename;
	}

	/**
	 * Example: current "a", switching to "b" registers and saves "a", then makes "b" current,
	 * loading it when nothing is registered under "b". With no map at all, the save is skipped and
	 * only the switch to "b" happens.
	 */
	public void switchCache(String filename) {
		if (filename.length() <= 0)
			return;

		if (cacheMap != null) {
			if (filename.equals(currentFilename)) {
				// we are already using desired cache
				return;
			}

			// Without a current name there is no file to save to, so the map in use is carried
			// over into the requested cache by merging.
			if (currentFilename == null || currentFilename.length() <= 0) {
				// no current name yet, so there is nothing to save before switching
				useCache(filename, true);

				return;
			}

			registerMap(currentFilename, cacheMap);
			saveCache(currentFilename);
		}

		// re-link to the requested key
		useCache(filename, false);
	}

	private boolean needsSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * ArraySet ignores duplicates, so the same URI is never counted twice.
	 */
	private void addPending(String fromURI) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromURI);
	}

	boolean isPending(String fromURI) {
		return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
	}

	/**
	 * Convenience form: no overwrite and no autoplay PendingIntent.
	 */
	public boolean enqueueDownload(String fromURI, boolean autoplay) {
		return enqueueDownload(fromURI, false, autoplay, null);
	}

	/**
	 * One builder is created and reused; whatever a caller sets on it, such as content text or
	 * progress, remains in later builds unless set again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the item is already downloading, already cached with its file present, or
	 * a download was started. Returns false when there is no map, the URI is empty, or
	 * CacheSettings forbids downloads.
	 */
	public boolean enqueueDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// This early return leaves the foreground count untouched, because the running download
		// already holds a claim.
		if (isPending(fromURI)) {
			// already downloading
			// so no error state
			return true;
		}

		Notification notification =	getNotificationBuilder()
				.setContentText("")
				.build();
		// The foreground claim is taken before any checks, so every path below that does not start
		// a download must release it.
		startForegroundCompat(notification);

		if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
			// A cached entry counts only if its file still exists on disk; a missing file falls
			// through to a new download.
			if (!overwrite && cacheMap.isDownloaded(fromURI)) {
				String filePath = cacheMap.getFilePath(fromURI);
				File file = new File(filePath);
				if (file.exists()) {
					cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fromURI, filePath);
					releaseForeground();
					// already in cache
					// so no error state
					return true;
				}
			}
			if (CacheSettings.canDownload()) {
				// QUEUED is set before the helper starts; FileDownloaderReceiver later changes it
				// to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				cacheMap.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				// The destination is stored in the map before the download starts, so the path
				// sent to FileDownloader and later getFilePath calls agree.
				String tempDestination = cacheMap.createFilePath(fromURI);
				cacheMap.setFilePath(fromURI, tempDestination);
				Intent startDownloadIntent = new Intent(this, FileDownloader.class);
				startDownloadIntent.putExtra(EXTRA_FROM_URI, fromURI);
				startDownloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromURI));
				startDownloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.ACCEPT_HEADER", "audio/*");
				startDownloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				// This tag lets FileDownloaderReceiver tell whether a result belongs to the cache
				// still in use or must go to AudioCacheUpdater.
				startDownloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startDownloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					startDownloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}
				// FileDownloader is always told not to overwrite, whatever the overwrite argument
				// was; the argument only controls the already-cached check above.
				startDownloadIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> invalidMimeTypes = new ArrayList<>();
				invalidMimeTypes.add("text/html");
				startDownloadIntent.putStringArrayListExtra(
						"com.ixlerel.dev8332.app136728.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
				startService(startDownloadIntent);
				// The claim taken above is now held until a downloader or updater result for this
				// URI releases it.
				addPending(fromURI);
				// started downloading
				// so no error state
				return true;
			}
		}

		releaseForeground();
		return false;
	}

	/**
	 * Acts only while the item is QUEUED or DOWNLOADING. No state changes here; the CANCELLED
	 * broadcast from FileDownloader updates status and releases the foreground claim.
	 */
	public void cancelDownload(String fromURI) {
		if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
			CacheItem.CacheStatus status = cacheMap.getStatus(fromURI);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev8332.app136728.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromURI);
				intent.putExtra("com.ixlerel.dev8332.app136728.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true once the key is downloaded and downloads are allowed, even though the file is
	 * deleted later on a background task; the outcome is reported by DELETED or ERROR. An empty
	 * stored path returns true and changes nothing.
	 */
	public boolean deleteCache(final String key) {
		if (cacheMap != null && key != null && key.length() > 0) {
			if (CacheSettings.canDownload()) {
				if (cacheMap.isDownloaded(key)) {
					final String filePath = cacheMap.getFilePath(key);
					// The map is captured so the callback updates the map that owned the file,
					// even if cacheMap is switched before deletion ends.
					final AudioCacheMap map = cacheMap;
					if (filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if (file.exists()) {
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleteComplete(boolean isSuccess) {
									if (isSuccess) {
										map.setDownloaded(key, false);
										map.setStatus(key, CacheItem.CacheStatus.READY);
										broadcastDeleted(key, filePath);
									} else {
										broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							task.execute(new String[] { filePath });
						} else {
							// When the file is already gone, the entry is reset at once and no
							// event is sent.
							cacheMap.setDownloaded(key, false);
							cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Like the accessors below, this delegates to the current map and falls back to "", an empty
	 * item, false, -1 or NONE when cacheMap is null, as it is after onDestroy.
	 */
	public String getCacheDirectory() {
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	public CacheItem getItem(String filename) {
		return cacheMap != null ? cacheMap.getItem(filename) : CacheItem.empty();
	}

	public boolean isCached(String filename) {
		return cacheMap != null && cacheMap.contains(filename);
	}

	public boolean hasEntry(String filename) {
		return cacheMap != null && cacheMap.isDownloaded(filename);
	}

	public void setCompleted(String key, boolean isCompleted) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, isCompleted);
		}
	}

	@Override
	public int getIndex(String ID) {
		if (cacheMap != null) {
			return cacheMap.getIndex(ID);
		}
		return -1; // Failed state
	}

	public void setIndex(String key, int id) {
		if (cacheMap != null) {
			cacheMap.setIndex(key, id);
		}
	}

	@Override
	public CacheItem.CacheStatus getStatus(String ID) {
		if (cacheMap != null) {
			return cacheMap.getStatus(ID);
		}
		return CacheItem.CacheStatus.NONE;
	}

	public void setStatus(String key, CacheItem.CacheStatus cacheStatus) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, cacheStatus);
		}
	}

	public void setStatus(String urlOrFile, int id, CacheItem.CacheStatus cacheStatus) {
		if (cacheMap != null) {
			cacheMap.setStatus(urlOrFile, id, cacheStatus);
		}
	}

	public String getFilePath(String urlOrFile) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(urlOrFile);
		}
		return "";
	}

	public String getTempPath(String urlOrFile) {
		if (cacheMap != null) {
			return cacheMap.getTempPath(urlOrFile);
		}
		return "";
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first so no late helper result can change state while the service
		// shuts down.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run before cacheMap is cleared, since the save needs the current map and filename.
		saveIfChanged();
		if (cacheMap != null) {
			// The map can stay in the static registry, so its listeners are detached to keep it
			// from calling back into this destroyed instance.
			cacheMap.statusListener = null;
			cacheMap.mapCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind on later binds instead of onBind.
		return true;
	}

	// Drops one foreground user; when none is left, saves changes and leaves the foreground
	private void releaseForeground() {
		// Clamped at zero so extra releases cannot push the count below it. Example: two downloads
		// give 2; the first result leaves 1 and keeps the notification, and the second reaches 0,
		// saves changes and removes the notification.
		activeDownloads -= 1;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Handles FileDownloader results. A result is applied to cacheMap when its download was tagged
	 * with the current file or when the map already holds its URI. Each handled finished,
	 * cancelled or failed download releases the foreground claim once.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			boolean done = false;

			String fromURI;
			String toPath;
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A download started for another cache file is not sameCache, and its DOWNLOADED
			// result is forwarded to AudioCacheUpdater.
			boolean sameCache = filename != null && filename.equals(
					currentFilename);

			if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (sameCache || cacheMap.contains(fromURI)) {
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
						// Re-adding is harmless because the set ignores duplicates, and it marks
						// downloads as tracked even if this instance did not enqueue them.
						addPending(fromURI);
						broadcastDownloading(fromURI, toPath);
					}
				}
			}

			if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (sameCache || cacheMap.contains(fromURI)) {
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(fromURI, true);
						cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									// A cancelled PendingIntent is ignored so the remaining
									// bookkeeping still runs.
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// ignored
								}
							}
						}
						// Computed before the URI is removed; only a download this service
						// counted, or one for the current file, releases the foreground claim.
						boolean wasPending = sameCache || isPending(fromURI);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromURI);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromURI, toPath);
						if (wasPending) {
							releaseForeground();
						}
					}

					// When the map holds the URI but the tag names another file, both the local
					// update above and this forwarding happen.
					if (!sameCache) {
						// the download belongs to another cache file, so let the updater record it there
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (
							filename == null || filename.isEmpty() ||
							fromURI == null || fromURI.isEmpty() ||
							toPath == null || toPath.isEmpty()
						) {
							// Returning here skips the final release, which is not needed because
							// this action never sets done.
							return;
						}

						Intent i = new Intent("com.ixlerel.dev8332.app136728.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							i.putExtras(intent.getExtras());
						i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
						i.putExtra("com.ixlerel.dev8332.app136728.extra.KEY", fromURI);
						i.putExtra("com.ixlerel.dev8332.app136728.extra.PATH", toPath);

						ContextCompat.startForegroundService(AudioCacheService.this, i);
					}
				}
			}

			if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (sameCache || cacheMap.contains(fromURI)) {
						// The byte counts are narrowed to int for setProgress. The notification id
						// is the foreground one, so progress updates that notification in place.
						long progressBytes = intent.getLongExtra("com.ixlerel.dev8332.app136728.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev8332.app136728.extra.TOTAL_BYTES", 0);
						String toTitle;
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (toPath != null) {
							// Example: "/cache/audio/track.mp3" shows as "track.mp3".
							toTitle = fileNameOf(toPath);
						} else {
							toTitle = "";
						}
						Notification notification =	getNotificationBuilder()
								.setContentText(toTitle)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (sameCache || cacheMap.contains(fromURI)) {
						cacheMap.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
						if (sameCache || isPending(fromURI)) {
							// Only a tracked download, or one for the current file, ends a
							// foreground claim; the status change applies either way.
							done = true;
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromURI);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}
					}
				}
			}

			if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.ERROR".equals(action)) {
				fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (sameCache || cacheMap.contains(fromURI)) {
						cacheMap.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A non-empty message is sent with the URI; otherwise a generic error with
						// an empty file name is sent.
						if (
							errorMessage != null &&
							errorMessage.length() > 0
						) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_ERROR);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							localIntent.putExtra(EXTRA_FILE, fromURI);
							broadcastManager.sendBroadcast(localIntent);
						} else {
							broadcastError();
						}

						if (sameCache || isPending(fromURI)) {
							done = true;
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromURI);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
						}
					}
				}
			}

			if (done) {
				releaseForeground();
			}
		}
	}

	/**
	 * Each helper below sends one local event tagged with CATEGORY_DEFAULT and carries the named
	 * item in its extras.
	 */
	void broadcastDownloaded(String fromURI, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromURI);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastAlreadyInCache(String fromURI, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromURI);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastCancelled(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_CANCELLED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastDeleted(String fromURI, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DELETED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromURI);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The generic error carries an empty EXTRA_FILE and no message.
	 */
	void broadcastError() {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastError(String file, String errorMessage) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		localIntent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastDownloading(String fromURI, String toPath) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADING);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, fromURI);
		localIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(localIntent);
	}

	void broadcastStatusChange(String fromURI, CacheItem.CacheStatus status) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_STATUS_CHANGE);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers must compare against CacheStatus
		// names.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILE, fromURI);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Handles AudioCacheLoader results. Merge loads and normal loads are told apart by the
	 * EXTRA_MERGE_AND_DELETE flag, and only normal loads change loadingFilename or send CANCELLED
	 * or ERROR events.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if (isMergeAndDelete) {
						// merge the loaded cache into the current one, then delete its file
						boolean success = false;
						// A merge applies only when a map is registered under the loaded name and
						// that name is not current. The map in use is merged into it, it becomes
						// current under currentFilename, and then the loaded file is deleted.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap current = getMap(filename);
							if (current != null) {
								if (current != null) {
									current.mapCallback = mapCallback;
									current.statusListener = statusCallback;
									if (current != cacheMap && cacheMap != null) {
										current.merge(cacheMap);
									}
									cacheMap = current;
									// Registering under the current name keeps the registry
									// pointing at the adopted map; with an empty current name this
									// is ignored.
									registerMap(currentFilename, cacheMap);
								}
								File file = getFileStreamPath(filename);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									// The deletion result is not used; marking the name as not
									// found below keeps startMergeLoad from trying this file
									// again.
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onDeleteComplete(boolean isSuccess) { }
									});
									task.execute(new String[] { filePath });
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								success = true;
							}
						}
						if (success) {
							// The merged content counts as a change, so the next needsSave check
							// writes it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load that finishes after the service has switched to another file is
						// not adopted, but it no longer counts as loading.
						if (filename.equals(currentFilename)) {
							// The registered map for this name is adopted, and the map in use is
							// merged into it when they differ.
							useCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							// Stamping a change time makes the newly adopted map count as unsaved.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Cancellation is reported only for the load being tracked.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing file for a merge load is recorded so it is not tried again; a missing
				// file for a normal load is reported as a generic error.
				if (isMergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean isMergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads are silent; only the tracked normal load reports one.
				if (!isMergeAndDelete && filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only the save currently tracked in savingFilename is acted
	 * on. Each of its outcomes clears the guard and starts any waiting pendingFilename load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(android.content.Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev8332.app136728.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// The save time is taken when confirmation arrives, and needsSave compares it
					// with later change stamps.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFilename = "";
					// Now switch to next
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					// Now switch to next
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					// Now switch to next
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoad(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results for downloads that FileDownloaderReceiver forwarded to another cache file. A
	 * SAVED result sends DOWNLOADED and fires autoplay, and any outcome for a tracked key releases
	 * its foreground claim.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean done = false;

			String key;
			String path;

			if ("com.ixlerel.dev8332.app136728.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.KEY");
				if (key != null && key.length() > 0) {
					path = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.PATH");
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// ignored
							}
						}
					}
					// DOWNLOADED is sent in both branches; only tracked keys also end a foreground
					// claim.
					if (isPending(key)) {
						done = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						done = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				key = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						done = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					}
				}
			}

			if (done) {
				releaseForeground();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The "notfound_" prefix must match the key read in startMergeLoad; apply writes it
	 * asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + String.valueOf(filename), true);
					editor.apply();
				}
			}
		}
	}

	private static String fileNameOf(String filePath) {
		if (filePath == null) {
			return "";
		}
		// Tries '/' first, then '\\'; a path with neither separator is returned whole.
		int slash = filePath.lastIndexOf('/');
		if (slash < 0)
			slash = filePath.lastIndexOf('\\');
		if (slash >= 0) {
			return filePath.substring(slash + 1);
		}
		return filePath;
	}

	/**
	 * Fixed value passed to every AudioCacheMap built in this class.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * A bound instance saves directly. Otherwise the command starts the service with
	 * ONLY_IF_CHANGED. A freshly created instance has equal zero times and an empty current name,
	 * so it does not save.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (service != null) {
			service.saveIfChanged();
		} else {
			Intent intent = new Intent(ACTION_SAVE_CACHE, null,
					context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * Called by a screen that leaves: saves what changed, and stops the service when no download
	 * runs or waits, since the screen had started it.
	 */
	static void release(Context context, AudioCacheService service) {
		requestSave(context, service);
		// Checking for null works because every removal resets an emptied set to null.
		if (service != null && service.activeDownloads <= 0 && service.pendingDownloads == null) {
			service.stopSelf();
		}
	}

	/**
	 * Set in onCreate; the receivers and all broadcast helpers use it, so none of them may run
	 * before onCreate.
	 */
	LocalBroadcastManager broadcastManager;
}
