/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, rewind,
 * stream, download, cancel a download or delete a downloaded file. onStart binds an audio playback
 * service and an audio cache service and registers three local broadcast receivers; onStop unbinds
 * and unregisters them, so the service fields are usable only between those calls and every use
 * checks them for null. What is shown is keyed by trackIndex into playlist: loadTrack fills the
 * views, and the service connections and receivers push playback state, seek position, cache
 * status and download progress into the same views and menu items. Commands reach a service either
 * as a direct call when it is bound or as an explicit intent through startService when it is not.
 */
package com.ixlerel.dev8332.app136728;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import com.ixlerel.dev8332.app136728.AudioService.PlaybackState;
import com.ixlerel.dev8332.app136728.CacheItem.CacheStatus;

public class Podcast_1579882721_5c7f5ecfa0_Episode extends AndromoActivity {
	/**
	 * Position of the class named in the onCreate search within the class-name array, or -1 while
	 * unknown or not found; loadTrack passes it to AppConfig.getAppName.
	 */
	int activityIndex = -1;

	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable is its only
	 * user here.
	 */
	private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

	/**
	 * Private and static, and no shown code assigns it, so it stays true; it gates the download,
	 * cancel and delete options in the options menu and the download options in the context menu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Tells the blink runnable which visibility to apply on its next tick; it flips after each
	 * tick, so starting from false the first tick hides the current time.
	 */
	private boolean blinkVisible;

	/**
	 * Set from the playlist manager in onStart and onNewIntent, or taken from the audio service
	 * when the service is already playing a playlist for this screen.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist; -1 means none loaded. loadTrack changes it only when
	 * the playlist holds an item at the requested index, so it never points past a known item.
	 */
	private int trackIndex = -1;
	/**
	 * When true the share action stays in the options menu and is forced onto the toolbar; when
	 * false it is removed.
	 */
	private boolean showShareItem = true;

	/**
	 * Mode used by the play button and the context menu "play" item; the default is replaced from
	 * preferences on every onStart, so a change made in the preferences screen applies on return.
	 */
	private PlayerType playMode = PlayerType.STREAM;

	/**
	 * Created with the activity on the main thread, so the delayed status refresh after a delete
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver field is non-null only while that receiver is registered; onStart registers
	 * only when the field is null and onStop nulls it after unregistering, so a receiver is never
	 * registered twice.
	 */
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * Filled in onServiceConnected from the binder and cleared in onStop and
	 * onServiceDisconnected; all readers check for null because a bind may still be pending.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Set just before bindService so a repeated onStart does not bind again before the connection
	 * arrives, and so onStop still unbinds a bind that never connected.
	 */
	private boolean audioServiceStarting;
	private boolean cacheServiceStarting;

	/**
	 * Set only once the connection callback has run; together with the starting flags they decide
	 * whether onStop must call unbindService.
	 */
	private boolean audioServiceBound;
	private boolean cacheServiceBound;

	/**
	 * Starting accent used for tinting until applyAccentColor replaces it with the toolbar theme's
	 * text color or a swatch accent.
	 */
	private int accentColor = ~(1 << 29);
	/**
	 * Last background color from the toolbar swatch, applied to the controls bar and the episode
	 * header.
	 */
	private int toolbarColor;

	/**
	 * One instance of each listener is kept so updatePlayPauseButtons can swap the click handler
	 * on the buttons layout without allocating.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Assigned in onCreate and used in onStart and onStop; all three receivers listen only to
	 * broadcasts sent through this process-local manager.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared helper, passing a fixed tag string as the second argument.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Returns the same class-name array that onCreate searches to find activityIndex.
		String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
		return activityClasses;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1579882721_5c7f5ecfa0_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		// This layout contains the music_controls ViewStub that onCreate replaces with the episode
		// controls.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first, and this class's setContentView override supplies the
		// layout, so the findViewById calls below can find the views.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1579882721_5c7f5ecfa0_activity_title);

		// The stub exists only in a fresh view hierarchy; after inflate it is replaced by the
		// episode controls. Passing NO_ID to setInflatedId lets the inflated root keep whatever id
		// its own layout gives it.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// The buttons are registered for the context menu, so a long press on play, pause or the
		// buttons row opens the menu built in onCreateContextMenu; the short-click listeners start
		// or pause playback.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			registerForContextMenu(buttonsLayout);
		}

		// The labeled break stops at the first match across all arrays. Each array entry is
		// prefixed with the package name before comparing, so the arrays hold names relative to
		// the package; an entry equal to the simple name at index 3 gives activityIndex 3.
		if (activityIndex == -1) {
			// find the position of this activity in the class name arrays
			int[] classArrayIds = {R.array.activity_000_classes};
			int foundIndex = -1;
			search:
			for (int arrayId : classArrayIds) {
				String[] classNames = getResources().getStringArray(arrayId);
				String packagePrefix = getPackageName() + ".";
				for (int index = 0; index < classNames.length; index++) {
					if ("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0".equals(packagePrefix + classNames[index])) {
						foundIndex = index;
						break search;
					}
				}
			}
			activityIndex = foundIndex;
		}
		// Restores the track index that onSaveInstanceState stored under "Track".
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		// Falls back to the TRACK_INDEX extra of the launching intent when no track index was
		// restored; onStart repeats this lookup, so the track is also loaded there once the
		// playlist is known.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1579882721_5c7f5ecfa0_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}
		// onDelayedAdLoad makes the same call again, so the ad slot can be filled later as well.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// While this screen is in front the hardware volume keys adjust the music stream rather
		// than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyAccentColor to use the toolbar theme's text color instead of a swatch
		// accent.
		applyAccentColor(-1);
	}

	/**
	 * An argument of -1 means no swatch accent, so the color is read from the toolbar theme
	 * instead; if the theme attribute resolves to 0 the previous accentColor is kept. Because
	 * colors are plain ints, any caller passing -1 gets the theme color. The chosen color tints
	 * the play and pause icons with SRC_IN, which keeps each icon's shape and replaces its color,
	 * and colors five text views.
	 */
	private void applyAccentColor(int swatchAccent) {
		if (swatchAccent == -1) {
			int toolbarThemeId = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = DisplayUtils.getTextColor(DisplayUtils.getThemedContext(this, toolbarThemeId));
			}
		} else {
			accentColor = swatchAccent;
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.status_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.track_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.date_text);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchAccent) {
		// -1 means the swatch has no color, in which case the backgrounds are left unchanged but
		// the accent is still applied below.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyAccentColor(swatchAccent);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Takes the shared current playlist only if none is set, then reloads the remembered track
		// or, failing that, the one named by the intent; a missing or -1 TRACK_INDEX leaves the
		// screen empty.
		if (playlist == null) {
			playlist = Podcast_1579882721_5c7f5ecfa0_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						loadTrack(index);
					}
				}
			}
		}
		playMode = PodcastPreferences.getPlayerType(this);

		// Bind the AudioService
		if (!audioServiceBound && !audioServiceStarting) {
			// The extra below carries the same player-type value 2 that startPlayback and the
			// connection callback write to the service; the receiver treats state broadcasts with
			// any other player type as not belonging to this screen.
			audioServiceStarting = true;
			Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 2);
			// Bind to Service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheServiceStarting) {
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises the priority of the bound service process.
			cacheServiceStarting = true;
			Intent intent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			// Bind/Start service
			this.bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// When the cache service is already bound no connection callback will come, so the
			// cache switch and merge load that onServiceConnected does are repeated here, leaving
			// both paths with the same caches loaded.
			if (cacheServiceBound && cacheService != null) {
				cacheService.switchCache("audio_cache.dat");
				cacheService.startMergeLoad("Podcast_1579882721_5c7f5ecfa0_cache.dat");
			}
		}
		// Registered for every action the audio service broadcasts; the receiver ignores
		// NOW_PLAYING_TEXT_CHANGED.
		if (audioServiceReceiver == null) {
			// Create and register broadcast receiver for AudioService
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Create and register broadcast receiver for FileDownloader
		if (fileDownloaderReceiver == null) {
			// The receiver handles PROGRESS, CANCELLED and ERROR; a DOWNLOADED broadcast is
			// delivered to it but matches none of its branches.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// Create and register broadcast receiver for AudioCacheService
		if (cacheServiceReceiver == null) {
			// Covers every action AudioCacheServiceReceiver branches on, so cache status, download
			// completion, deletion and load events all refresh this screen.
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				broadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		// When the audio service is not yet connected this call returns without change; the
		// connection callback calls it again once the service is available.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes the new extras visible to a later onStart. A null playlist from the
		// manager keeps the current one, and a missing TRACK_INDEX leaves the shown track
		// unchanged.
		if (intent != null) {
			// set new intent so it can be read with getIntent()
			setIntent(intent);
			Playlist playlist = Podcast_1579882721_5c7f5ecfa0_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				loadTrack(index);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbinds when either flag is set because bindService was already called in that case,
		// even if the connection never arrived; clearing the flags lets the next onStart bind
		// again. Nulling audioService and seekBar also ends the once-a-second progress loop, which
		// stops when either is null.
		AudioCacheService.release(this, cacheService);

		// Unbind from the service
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarting) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarting = false;
			cacheService = null;
		}
		// Receivers are unregistered and nulled so onStart can register fresh ones; no broadcast
		// updates the views while the screen is stopped.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		// Cleared so the next use looks the views up again through findViewById.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Fills the content ad slot again once the base class signals a delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle retainedBundle) {
		super.onSaveInstanceState(retainedBundle);
		// Read back in onCreate to reload the same episode after the activity is recreated.
		retainedBundle.putInt("Track", trackIndex);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Create Options Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The four menu item references are kept so updateGotoMenuItem and updateDownloadMenuItems
		// can toggle them between menu rebuilds; they stay null until the menu is created, which
		// is why every user checks them.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// The share item is shown on the toolbar as an action with its icon when sharing is
		// enabled; otherwise it is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" shows only when this playlist is the one loaded in the audio
		// service, it has a current track, and that track is not the one on screen. For example,
		// with the service on index 4, showing index 2 makes it visible and showing index 4 hides
		// it.
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		// downloadable means a downloadable item that is not already cached. Download also needs
		// canDownload; cancel needs a queued or downloading status, whereas
		// updateDownloadMenuItems checks only for DOWNLOADING; delete needs a cache entry. Without
		// the cache service or a playlist all three are hidden.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && (item.isDownloadable()) && !cacheService.hasEntry(uri));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasEntry(getCurrentFileUri()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle menu item click events
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.share: {
				// Without a playlist the shared text is the screen title. With a playlist it is
				// rebuilt as title, then artist, album and formatted date in parentheses joined by
				// ", ", then the item URI. For example, artist "A" and a parseable date give "T
				// (A, <date>) <uri>". A date that does not parse is dropped, but the parentheses
				// stay, so an item whose only extra is such a date gives "T () <uri>". If the
				// track index has no item the text is empty.
				String shareText = getTitle().toString();
				if (playlist != null) {
					shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String releaseDate = audioItem.releaseDate;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasReleaseDate = (releaseDate != null && releaseDate.length() > 0);
						if (hasArtist || hasAlbum || hasReleaseDate) {
							shareText = shareText + " (";
							if (hasArtist) {
								shareText = shareText + artist;
								if (hasAlbum) {
									shareText = shareText + ", " + album;
								}
								if (hasReleaseDate) {
									Date date = DateParser.parse(releaseDate);
									if (date != null) {
										shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								shareText = shareText + album;
								if (hasReleaseDate) {
									Date date = DateParser.parse(releaseDate);
									if (date != null) {
										shareText = shareText + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasReleaseDate) {
								Date date = DateParser.parse(releaseDate);
								if (date != null) {
									shareText = shareText + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							shareText = shareText + ")";
						}
						shareText = shareText + " " + audioItem.uri;
					}
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// The composed text is inserted into the listening_to string resource and sent as
				// plain text to any app that accepts ACTION_SEND.
				sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(sharingIntent);
				return true;
			}
			case R.id.rewind:
				// The service position and the stored cache position of the playlist's current
				// item, which is the one playing and not necessarily the one shown, go to 0. The
				// bar and the time text reset only when the shown track is the one loaded in the
				// service.
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setIndex(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					// Jumps the screen to the playlist's current track; -1 means the playlist has
					// none, so a toast is shown instead.
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						loadTrack(currentTrackIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.download:
				// A bound service is called directly; otherwise an explicit DOWNLOAD intent with
				// AUTOPLAY false starts the cache service to do the same work.
				if (cacheService != null) {
					cacheService.enqueueDownload(getCurrentFileUri(), false);
				} else {
					// start the AudioCacheService explicitly if not bound
					Intent intent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				// Cancelling works only while the cache service is bound; there is no intent
				// fallback, so the tap does nothing otherwise.
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					// Same bound-or-intent pattern as download, using the DELETE action.
					cacheService.deleteCache(getCurrentFileUri());
				} else {
					// start the AudioCacheService explicitly if not bound
					Intent intent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case R.id.stop:
				// Stopping is sent only when the service is playing this playlist, so this screen
				// never stops another playlist's playback.
				if (isPlaylistActive()) {
					startService(new Intent("com.ixlerel.dev8332.app136728.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
			case R.id.preferences: {
				// The preferences screen may change the player type, which onStart reads again
				// when this screen returns.
				Intent myIntent = new Intent(this, PodcastPreferences.class);
				startActivity(myIntent);
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Create Context Menu (long click)
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Built fresh on each long press from the current cache and playback state; without a
		// bound cache service or a playlist only the header is set. The numeric ids added here are
		// the ones onContextItemSelected switches on.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Remote here means a downloadable item with no cache entry; cached or
			// non-downloadable items take the play, pause and stop branch instead.
			boolean isRemoteFile = (item != null && item.isDownloadable() && !cacheService.hasEntry(getCurrentFileUri()));
			if (isRemoteFile) {
				if (downloadEnabled && canDownload(getCurrentFileUri())) {
					addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentFileUri())) {
					addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused in the cache.
				CacheStatus status = null;
				boolean canStream = false;
				String uri = getCurrentFileUri();
				if (cacheService != null) {
					status = cacheService.getStatus(uri);
					if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
							&& status != CacheStatus.DOWNLOADED
							&& status != CacheStatus.PLAYING
							&& status != CacheStatus.PAUSED) {
						canStream = true;
					}
				}
				if (canStream) {
					addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// isPlayingCurrentTrack is true only with a bound audio service, so the
				// audioService calls after it cannot run on null.
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// Reached with no audio service, where isPlayingCurrentTrack is false, so "play"
				// is always added and the audioService call is skipped by short-circuiting.
				if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}

			// Rewind is offered only once the bar shows a position past 0; delete only when the
			// cache holds the file.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (cacheService.hasEntry(getCurrentFileUri())) {
				addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Does nothing if an item with that id is already present, so a branch cannot add the same
	 * entry twice; every entry goes into group 0 with order 0.
	 */
	private static void addContextMenuItem(final ContextMenu menu, int contextItemId,
										   int resId) {
		if (menu.findItem(contextItemId) != null) {
			return;
		}
		menu.add(0, contextItemId, 0, resId);
	}

	// Handle context menu item click events
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 11:
				// download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent intent = Podcast_1579882721_5c7f5ecfa0.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							// When unbound, the same autoplay request and pending intent travel as
							// extras of an explicit DOWNLOAD intent to the cache service.
							cacheService.enqueueDownload(getCurrentFileUri(), false, true, intent);
						} else {
							// start the AudioCacheService explicitly if not bound
							Intent startIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", getCurrentFileUri());
							startIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", true);
							startIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY_INTENT", intent);
							startService(startIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// download
				if (cacheService != null) {
					cacheService.enqueueDownload(getCurrentFileUri(), false);
				} else {
					// start the AudioCacheService explicitly if not bound
					Intent intent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 19:
				// delete downloaded file
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentFileUri());
				} else {
					// start the AudioCacheService explicitly if not bound
					Intent intent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;
			case 13:
				// cancel download
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFileUri());
				}
				return true;
			case 14:
				// stream
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 18:
				// rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setIndex(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 15:
				// play
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// pause
				if (isPlayingCurrentTrack()) {
					// Pauses only when the shown track is the one loaded in the service, so
					// pausing from an episode that is not playing has no effect.
					pausePlayback();
				}
				return true;
			case 17:
				// stop
				if (isPlaylistActive()) {
					startService(new Intent("com.ixlerel.dev8332.app136728.audio.action.STOP", null, getApplicationContext(), AudioService.class));
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	private boolean isPlaylistActive() {
		// True when the bound audio service holds a playlist that isSameAs reports as this
		// screen's playlist.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean isCurrentTrack() {
		// Compares only the playlist's own current index with the shown one; it does not consult
		// the audio service.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isPlayingCurrentTrack() {
		// True when the service's loaded track is the shown one, whether it is playing, paused or
		// stopped.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex);
	}

	private SeekBar getSeekBar() {
		// Looks the bar up lazily because onStop clears the field.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	// Can the track be queued for download?
	private boolean canDownload(String uri) {
		// Returns false while the cache service is unbound. Any status other than QUEUED,
		// DOWNLOADING, DOWNLOADED or PLAYING allows a new download, so a paused, streaming or
		// never-cached file can be queued.
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		return (status != CacheStatus.QUEUED
				&& status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED
				&& status != CacheStatus.PLAYING
		);
	}

	// Is track being downloaded?
	private boolean isDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		return (status == CacheStatus.DOWNLOADING);
	}

	// Is track queued or being downloaded?
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheStatus status = cacheService.getStatus(uri);
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}

	// pause playback
	private void pausePlayback() {
		// The cache entry is marked PAUSED before the PAUSE intent is sent; startService delivers
		// the intent to the running audio service rather than creating a new playback.
		if (audioService != null && playlist != null) {
			boolean sameList = playlist.isSameAs(audioService.getPlaylist());
			if (sameList && audioService.trackIndex == trackIndex) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
				}
				// Pause Music Playback
				startService(new Intent("com.ixlerel.dev8332.app136728.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
			}
		}
	}

	// begin playback
	private void startPlayback(PlayerType type) {
		// Requires a valid track index. A bound audio service first receives this playlist, the
		// player type and caching. A local item, a cached downloadable item, or an uncached one in
		// STREAM mode each send a PLAY intent with the bar's position; an uncached one in any
		// other mode is queued for download with autoplay. Live streams and non-downloadable
		// remote items match no branch and start nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setCacheEnabled(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (!item.isRemote()) {
					Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 2);
					// Get seek position
					int seekPos = getSeekPosition();
					intent.putExtra("com.ixlerel.dev8332.app136728.extra.SEEK_TO", seekPos);
					if (cacheService != null) {
						cacheService.setIndex(item.uri, seekPos);
					}
					showCacheStatus(CacheStatus.PLAYING);
					startPlaybackService(intent);
				} else if (!item.type.isLiveStream() && item.isDownloadable()) {
					// Downloadable
					if (cacheService != null) {
						// if already in cache -> Start playback
						if (cacheService.hasEntry(item.uri)) {
							Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 2);
							// Get seek position
							int seekPos = getSeekPosition();
							intent.putExtra("com.ixlerel.dev8332.app136728.extra.SEEK_TO", seekPos);
							cacheService.setIndex(item.uri, seekPos);
							// Shows STREAMING when the service is already streaming this same URI,
							// otherwise PLAYING for the cached copy.
							if (audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								showCacheStatus(CacheStatus.STREAMING);
							} else {
								showCacheStatus(CacheStatus.PLAYING);
							}
							startPlaybackService(intent);
						} else {
							if (type == PlayerType.STREAM) {
								// start streaming
								Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 2);
								// Get seek position
								int seekPos = getSeekPosition();
								intent.putExtra("com.ixlerel.dev8332.app136728.extra.SEEK_TO", seekPos);
								cacheService.setIndex(item.uri, seekPos);
								if (audioService != null && isCurrentTrackUri(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
									showCacheStatus(CacheStatus.PLAYING);
								} else {
									showCacheStatus(CacheStatus.STREAMING);
								}
								startPlaybackService(intent);
							} else {
								// download then start playback
								if (canDownload(item.uri)) {
									String fileUri = item.uri;
									if (fileUri != null && fileUri.length() > 0) {
										// check external storage availability
										if (CacheSettings.isExternalStorageAvailable()) {
											cacheService.setIndex(item.uri, getSeekPosition());
											// The seek position is saved before queuing so
											// playback can resume there once the download
											// completes.
											if (!cacheService.enqueueDownload(fileUri, true)) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// A remote downloadable item can be neither played nor downloaded from
						// here without the cache service.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private int getSeekPosition() {
		// Returns 0 when the bar cannot be found, so playback then starts from the beginning.
		int seekPos = 0;
		if (getSeekBar() != null) {
			seekPos = seekBar.getProgress();
		}
		return seekPos;
	}

	private String getCurrentFileUri() {
		// Returns an empty string when no playlist or item is loaded; isCurrentTrackUri and the
		// receivers reject an empty URI, so no broadcast matches then.
		String fileUri = "";
		if (playlist != null) {
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null) {
				fileUri = currentItem.uri;
			}
		}
		return fileUri;
	}

	private boolean isCurrentTrackUri(String fileUri) {
		// Matches only a non-empty URI equal to the shown track's URI.
		return (fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri()));
	}

	private void showCacheStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other status shows its own label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private CacheStatus getCacheStatus(String fileUri) {
		// Reports NONE while the cache service is unbound.
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(fileUri);
		}
		return status;
	}

	private void setStatusMessage(String message) {
		// Writes free text into the same status line that showCacheStatus uses, so the later of
		// the two calls wins.
		if (statusText == null) {
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		// The download bar is looked up lazily and hidden with GONE so it takes no space.
		if (downloadProgress == null) {
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * View fields are filled lazily by the helpers that use them; statusText and seekBar are
	 * cleared in onStop and looked up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView timeCurrentText;
	private TextView timeTotalText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private View buttonsLayout;

	// Load track details
	private void loadTrack(int index) {
		// Only an existing item changes the screen; trackIndex is set first so the helpers called
		// below, such as getCurrentFileUri, refer to the new track.
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;
				String tTitle = item.title;
				String tDescription = item.description;
				String tReleaseDate = "";
				// A parseable release date is shown relative to now with abbreviated units; an
				// unparseable one is shown as its raw text; an empty or missing one hides the date
				// view.
				if (item.releaseDate != null && item.releaseDate.length() > 0) {
					Date d = DateParser.parse(item.releaseDate);
					Date today = new Date();
					if (d != null) {
						tReleaseDate = DateUtils.getRelativeTimeSpanString(d.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						tReleaseDate = item.releaseDate;
					}
				}
				TextView textView = findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(tTitle);
				}

				textView = findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Shows a 1-based position: index 0 in a playlist of 10 gives x_of_y filled
					// with 1 and 10.
					String tTrackString = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
					if (textView != null) {
						textView.setText(tTrackString);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				textView = findViewById(R.id.date_text);
				if (tReleaseDate != null && tReleaseDate.length() > 0) {
					if (textView != null) {
						textView.setText(tReleaseDate);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				textView = findViewById(R.id.description_text);
				if (textView != null) {
					// A missing description shows the no_description text instead of leaving the
					// previous episode's text.
					if (tDescription != null) {
						textView.setText(tDescription);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				// Artist (Artist heading, line and artist name)
				TextView tvArtistHeading = findViewById(R.id.artist_heading);
				View vArtistLine = findViewById(R.id.artist_line);
				TextView textViewArtist = findViewById(R.id.artist_text);
				String tArtist = "";
				if (tArtist.length() > 0) {
					// set the artist stuff to visible
					if (tvArtistHeading != null) {
						tvArtistHeading.setVisibility(View.VISIBLE);
					}
					if (vArtistLine != null) {
						vArtistLine.setVisibility(View.VISIBLE);
					}
					if (textViewArtist != null) {
						textViewArtist.setText(tArtist);
						textViewArtist.setVisibility(View.VISIBLE);
					}
				} else {
					// set the artist stuff to gone
					if (tvArtistHeading != null) {
						tvArtistHeading.setVisibility(View.GONE);
					}
					if (vArtistLine != null) {
						vArtistLine.setVisibility(View.GONE);
					}
					if (textViewArtist != null) {
						textViewArtist.setVisibility(View.GONE);
					}
				}

				// Shows the cache status, hides the download bar unless this file is downloading,
				// and restores the position saved in the cache, if any.
				updateCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				restoreCachedProgress(item.uri);

				// Length
				if (item.duration > 0) {
					setTotalTimeText(TimeFormat.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000); // sec. to milli.
					}
				}
				// update goto current track menu item
				updateGotoMenuItem();
				updateDownloadMenuItems();
				syncPlaybackState();
				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(AppConfig.getAppName(this, activityIndex)).append(")");
			}
		}
	}

	private void updateGotoMenuItem() {
		// Only touches the menu when the visibility actually changes, so repeated calls do not
		// force a menu rebuild each time.
		if (gotoCurrentTrackItem != null) {
			boolean wasVisible = gotoCurrentTrackItem.isVisible();
			boolean visible = audioService != null && trackIndex != -1 &&
					isPlaylistActive() && !isCurrentTrack();
			if (wasVisible != visible) {
				gotoCurrentTrackItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadMenuItems() {
		// Each item is compared with its current visibility and the menu is invalidated once at
		// the end only if something changed. Without a bound cache service or a playlist every
		// shown item is hidden.
		boolean updateMenu = false;
		if (cacheService != null && playlist != null) {
			String uri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && (item.isDownloadable()) && !cacheService.hasEntry(uri));
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible = downloadable && canDownload(uri);
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				// Unlike onPrepareOptionsMenu, this update shows cancel only for a DOWNLOADING
				// status; the next menu preparation also shows it for QUEUED.
				boolean visible = downloadable && isDownloading(uri);
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = item != null && item.isDownloadable() && cacheService.hasEntry(getCurrentFileUri());
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					updateMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}
		if (updateMenu) {
			supportInvalidateOptionsMenu();
		}
	}

	private void syncPlaybackState() {
		// Applies the service's current state the same way the STATE_CHANGED handler does, for
		// when the screen changes track without a broadcast. Playing starts the progress loop and
		// shows the cache status, Paused blinks the time, Stopped resets the bar, and Preparing
		// shows "buffering" only for a downloadable file not yet cached.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState state = audioService.getState();
			if (state == PlaybackState.Playing) {
				updateSeekBar();
				stopBlinking();
				CacheStatus cacheStatus = CacheStatus.PLAYING;
				cacheStatus = getCacheStatusOr(getCurrentFileUri(), cacheStatus);
				showCacheStatus(cacheStatus);
			} else if (state == PlaybackState.Paused) {
				startBlinking();
				showCacheStatus(CacheStatus.PAUSED);
			} else if (state == PlaybackState.Stopped) {
				resetProgress();
				stopBlinking();
				CacheStatus cacheStatus = CacheStatus.STOPPED;
				cacheStatus = getCacheStatusOr(getCurrentFileUri(), cacheStatus);
				showCacheStatus(cacheStatus);
			} else if (state == PlaybackState.Preparing) {
				stopBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						if (cacheService == null || !cacheService.hasEntry(item.uri)) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
	}

	private CacheStatus getCacheStatusOr(String fileUri, CacheStatus defaultValue) {
		// Returns the cache service's status unless it is NONE or the service is unbound, in which
		// case the default is returned. For example, a DOWNLOADED file that is playing shows
		// DOWNLOADED rather than PLAYING.
		CacheStatus status = CacheStatus.NONE;
		if (cacheService != null) {
			status = cacheService.getStatus(fileUri);
		}
		if (status != CacheStatus.NONE) {
			defaultValue = status;
		}
		return defaultValue;
	}

	private void updateCacheStatus(String fileUri) {
		if (cacheService != null) {
			showCacheStatus(cacheService.getStatus(fileUri));
		}
	}

	private void restoreCachedProgress(String fileUri) {
		// Only a positive saved position moves the bar; 0 leaves it where it is.
		if (cacheService != null) {
			int savedPos = cacheService.getIndex(fileUri);
			if (savedPos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(savedPos);
					setCurrentTimeText(TimeFormat.format(savedPos));
				}
			}
		}
	}

	private void resetProgress() {
		// Resets the bar and the time text to the start; the text is reset even when the bar is
		// not found.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Update seekbar progress, set time and resume progress updates
	private void updateSeekBar() {
		// Always re-looks the bar up. When the service holds this track, the maximum and position
		// come from the service and the once-a-second loop starts if it is playing; otherwise the
		// position saved in the cache is shown, or 0. The drag listener is replaced on each call.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean fromCorrectList = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
			boolean isCorrectTrack = (fromCorrectList && audioService.trackIndex == trackIndex);
			if (audioService.hasTrack() && isCorrectTrack) {
				seekBar.setMax(audioService.getDuration());
				int playerPos = audioService.getCurrentPosition();
				if (playerPos > 0) {
					seekBar.setProgress(playerPos);
					setCurrentTimeText(TimeFormat.format(playerPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int length = audioService.getDuration();
				if (length > 0) {
					setTotalTimeText(TimeFormat.format(length));
				} else {
					setTotalTimeText("0:00");
				}

				// Initiate loop if we are playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (cacheService != null && item != null) {
					int savedPos = cacheService.getIndex(item.uri);
					if (savedPos > 0) {
						seekBar.setProgress(savedPos);
						setCurrentTimeText(TimeFormat.format(savedPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// seek when the user drags the bar
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Only user drags are handled. The service seeks only when it holds the shown
				// track, but the time text and the stored cache position always follow the drag,
				// so dragging an idle episode sets where the next play starts, since startPlayback
				// reads the bar.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean fromCorrectList = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
						boolean isCorrectTrack = (fromCorrectList && audioService.trackIndex == trackIndex);
						if (isCorrectTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
						if (cacheService != null) {
							cacheService.setIndex(getCurrentFileUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Shows the pause button only when the service is playing the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && isCorrectTrack);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; the buttons row gets the matching listener, so
		// tapping anywhere on it toggles playback.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsLayout == null) {
			buttonsLayout = findViewById(R.id.buttons);
		}
		if (buttonsLayout != null) {
			buttonsLayout.setOnClickListener(playing ? pauseListener : playListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalText == null) {
			timeTotalText = findViewById(R.id.time_total);
		}
		if (timeTotalText != null) {
			timeTotalText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentText == null) {
			timeCurrentText = findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(text);
		}
	}

	private void startPlaybackService(Intent intent) {
		// The PLAY intent is delivered by startService; if not bound yet, the same intent is used
		// to bind so the connection callback refreshes the screen, otherwise the bar is refreshed
		// now.
		startService(intent);
		if (!audioServiceBound) {
			audioServiceStarting = true;
			// Bind to Service
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Reposts itself on the bar every 1000 ms while the service is playing; a pause gets one
		// last update and then no repost. It stops when onStop clears seekBar or audioService, and
		// only moves the bar when the service holds the shown track.
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				final boolean fromCorrectList = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
				boolean isCorrectTrack = (fromCorrectList && audioService.trackIndex == trackIndex);
				if (isCorrectTrack) {
					int position = audioService.getCurrentPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// toggles the visibility of the current time text
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// The time view is forced visible after stopping so it cannot stay hidden mid-blink;
		// nothing happens before setCurrentTimeText has looked the view up.
		if (blinker != null && timeCurrentText != null) {
			blinker.stop();
			timeCurrentText.setVisibility(View.VISIBLE);
		}
	}

	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays in the preferred mode, the same as the context menu "play" entry.
		 */
		@Override
		public void onClick(View v) {
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {
		/**
		 * Pauses only when the service holds the shown track, as pausePlayback checks.
		 */
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	// Handle service connection establish/lost
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			if (audioService == null) {
				return;
			}
			audioServiceBound = true;
			updateSeekBar();

			if (playlist != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// hand our playlist to the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					// check if we need to update our playlist from service
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
					} else {
						// update a background playlist in AudioService if not playing
						PlaybackState state = audioServicePlaylist.playerState;
						if (state != PlaybackState.Preparing
								&& state != PlaybackState.Playing
								&& state != PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// The goto and download items depend on the service, so the menu is rebuilt now
				// that it is known.
				supportInvalidateOptionsMenu();
				// Starts the blink when the service is paused on the same item as this playlist's
				// current track and that is the one on screen.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
						audioService.getState() == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
			} else {
				// With no playlist of its own, the screen adopts the service's non-empty playlist
				// when the player type is 2 and this class's full name equals or contains the
				// playlist id, then shows that playlist's current track.
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String screenClassName = Podcast_1579882721_5c7f5ecfa0_Episode.this.getClass().getName();
						if (screenClassName.equals(playlist.id) || screenClassName.contains(playlist.id)) {
							// restore service's playlist
							Podcast_1579882721_5c7f5ecfa0_Episode.this.playlist = playlist;
							loadTrack(Podcast_1579882721_5c7f5ecfa0_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	// Handle service connection establish/lost
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			if (cacheService != null) {
				cacheService.switchCache("audio_cache.dat");
				cacheService.startMergeLoad("Podcast_1579882721_5c7f5ecfa0_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						if (audioService != null) {
							boolean fromCorrectList = (playlist.isSameAs(audioService.getPlaylist()));
							boolean isCorrectTrack = (fromCorrectList && audioService.trackIndex == trackIndex);
							// The saved position is restored only when the service is not holding
							// the shown track; otherwise the live position from updateSeekBar
							// stays on the bar.
							if (!isCorrectTrack) {
								restoreCachedProgress(item.uri);
							}
						} else {
							restoreCachedProgress(item.uri);
						}
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * STATE_CHANGED from another player type, or for an item other than the shown current
		 * track, resets the screen to idle. The STATE extra must hold a PlaybackState constant
		 * name, since Enum.valueOf throws on any other value.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.ixlerel.dev8332.app136728.extra.CURRENT_ITEM");
				if (playerType != 2
						|| playlist == null || item == null || playlist.getCurrentIndex() != trackIndex
						|| !item.isSameAs(playlist.getCurrentItem())) {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
				if (state == AudioService.PlaybackState.Playing) {
					updateSeekBar();
					stopBlinking();
					CacheStatus cacheStatus = CacheStatus.PLAYING;
					cacheStatus = getCacheStatusOr(getCurrentFileUri(), cacheStatus);
					showCacheStatus(cacheStatus);
				} else if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
					showCacheStatus(CacheStatus.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					resetProgress();
					stopBlinking();
					CacheStatus cacheStatus = CacheStatus.STOPPED;
					cacheStatus = getCacheStatusOr(getCurrentFileUri(), cacheStatus);
					showCacheStatus(cacheStatus);
				} else if (state == AudioService.PlaybackState.Preparing) {
					stopBlinking();
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable()) {
							if (cacheService == null || !cacheService.hasEntry(item.uri)) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// Only a switch to Playing can change which track is current, so only then is the
				// goto item refreshed.
				if (state == AudioService.PlaybackState.Playing) {
					updateGotoMenuItem();
				}
			} else if ("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are accepted only for the shown file; the same position is
				// saved in the cache so it survives leaving the screen.
				String file = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FILE");
				if (isCurrentTrackUri(file)) {
					int pos = intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					if (cacheService != null) {
						cacheService.setIndex(file, pos);
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update here
			} else if ("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED".equals(action)) {
				int newIndex = intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", -1);
				// A change to the track already shown, or in another playlist, is ignored.
				if (newIndex != trackIndex && isPlaylistActive()) {
					loadTrack(newIndex);
				}
			} else if ("com.ixlerel.dev8332.app136728.broadcast.ERROR".equals(action)) {
				// The error is shown only while the audio service is bound.
				if (audioService != null) {
					showCacheStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * LOADED refreshes the download items when either of the two cache files this screen loads
		 * finishes loading. Every other action acts only when its URI extra matches the shown
		 * track.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.LOADED".equals(action)) {
				// file name
				String fileName = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FILENAME");
				if (fileName != null) {
					if (fileName.equals("audio_cache.dat")
							|| fileName.equals("Podcast_1579882721_5c7f5ecfa0_cache.dat")) {
						updateDownloadMenuItems();
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.ixlerel.dev8332.app136728.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					hideDownloadProgress();
					updateDownloadMenuItems();
					showCacheStatus(CacheStatus.DOWNLOADED);
					// The DOWNLOADED status is saved along with the audio service's current
					// position when it reports one other than -1; otherwise only the status is
					// saved.
					if (cacheService != null && playlist != null) {
						if (audioService != null) {
							int pos = audioService.getCurrentPosition();
							if (pos != -1) {
								cacheService.setStatus(fromUri, pos, CacheStatus.DOWNLOADED);
							} else {
								cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						} else {
							cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				// "Deleted" is shown at once, and 4.5 seconds later the status line is restored
				// from the service state or the cache status and the download items are refreshed.
				// If the screen has stopped by then the services are null and only the menu
				// refresh runs.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						// show cache status and audio service status after some time
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showCacheStatus(CacheStatus.PLAYING);
									} else if (audioService.isPaused()) {
										showCacheStatus(CacheStatus.PAUSED);
									} else if (cacheService != null) {
										showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
									}
								} else if (cacheService != null) {
									showCacheStatus(cacheService.getStatus(getCurrentFileUri()));
								}
								updateDownloadMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1579882721_5c7f5ecfa0_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String errorMessage = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
					// A non-empty error text from the service is shown inside the error_message
					// template; otherwise the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// STATUS_CHANGE carries the URI in the FILE extra rather than FROM_URI. The STATUS
				// extra must name a CacheStatus constant, since Enum.valueOf throws otherwise.
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FILE");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String statusString = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.STATUS");
					if (statusString != null) {
						CacheStatus status = CacheStatus.valueOf(statusString);
						showCacheStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// With a known total, the status text shows bytes done of total and the bar is set
			// from both values converted by TimeFormat.toProgressValue, hiding once progress
			// reaches the maximum. With a total of 0 only the byte count is shown and the bar is
			// not touched.
			if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					long progress = intent.getLongExtra("com.ixlerel.dev8332.app136728.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.ixlerel.dev8332.app136728.extra.TOTAL_BYTES", 0);
					if (total > 0) {
						setStatusMessage(TimeFormat.formatDownloadProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int p = TimeFormat.toProgressValue(progress);
						int max = TimeFormat.toProgressValue(total);
						if (downloadProgress == null) {
							downloadProgress = findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(p);
							downloadProgress.setVisibility(p < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormat.formatDownloadedBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				// A cancelled transfer of the shown file shows CANCELLED, hides the bar and
				// refreshes the download items.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					showCacheStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			} else if ("com.ixlerel.dev8332.app136728.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
				// Same handling as a cache error, and the progress bar is hidden as well.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					final String errorMessage = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						showCacheStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}
}
