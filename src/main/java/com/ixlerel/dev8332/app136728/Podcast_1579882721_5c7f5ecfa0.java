/*
 * Lists one podcast's episodes in a RecyclerView and lets the user play, stream, download, rewind,
 * delete, share or set them as ringtones, working through the playback service and the audio cache
 * service. onCreate either builds a fixed playlist from resource arrays or asks the playlist
 * manager service to load or expand one, and the answer comes back as a local broadcast. onStart
 * binds both services and registers four local broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so each start is paired with a stop. The playlist, the bound
 * services, autoPlayTrackIndex and initialLoad are shared between the service connections, the
 * receivers and refreshAdapter, and playback is started from whichever of these first has both a
 * playlist and a service. A background RefreshCacheTask matches cache entry states against files
 * on disk and the player's current track, then redraws the list.
 */
package com.ixlerel.dev8332.app136728;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the list's item-click and context-menu listener and as the click listener for player
 * buttons; row actions go through onItemClick, onCreateTrackContextMenu and onContextItemSelected,
 * and button presses through onClick.
 */
public class Podcast_1579882721_5c7f5ecfa0 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, AndromoActivity.SwatchReadyListener, AndromoActivity.ToolbarLoadListener {

    /**
     * Static, so it is shared by every instance; when false the track context menu offers no
     * download entries, though cancel, stream and the other entries are still built.
     */
    private static boolean downloadEnabled = true;
    /**
     * One helper is shared by all instances of this screen; isParentReachable asks it whether the
     * parent screen can be reached under the key "material".
     */
    private static AndromoActivity.ReachabilityHelper navHelper = new AndromoActivity.ReachabilityHelper();

    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so the navigation setup can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1579882721_5c7f5ecfa0_activity_title);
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
        return false;
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, contentAdLayout, track_title and time_current
        // views that this class looks up by id.
        setContentView(R.layout.audio_main);
    }

    /**
     * A value of -1 means not yet known; onCreate resolves it through AppConfig, and it is later
     * used to get the app name for fallback share text.
     */
    int screenIndex = -1;
    /**
     * Kept so setStatusText's last text survives recreation: it is saved in onSaveInstanceState
     * and written back to the title view in onCreate.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; most playback paths check
     * it for null and quietly do nothing without it.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives, while serviceBinding turns true as soon
     * as bindService is called; onStart binds only when both are false, and onStop unbinds when
     * either is true, so a pending bind is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Null until the cache connection arrives and again after onStop; while it is null, download
     * and delete requests are sent to the cache service as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same pairing as for the audio service: cacheBinding marks a bind in flight, cacheBound a
     * live connection, and onStop resets both.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and nulls the field, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this app's process; it must be set in onCreate before onStart
     * registers receivers with it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one refresh task is kept here; startRefreshTask cancels the previous one before
     * replacing it, and onStop cancels and drops it.
     */
    private RefreshCacheTask refreshTask;

    // Pending ringtone request while waiting for a permission
    private int pendingAction = -1;
    /**
     * pendingAction holds the ringtone target 1, 2 or 3 from the context menu group, pendingIndex
     * the list position; -1 in either means nothing is pending, and every permission path resets
     * both to -1 when it ends.
     */
    private int pendingIndex = -1;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its fields and onSaveInstanceState
     * reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * The scroll offset and the texts below describe the track info dialog; they are filled by
     * setTrackInfo, saved and restored with the instance state, and read by onPrepareDialog to
     * rebuild the dialog after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind progress dialog 3; it is parcelled into the
     * saved state so a recreated activity treats the dialog as still open.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, if any; cancelled when dialog 3 is cancelled and in onDestroy,
     * and nulled by showTrackInfo once a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Marked volatile because task callbacks may read it off the main thread; isNewUri compares a
     * URI against it, and it is saved and restored under its own key.
     */
    volatile String lastLoadedUri;

    /**
     * True when the track list must be expanded by the playlist manager service instead of being
     * built straight from resources; it drives loading in onCreate and onRestart and saving in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; it lets track 0 autoplay
     * once and is cleared after the first attempt.
     */
    private boolean initialLoad;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh menu item only while the menu keeps it; null before the menu exists or
     * when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the menu item existed, so
     * onCreateOptionsMenu can start the animation once the item appears.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused by setRepeatMode, so a new repeat message replaces the old one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private int pendingPosition = -536870913;
    private int lastPosition = -536870913;
    /**
     * These three flags gate context menu groups 1 to 3, the ringtone, notification and alarm
     * targets; all start false.
     */
    private boolean groupOneEnabled = false;
    private boolean groupTwoEnabled = false;
    private boolean groupThreeEnabled = false;
    /**
     * shareEnabled gates the share entry in each row's context menu, and shareMenuEnabled decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private CacheStatusSource cacheSource;
    private Playlist playlist;

    /**
     * Looked up lazily and nulled in onStop; while it is null, position updates do not touch a
     * seek bar.
     */
    private SeekBar seekBar;
    /**
     * Found on first use by setCurrentTimeText and then kept.
     */
    private TextView currentTimeView;
    /**
     * Found on first use by setStatusText; onStop and playTrack null it so the next status text
     * looks the view up again.
     */
    private TextView trackTitleView;

    /**
     * Stores the toolbar swatch colour reported by onToolbarSwatchReady; -1 is never stored.
     */
    private int swatchColor;

    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from metadata task
     * callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Holds the display rotation read in onCreate; -1 means it could not be read.
     */
    private int displayRotation = -1;

    /**
     * Taken from the launching intent's "AutoPlayTrack" extra; -1 means none, and the first place
     * that can start playback resets it to -1 so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;

    private static String getEventName() {
        // Lower-cases "Podcast" and adds a suffix, so it always returns "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The body is empty and does not call the superclass, so leaving the screen through Home runs
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first because onStart registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1579882721_5c7f5ecfa0_activity_title);

        // The list uses a fixed-size, vertical LinearLayoutManager; restoreListPosition and
        // saveListPosition rely on that manager.
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still -1, so a value set before onCreate is kept.
        if (screenIndex == -1) {
            screenIndex = AppConfig.getScreenIndex(this);
        }

        // Tracks whether a track info or progress dialog was open before recreation; if so the
        // playlist is reloaded at once instead of honouring the one-day cache age.
        boolean wasFloatDialogOnScreen = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasFloatDialogOnScreen = showingTrackInfo;

            // Restores the last-loaded URI that isNewUri compares against, so a recreated screen
            // does not fetch the same stream status again.
            lastLoadedUri = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means progress dialog 3 was open, which counts as a dialog on
            // screen.
            if (pendingItem != null) {
                wasFloatDialogOnScreen = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 so an older saved state without the key opens the description at the
            // top.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restored text is pushed back into the title view at once, since the service will not
            // resend it.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A launch from a notification is not an initial load; for example, a rotation gives a
        // non-null saved state and a notification launch sets fromNotification, and both leave
        // initialLoad false so autoplay of track 0 is skipped.
        boolean loadedFromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            loadedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        initialLoad = ((savedInstanceState == null) && !loadedFromNotification);

        // When the playlist manager is idle, this screen decides how to get its playlist; when it
        // is busy, the running load or expansion will deliver the playlist by broadcast.
        if (! Podcast_1579882721_5c7f5ecfa0_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1579882721_5c7f5ecfa0_track_types, R.array.Podcast_1579882721_5c7f5ecfa0_track_files);
            // The max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, so a saved playlist older than
            // one day is rebuilt; 0 forces a reload when a dialog was open before recreation.
            if (playlistExpandable) {
                // Expandable playlists can be refreshed from the menu, so the refresh item is
                // kept.
                needRefreshAction = true;
                // Reload right away if the track info dialog was showing
                loadPlaylist(showingTrackInfo || wasFloatDialogOnScreen ? 0L : (24L * 60L * 60L * 1000L));
            }
            else {
                // A non-expandable list is built synchronously from the title, description, file
                // and type arrays, so no manager round trip or broadcast is involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The folder is also the asset path prefix used in onPrepareDialog and the folder
                // sent to the ringtone service.
                playlistExpander.folder = "Podcast_1579882721_5c7f5ecfa0/podcast_playlist_0";

                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Podcast_1579882721_5c7f5ecfa0_track_files, R.array.Podcast_1579882721_5c7f5ecfa0_track_titles,
                                R.array.Podcast_1579882721_5c7f5ecfa0_track_descriptions, R.array.Podcast_1579882721_5c7f5ecfa0_track_types);
                // These are the same advance, shuffle, repeat and id settings that expandPlaylist
                // uses.
                resourceExpander.advanceType = Playlist.AdvanceType.MANUAL;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = "com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0_Episode";
                playlist = resourceExpander.build();

                // Services bind in onStart, which runs later, so the adapter here usually starts
                // without a cache source and autoplay waits for the audio service connection.
                refreshAdapter();
            }
        }
        else {
            // On a fresh create the flags are recomputed; on recreation the values restored from
            // the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1579882721_5c7f5ecfa0_track_types, R.array.Podcast_1579882721_5c7f5ecfa0_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're creating and already expanding, turn on refresh
            // animation
            if (Podcast_1579882721_5c7f5ecfa0_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this usually only sets progressWhenReady and the
                // spinner appears when onCreateOptionsMenu runs.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys on this screen adjust the music stream even while nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay can return null, in which case displayRotation stays at -1.
        final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a change made in the preferences screen applies when the user
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Guards against double binding; the flag is set before bindService because the connection
        // callback arrives later.
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.START", null, this, AudioService.class);
            // The player type extra carries 2, the same value this class writes into
            // audioService.playerType everywhere else.
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (! cacheBound && ! cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while this screen is bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // When the connection already exists, the cache files are reselected exactly as in
            // onServiceConnected, so returning to the screen merges this podcast's cache file
            // again.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.switchCache("audio_cache.dat");
                audioCacheService.startMergeLoad("Podcast_1579882721_5c7f5ecfa0_cache.dat");
            }
        }

        // The cache receiver listens for download, delete, load, cancel, status and error
        // broadcasts; the DEFAULT category matches intents sent with that category.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev8332.app136728.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Playback broadcasts cover state, now-playing text, seek position, track changes and
        // errors; AudioServiceReceiver ignores all of them unless the service holds this screen's
        // playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Results from the ringtone service arrive as RINGTONE_SET or ERROR broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Answers to LOAD, SAVE and EXPAND requests arrive here; the action strings are specific
        // to this podcast, so other podcast screens' broadcasts are not received.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return; the manager's last status decides
        // between expanding again and a reload bounded by age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            final PlaylistStatus playlistStatus = Podcast_1579882721_5c7f5ecfa0_PlaylistManager.readStatus(this);
            // An EXPANDED status triggers a fresh expansion, and the method returns so no load is
            // requested on top of it.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A SAVED status reloads the file with a one-day limit of 86,400,000 ms; other
            // statuses request nothing.
            if (playlistStatus == PlaylistStatus.SAVED) {
                // Reload if over 24 hours old
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are written in onPause so they persist even if the
        // process is killed before onStop.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is requested again when the base class reports a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writers never race on the same file.
        if (playlistExpandable && ! Podcast_1579882721_5c7f5ecfa0_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The refresh task is cancelled with interruption because the services it reads are about
        // to be released.
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // A bind still pending, or one whose service disconnected, is unbound too.
        if (serviceBound || serviceBinding) {
            // Unbinding while a bind is still pending is allowed, so serviceBinding alone is
            // enough to call this.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter's cache source is cleared before the cache service is released, so rows
        // drawn afterwards do not query a released service.
        EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            episodeAdapter.setCacheSource(null);
        }

        // Called even when audioCacheService is null; the service reference is nulled below so
        // later context menu actions fall back to intents.
        AudioCacheService.release(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Each receiver is unregistered and nulled, so onStart registers a new one next time and
        // no broadcasts arrive while stopped.
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped here and found again by the lazy lookups after the next start.
        trackTitleView = null;
        seekBar = null;

        // Stopping the animation also clears progressWhenReady, so a stale spinner request is not
        // restored from the saved state.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not try to show a dialog on a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is being recreated for a configuration change, which
        // distinguishes that from a final exit until onPause clears the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate treats its presence as an open
        // progress dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastLoadedUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored offset is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollable = trackInfoView.findViewById(R.id.scrollview);
            if (scrollable != null) {
                trackInfoScrollY = scrollable.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // The info texts are saved even when no dialog is showing, so a reopened dialog after
        // recreation shows the same content.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends an EXPAND request to the playlist manager with the resource array ids and the playlist
     * file name; the expanded list comes back as a PLAYLIST_EXPANDED broadcast, which also stops
     * the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1579882721_5c7f5ecfa0_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Podcast_1579882721_5c7f5ecfa0/podcast_playlist_0";
        playlistExpander.advanceType = Playlist.AdvanceType.MANUAL;
        playlistExpander.shuffleMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.id = "com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0_Episode";

        // The template playlist is handed over through a static setter before the service starts,
        // so the manager has its folder and settings when it expands.
        Podcast_1579882721_5c7f5ecfa0_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1579882721_5c7f5ecfa0_track_files);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1579882721_5c7f5ecfa0_track_titles);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1579882721_5c7f5ecfa0_track_descriptions);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1579882721_5c7f5ecfa0_track_types);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Podcast_1579882721_5c7f5ecfa0_playlist.json");
        // The manager is told to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the spinner now, or marks it pending through progressWhenReady if the menu is not
        // built yet.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards updates its playlist and cache source, restores the
     * saved scroll position, then starts playback if an autoplay index or an initial load calls
     * for it.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times as item-click, context-menu and click listener;
            // the cache service may still be null here.
            recyclerView.setAdapter(new EpisodeListAdapter(Podcast_1579882721_5c7f5ecfa0.this, Podcast_1579882721_5c7f5ecfa0.this, Podcast_1579882721_5c7f5ecfa0.this, playlist, audioCacheService));
        }
        else {
            final EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setPlaylist(playlist);
                // A null cache service does not overwrite a source the adapter already has; onStop
                // clears it separately.
                if (audioCacheService != null) {
                    episodeAdapter.setCacheSource(audioCacheService);
                }
            }
        }

        // Every refresh scrolls back to the saved first visible row, so a reload does not jump the
        // list to the top.
        restoreListPosition();

        // Autoplay only when the service is idle or playing another playlist
        if (playlist != null && audioService != null) {
            // An explicit autoplay index wins over the initial-load rule and is consumed after one
            // attempt, whether or not playback started.
            if (autoPlayTrackIndex >= 0) {
                // Example: if the service is paused on another podcast's list, the track plays; if
                // it is paused on this list, nothing starts and the user's pause is kept.
                final boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistLoaded)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without an autoplay index, only the first load of a fresh launch may start track
                // 0; later refreshes return before touching initialLoad.
                if (! initialLoad) {
                    return;
                }
                final boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playlistLoaded)) {
                    playTrack(0);
                }
            }
            // Don't start playing again after an orientation change
            initialLoad = false;
        }
    }

    /**
     * Negative positions are ignored; otherwise the episode screen opens at the tapped index after
     * any interstitial ad, with FLAG_ACTIVITY_CLEAR_TOP reusing an existing instance of that
     * screen in the back stack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent audioIntent = new Intent(this, Podcast_1579882721_5c7f5ecfa0_Episode.class);
        audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        audioIntent.putExtra("TRACK_INDEX", position);
        // The episode screen gets the playlist through the manager's static slot, so both screens
        // share one instance.
        Podcast_1579882721_5c7f5ecfa0_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new AdLaunchAction(this, audioIntent));
    }

    /**
     * Connects the playback service and merges playlists: if the service already holds a non-empty
     * playlist, it is adopted only when it is the same list, otherwise this screen's playlist is
     * handed to an empty service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the cast assumes the binder is a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasPlayerControls();

            // Nothing is merged until a playlist exists; a playlist that arrives later goes
            // through the receivers and refreshAdapter instead.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // When the service plays another, non-empty playlist it is left alone here, and
                // only the autoplay rules below may replace it.
                if (existingPlaylist != null && existingPlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSameAs(existingPlaylist)) {
                        // Adopting the service's instance makes the list show the service's
                        // current index and state instead of a stale copy.
                        playlist = existingPlaylist;
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();
                        final EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
                        if (episodeAdapter != null) {
                            episodeAdapter.setPlaylist(existingPlaylist);
                        }
                    }
                }
                else {
                    // An empty service is given this screen's playlist so its controls and
                    // notification have tracks to work with.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                isCacheEnabled();

                // Once a service is connected, the refresh task can also set PLAYING, STREAMING
                // and PAUSED states from the player.
                startRefreshTask();

                // Autoplay can also fire from refreshAdapter. Both paths reset autoPlayTrackIndex
                // and initialLoad, so whichever first has both the playlist and the service starts
                // playback, and only once; both only when the service is idle or paused on
                // another playlist.
                final boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist()));
                // The flags are cleared even when canStart is false, so a later reconnection does
                // not start playback the user did not ask for.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    initialLoad = false;
                }
                else if (initialLoad) {
                    if (canStart)
                        playTrack(0);
                    initialLoad = false;
                }
            }

            // Rebuilds the menu so the go-to-current-track item reflects the new service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is reset; serviceBinding stays true, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file, then merges this podcast's own file into it; the
            // LOADED broadcast that follows runs the refresh task again.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.startMergeLoad("Podcast_1579882721_5c7f5ecfa0_cache.dat");
            isCacheEnabled();

            // Caching is enabled on the player only when it is playing this screen's playlist.
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setCacheEnabled(true);
            }

            // Rows can show download and cache states once the adapter has the source.
            final EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheSource(audioCacheService);
            }

            startRefreshTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The adapter's cache source is cleared so rows stop reading a service that is gone.
            cacheBound = false;
            cacheSource = null;
            isCacheEnabled();

            final EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setCacheSource(null);
            }
        }
    };

    // Blinks the current time text
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text between visible and invisible; the timing comes from
            // BlinkController, and a null view skips the tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time text, reposting itself every 1000 ms
     * while the player is playing; without a seek bar it stops without reposting.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is shown as "0:00", while the bar still receives -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Marks the track current, gives the service this playlist and sends the play intent with the
     * index and an optional resume position; if the service is not bound yet, it also binds with
     * the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem audioItem = null;

        // The item comes from the adapter; if the adapter or item is missing, no play intent is
        // sent although the playlist index has already changed.
        final EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
        if (episodeAdapter != null) {
            audioItem = episodeAdapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);

            // The service supplies its own play action and class, so the intent always targets the
            // running service type.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);

            // Resume from the saved seek position
            if (audioCacheService != null) {
                // The cache stores a per-URI resume offset; a negative value means none is stored
                // and playback starts from the beginning.
                final int seekPosition = audioCacheService.getIndex(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev8332.app136728.extra.SEEK_TO", seekPosition);
                }
            }

            startService(intent);

            // The title view is looked up again on the next status text.
            trackTitleView = null;

            // Binding with the play intent lets the new connection callback merge playlists and
            // run the autoplay rules.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, persists it, and shows msg as a
     * toast when it is non-empty; menu items pass null and so show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Stored in a named preferences file under REPEAT_MODE as the enum name, for example
        // "ALL_TRACKS"; commit writes synchronously before returning.
        final SharedPreferences settings = getSharedPreferences("com.ixlerel.dev8332.app136728.SoundBoardActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                // The toast is created once with empty text and reused for later messages.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starts from SEQUENTIAL, which is not null, so the fallback branch to the playlist or service
     * mode is skipped and SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            }
            else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackMode;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, the playlist's player state name and its current
     * track index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Find the first visible list item and use that as an index
            // position. It will be restored with
            // LinearLayoutManager::scrollToPosition.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 comes back when no row is completely visible, for example in an empty list, and
            // is stored as 0 so restoring scrolls to the top.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, then keeps or removes the share and refresh items according to
     * shareMenuEnabled and needRefreshAction before passing the menu to the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as a toolbar action with the
        // share icon.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a spinner requested earlier through
        // progressWhenReady starts as soon as the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to a base class overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Need to call supportInvalidateOptionsMenu() when we need to
    // dynamically adjust, show, or hide items.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the service holds this playlist and a track is
        // current; without a playlist or a service it is hidden.
        final MenuItem currentMenuItem = menu.findItem(R.id.goto_current_track);
        if (currentMenuItem != null) {
            if (playlist != null && audioService != null) {
                final boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                final int playingTrackIndex = playlist.getCurrentIndex();
                currentMenuItem.setVisible(playlistLoaded && playingTrackIndex != -1);
            }
            else {
                currentMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set handled, and anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            // Opens the episode screen at the playing index only when the service holds this
            // playlist; otherwise the user gets the no_current_track toast.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    final boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                    final int playingTrackIndex = playlist.getCurrentIndex();
                    if (playlistLoaded && playingTrackIndex != -1) {
                        Intent audioIntent = new Intent(this, Podcast_1579882721_5c7f5ecfa0_Episode.class);
                        audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        audioIntent.putExtra("TRACK_INDEX", playingTrackIndex);
                        Podcast_1579882721_5c7f5ecfa0_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(audioIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            // The scroll position is saved first so refreshAdapter can restore it after the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they reach the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text plus the playing item's URI, falls
            // back to the playlist's current item, and finally to the app name.
            case R.id.share: {
                String shareText = "";
                // Example: with now-playing text "Episode 3" and a current item, the text is the
                // listening_to string for "Episode 3", a space, then the URI.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && ! nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // If no text could be built, the app name is shared through the listening_to
                // string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            // Stop is sent as a service intent even if nothing is playing; it is handled whenever
            // a service is bound.
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when both exist and the service's playlist isSameAs this one; the player's state is not
     * checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds a row's context menu; the group id of each entry selects the action and the item id
     * carries the row position back to onContextItemSelected, while entries that depend on the
     * cache appear only with the cache service bound.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // Out-of-range positions or a missing playlist give an empty menu with no header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem entry = playlist.getItem(position);

            if (entry != null) {
                menu.setHeaderTitle(entry.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Remote, non-live items not yet in the cache get download, stream, pause, stop
                // and rewind choices; all other items take the play branch below.
                if (entry != null && entry.isRemote() && ! entry.type.isLiveStream() &&
                        ! audioCacheService.hasEntry(entry.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the item is already queued, downloading,
                        // downloaded or playing.
                        final boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(entry.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            // Download-and-play is hidden while the item is streaming, but plain
                            // download stays.
                            if (audioCacheService.getStatus(entry.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while a download is running.
                    if (audioCacheService != null && audioCacheService.getStatus(entry.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    final boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(entry.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row is active only when the service holds this playlist and the row is its
                    // current index.
                    final boolean active = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(position);

                    if (active && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // An active playing or paused row gets stop, and rewind when the player
                    // position is past 0; an inactive row gets rewind when its saved resume offset
                    // is above 0.
                    if (active && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(entry.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // For local or cached items the playlist's recorded player state decides the
                    // entries instead of querying the service.
                    final boolean active = (audioService != null && playlist.isSameAs(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(position);

                    final AudioService.PlaybackState currentPlayerState = playlist.playerState;

                    // Play is offered unless this row is active and already Playing.
                    if (! active || currentPlayerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (active) {
                        // Pause appears while Playing or Preparing, and stop in any state other
                        // than Stopped.
                        if (currentPlayerState == AudioService.PlaybackState.Playing || currentPlayerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (currentPlayerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(entry.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items that have a cache entry.
                    if (entry != null && audioCacheService.hasEntry(entry.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is added in group 4 for every valid row, with or without the cache service.
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wraps the play intent in a service PendingIntent; the caller's request code keeps different
     * tracks' intents apart.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, notificationTitle), 0);
    }

    /**
     * Builds a PLAY intent with the track index, player type, playlist id, the manager's action
     * prefix and an optional title, plus a PendingIntent that loads this podcast's saved playlist
     * file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String notificationTitle) {
        final Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1579882721_5c7f5ecfa0_PlaylistManager.getActionPrefix());

        // An empty or null title adds no TITLE extra.
        if (notificationTitle != null && ! notificationTitle.isEmpty()) {
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.TITLE", notificationTitle);
        }

        final Intent loadIntent = Podcast_1579882721_5c7f5ecfa0_PlaylistManager.createLoadIntent(context, "Podcast_1579882721_5c7f5ecfa0_playlist.json");
        // A fresh request code from RequestCodes.next() keeps this load PendingIntent from being
        // merged with another one that has an equal intent.
        intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * The item id carries the row position from onCreateTrackContextMenu, and the group id picks
     * the action; known groups return true even when their guard prevents any action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();

        // -1 = NavigationView header.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 3 set a ringtone, 4 shares, 6 shows track info, 11 to 19 cover download,
        // stream, play, pause, stop, rewind and delete.
        final int groupId = menuItem.getGroupId();

        switch (groupId) {
            // Ringtone targets first need WRITE_SETTINGS; if it is already allowed, the flow moves
            // on to the storage permission, otherwise the system settings screen is opened first.
            case 1:
                if (groupOneEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (groupTwoEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (groupThreeEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // A missing item or playlist produces an error toast and no share intent.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Opening progress dialog 3 starts the metadata fetch in onPrepareDialog for
            // pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-and-play hands the cache service a PendingIntent that plays this track once
            // the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && ! item.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        // The track title is passed as the notification title.
                        final PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, pendingIntent);
                            }
                            else {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY and the PendingIntent as extras.
                                final Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same two paths as above, but with autoplay off and no
            // PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && ! item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri, false);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, and the service decides how to fetch the
            // item.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the active row of this playlist, so a stale menu cannot
            // pause another list's track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinding the active row seeks the player to 0 and clears the saved offset; any
            // other row only has its saved offset set to 0, and the list is redrawn when something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null) {
                        // For a row that is not playing only the resume offset is reset, so its
                        // next play starts at the beginning.
                        audioCacheService.setIndex(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion goes to the bound cache service, or as a DELETE intent when it is not
            // bound; the resulting DELETED broadcast shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Unknown groups, such as other screens' menu items, are left to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Records the pending target, then makes sure WRITE_EXTERNAL_STORAGE is granted, explaining
     * first when Android asks for a rationale; once granted it maps targets 1, 2 and 3 to ringtone
     * types 1, 2 and 4 and sets the ringtone.
     */
    private void requestWritePermission(int target, int position) {
        pendingAction = target;
        pendingIndex = position;

        // The target doubles as the permission request code, so onRequestPermissionsResult can map
        // codes 1 to 3 back to ringtone types.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingAction is read when the button is pressed; it still holds
                                // the target stored above.
                                ActivityCompat.requestPermissions(Podcast_1579882721_5c7f5ecfa0.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the system dialog is requested at once, and the result arrives
            // in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, target);
            return;
        }

        // Example: target 3 becomes type 4, which getRingtoneTypeName names as the alarm sound.
        switch (target) {
            case 1:
                setAsRingtone(position, 1);
                break;
            case 2:
                setAsRingtone(position, 2);
                break;
            case 3:
                setAsRingtone(position, 4);
                break;
            default:
                break;
        }
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * One listener serves both buttons, and its which argument tells them apart; a cancel through
     * back or an outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4 as in requestWritePermission; an
     * empty result array, as on an interrupted request, sets nothing, and the pending request is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingIndex = -1;
    }

    /**
     * WRITE_SETTINGS cannot be asked for through the runtime dialog, so the user is sent to the
     * system screen, and onActivityResult with request code 50 continues the flow.
     */
    private void requestWriteSettingsPermission(final int target, final int position) {
        pendingAction = target;
        pendingIndex = position;

        // WRITE_SETTINGS can only be granted from the system settings screen
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens the settings page for this app only.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev8332.app136728"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingAction = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingAction = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Before Android M, WRITE_SETTINGS is a normal install-time permission, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called from metadata task callbacks, so it clears the task references at once and posts the
     * dialog swap to the UI thread: dialog 3 is removed, the info fields are filled, the scroll is
     * reset, and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamStatus metadata) {
        metadataTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the URI loaded last, so only a different URI counts as new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastLoadedUri);
    }

    /**
     * Dialog 2 is the track info alert built on an inflated view; dialog 3 is an indeterminate
     * progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // The dialog is removed only when a fetch is running; otherwise the cancel
                        // just closes it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Before dialog 2 appears, each info section is filled or hidden; before dialog 3 appears, the
     * fetch for pendingItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fields are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden with GONE otherwise; album, year, stream status and
                // description repeat the pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album follows the artist pattern; setTrackInfo sets it to "", so it is hidden
                // unless it comes from saved state.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year follows the same pattern and is hidden for the same reason.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // The stream status block is the multi-line text from setTrackInfo, empty for
                // non-live items.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                // The scroll offset is restored only when a description is present, because only
                // then does the content need scrolling.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the scroll view knows
                        // its content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the metadata fetch for pendingItem; when no item is pending, the
            // dialog is simply removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, status is fetched only for a URI other than the last one; a
                // repeat URI shows its info at once with an empty status.
                if (item.type.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        pendingItem = item;
                        StreamTrackInfoTask.ItemLoadListener shoutcastListener = new StreamTrackInfoTask.ItemLoadListener() {
                            @Override
                            public void onLoaded(StreamStatus metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamTrackInfoTask shoutcastTask = new StreamTrackInfoTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamStatus.empty());
                    return;
                }
                // Non-live items are fetched from assets or by URI; the callback ignores the
                // returned tags and shows the item's own title and description with an empty
                // stream status.
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        showTrackInfo(item, StreamStatus.empty());
                    }
                };
                // Asset items are opened under the playlist folder; for example, folder "a" and
                // URI "b.mp3" give "a/b.mp3", while a null or empty folder gives "b.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, StreamStatus.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read from their URI by FileTrackInfoTask.
                FileTrackInfoTask uriTask = new FileTrackInfoTask(listener);
                metadataTask = uriTask;
                uriTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the posted removal closes the
            // progress dialog.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Request code 50 is the return from the WRITE_SETTINGS screen; if the permission is now
     * granted and a request is pending, the flow continues with the storage permission, otherwise
     * the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingIndex != -1) {
                    requestWritePermission(pendingAction, pendingIndex);
                }
            }
            else {
                pendingAction = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE reports a device
     * without phone calls.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks external storage, the playlist, the item, live streams and, for type 1, phone
     * capability, each with its own toast, then hands the item, folder and type to
     * SetRingtoneService.
     */
    private void setAsRingtone(final int position, final int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (! isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Types 1, 2 and 4 are the only ones used; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "Title (album, artist, date) URI" and wraps it in the listening_to string; for
     * example, title "T" with only an artist "A" gives "T (A) " plus the URI, and a missing title
     * gives just the URI.
     */
    private String buildShareText(final AudioItem entry) {
        String shareText = "";

        if (entry != null) {
            String audioTitle = entry.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                final String album = entry.album;
                final String artist = entry.artist;
                final String year = entry.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty.
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle += " (";

                    if (hasAlbum) {
                        audioTitle += album;
                        if (hasArtist) {
                            audioTitle += ", " + artist;
                        }
                        if (hasYear) {
                            // The year string is parsed by DateParser and shown as an abbreviated
                            // date in the device locale.
                            audioTitle += ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        audioTitle += artist;
                        if (hasYear) {
                            audioTitle += ", "
                                    + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        audioTitle += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    audioTitle += ")";
                }

                shareText = audioTitle;
                if (shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += entry.uri;
            }
            else {
                final String uri = entry.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = entry.uri;
                }
            }
        }

        // Even a null entry is wrapped, so the listening_to string is formatted with an empty
        // argument.
        shareText = getString(R.string.listening_to, shareText);

        return shareText;
    }

    /**
     * Handles the player buttons; play, pause and stop need a bound service, and previous and next
     * fall back to moving the local index when the service holds another list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        final int id = v.getId();

        // Play resumes the playlist's current index, or 0 without a playlist, and hands the
        // service this playlist first.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist it moves the track itself; otherwise only the
            // highlighted row changes and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            }
            else {
                Playlist.ShuffleMode shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // A null repeat mode counts as OFF, and each press cycles OFF to ONE_TRACK to
            // ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise the request is remembered in
     * progressWhenReady.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, even when no menu item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.action.LOAD", null, this, Podcast_1579882721_5c7f5ecfa0_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Podcast_1579882721_5c7f5ecfa0_playlist.json");
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.action.SAVE", null, this, Podcast_1579882721_5c7f5ecfa0_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Podcast_1579882721_5c7f5ecfa0_playlist.json");
        // The playlist is handed over by reference
        Podcast_1579882721_5c7f5ecfa0_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager writes the playlist set just above; PLAYLIST_SAVED needs no handling here.
        startService(intent);
    }

    /**
     * Stores the text for saved state and shows it in the title view, which is looked up only when
     * not already held.
     */
    private void setStatusText(String text) {
        this.statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch, so the previous colour is kept.
        if (color != -1) {
            this.swatchColor = color;
        }
    }

    /**
     * Static and given the activity, so RefreshCacheTask can call it from its background thread;
     * true only when a cache service exists, the name is non-empty, and the file exists at the
     * cache path.
     */
    static boolean isCachedFile(Podcast_1579882721_5c7f5ecfa0 activity, String fileName) {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialog fields from the item and the stream status; artist, album and year are set
     * to "" and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamStatus metadata) {
        // Only a status other than StreamStatus.empty() produces the song title line and the
        // listener block.
        if (metadata != null && metadata != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, for example "Station", an
            // empty line, then "Current Song".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The block has five lines: online or offline status, current and unique listeners,
            // peak, maximum and bitrate; any non-zero status counts as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Turns a player position into display text through TimeFormat.
     */
    private static String formatTime(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Looks up the time view once, then reuses it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void startRefreshTask() {
        // A task still running is cancelled, so onStop can stop the one that replaces it.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        // The new task runs on AsyncTask's default executor; its result redraws the list.
        refreshTask = new RefreshCacheTask();
        if (refreshTask != null) {
            refreshTask.execute(new Void[0]);
        }
    }

    /**
     * Repeat mode is reset to OFF whenever the manager delivers a loaded or expanded playlist.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands the loaded playlist to the service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Makes the service's current track carry over into the new playlist, then gives the
        // service that playlist; when the service plays an unrelated list, it returns and leaves
        // the service alone.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service still holds the old playlist, no index search is needed, since
                // refreshAdapter and the adapter already track it.
                if (! servicePlaylist.isEqualTo((Object) playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playlist that is neither the old nor the new list belongs to
                        // something else, so it is not replaced.
                        return;
                    }
                    int newPlayingIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when its item matches the playing item;
                    // otherwise the item is looked up in the new list, first as an item, then by
                    // URI, so for example a track at index 3 that moved to 5 stays selected.
                    if (newPlayingIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(newPlayingIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPlayingIndex = newPlaylist.indexOf(currentItem);
                            if (newPlayingIndex == -1) {
                                newPlayingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            newPlayingIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's own index unchanged.
                    if (newPlaylist.isValidIndex(newPlayingIndex)) {
                        newPlaylist.setCurrentIndex(newPlayingIndex);
                    }
                }
                // The new list takes the player's state so rows show playing or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Returns false; callers that check for player controls get false here.
     */
    private static boolean hasPlayerControls() {
        return false;
    }

    /**
     * Returns false for the now-playing text check made in AudioServiceReceiver.
     */
    private static boolean showsNowPlayingText() {
        return false;
    }

    /**
     * Returns true, and that value is passed to audioService.setCacheEnabled when a service
     * connects.
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Returns false for the load-notice check made after a playlist is loaded.
     */
    private static boolean isLoadNoticeEnabled() {
        return false;
    }

    // Syncs cache item states with the playlist and the player
    final class RefreshCacheTask extends AsyncTask {

        /**
         * Runs in the background and matches every playlist entry's cache record against the files
         * on disk and, when a service is bound, against the playing item; it returns whether any
         * record changed, and onPostExecute then redraws the list.
         */
        public RefreshCacheTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean somethingChanged = false;

            if (playlist != null && audioCacheService != null) {
                // When verifyFiles is false, isCachedFile is never consulted, so every entry
                // marked as available is marked incomplete and DOWNLOADED entries revert to NONE.
                boolean verifyFiles = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isResumeQueuedEnabled();

                if (audioService != null) {
                    final boolean playlistLoaded = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, entries are compared with an empty
                    // item, so none of them counts as playing.
                    final AudioItem currentItem = playlistLoaded ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // The loop checks isCancelled on every pass, so onStop or a newer task can
                    // stop it part way through.
                    for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                        final AudioItem entry = playlist.getItem(i);

                        if (entry != null) {
                            final String uri = entry.uri;
                            final boolean isItemPlaying = entry.isSameAs(currentItem);

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // An entry marked available whose file is gone on disk is marked
                                // incomplete.
                                if (cacheItem.fileAvailable) {
                                    if (! (verifyFiles && isCachedFile(Podcast_1579882721_5c7f5ecfa0.this, cacheItem.fileName))) {
                                        audioCacheService.setCompleted(uri, false);
                                        somethingChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry without an available file is completed if
                                    // the file exists, otherwise reset to NONE.
                                    if (verifyFiles && isCachedFile(Podcast_1579882721_5c7f5ecfa0.this, cacheItem.fileName)) {
                                        audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                // A queued download is resumed for remote, non-live entries when
                                // resuming is enabled; otherwise a PLAYING or STREAMING state on
                                // an item that is not playing is turned into STOPPED.
                                final CacheItem.CacheStatus cacheStatus = cacheItem.status;

                                if (resumeQueued && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (entry.isRemote() && ! entry.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(entry.uri, false);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        ! (playlistLoaded && isItemPlaying)) {
                                    // Clear a playing state left over from a track that is no longer playing
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    somethingChanged = true;
                                }
                            }

                            // The playing item gets STREAMING or PLAYING while the player plays,
                            // or PAUSED while paused; when the player is stopped the loop
                            // continues without a change.
                            if (playlistLoaded && isItemPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else {
                                    if (! audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and no playing state is set.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && ! isCancelled(); i++) {
                        final AudioItem entry = playlist.getItem(i);

                        if (entry != null) {
                            final String uri = entry.uri;

                            if (audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);

                                // An available entry whose file still exists is skipped; if it is
                                // missing, the entry is marked incomplete.
                                if (cacheItem.fileAvailable) {
                                    if (verifyFiles && isCachedFile(Podcast_1579882721_5c7f5ecfa0.this, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setCompleted(uri, false);
                                }
                                else {
                                    // Entries that are neither available nor DOWNLOADED are
                                    // skipped.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (verifyFiles && isCachedFile(Podcast_1579882721_5c7f5ecfa0.this, cacheItem.fileName)) {
                                        audioCacheService.setCompleted(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return somethingChanged;
        }

        /**
         * The list is redrawn only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean somethingChanged = (Boolean) result;

            if (! isCancelled() && somethingChanged && recyclerView != null) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; onReceive only compares
     * the action string.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the list, deletions of this playlist's
     * items show a toast, loads of the two cache files run a refresh, and errors show their
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            // Status changes only need the rows redrawn.
            if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev8332.app136728.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
                if (uri != null && uri.length() > 0 &&
                        playlist != null) {
                    playlist.indexOfUri(uri);
                }
                return;
            }

            if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI");
                // The toast appears only when the deleted URI belongs to this playlist, so
                // deletions made from other screens stay silent.
                if (uri != null && uri.length() > 0 &&
                        playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast_1579882721_5c7f5ecfa0.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
                return;
            }

            if ("com.ixlerel.dev8332.app136728.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.FILENAME");
                // Only the shared cache file and this podcast's own cache file trigger a refresh;
                // other screens' loads are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast_1579882721_5c7f5ecfa0_cache.dat"))) {
                    startRefreshTask();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }

            // An error toast needs a non-empty message; CANCELLED broadcasts show nothing.
            if (! "com.ixlerel.dev8332.app136728.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.ixlerel.dev8332.app136728.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast_1579882721_5c7f5ecfa0.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service holds this screen's playlist, so
     * another list's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isCurrentPlaylistPlaying()) {
                return;
            }

            // A state change redraws every row, so the playing indicator moves.
            if ("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Updates the seek bar and time text from SEEK_POSITION, defaulting to 0, when a seek
            // bar exists.
            if ("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                hasPlayerControls();
                return;
            }

            if ("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                return;
            }

            // Error broadcasts put their message into the track title view; TRACK_CHANGED falls
            // through without action.
            if (! "com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev8332.app136728.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the current
     * one, a missing saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, so the new list can take its place afterwards.
                final boolean playlistWasLoaded = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode playbackMode = getPlaybackMode();

                // The manager passes the result through its static slot, not the intent; a null
                // playlist leaves the screen unchanged.
                final Playlist loadedPlaylist = Podcast_1579882721_5c7f5ecfa0_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    // Syncing before refreshAdapter keeps the playing track selected in the new
                    // list before the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Saved again so the file on disk carries the repeat and shuffle settings just
                    // applied.
                    savePlaylist();

                    // The service is given the new list only if it had none or held the old one.
                    if (playlistWasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isLoadNoticeEnabled();
                    hasPlayerControls();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                return;
            }

            // A missing or too-old saved playlist is replaced by a fresh expansion.
            if ("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Handled like LOADED, without saving, because the expansion request asked the manager
            // to save; the spinner stops even when no playlist arrived.
            if ("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playlistWasLoaded = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode playbackMode = getPlaybackMode();

                final Playlist expandedPlaylist = Podcast_1579882721_5c7f5ecfa0_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (playlistWasLoaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }

                stopRefreshAnimation();
                return;
            }

            if ("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
            // spinner, and save or load errors change nothing on screen.
            if ("com.ixlerel.dev8332.app136728.Podcast_1579882721_5c7f5ecfa0.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
