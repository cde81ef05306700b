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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener: button clicks arrive in onClick, row taps and context menu
 * creation come from PlaylistAdapter, and onToolbarSwatchReady receives the toolbar colours used
 * to tint the control bar.
 */
public class Audioplayer_1580582273_39f63df624 extends AndromoActivity
implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener,
    AndromoActivity.SwatchReadyListener,
    AndromoActivity.ToolbarLoadListener {
    private static boolean firstInstance = true;
    /**
     * Because the field is static, one ReachabilityHelper is shared by every instance;
     * isParentReachable asks it about this activity with the key "material".
     */
    private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();
    /**
     * Background colour of the control bar, taken from the toolbar swatch when one is supplied; it
     * holds zero until then.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found, so it survives
     * in the saved Bundle; several checks compare it with the no_track string to decide whether
     * the service's text may replace it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder on connect. It survives onServiceDisconnected and
     * onStop and is cleared only in onDestroy, so a non-null value does not by itself mean a live
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. While it is null, the context menu download and delete
     * actions fall back to starting AudioCacheService with intents, and the cancel action does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it; all three receivers use
     * this local manager, so only broadcasts sent inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference, and its
     * loops check isCancelled before each item.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills its
     * fields, and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved while the dialog shows,
     * reset to zero for newly fetched info, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These track info strings fill the sections of dialog 2; a null or empty value hides that
     * section's heading, line view and text. They are saved to and restored from the Bundle, so a
     * recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means a fetch is under way: it is saved as
     * GettingTrackInfo and, after recreation, makes onCreate treat the track info as being
     * restored.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream's URI in isNewStatusPage: when the two are equal, no new stream
     * status fetch starts and a fallback runnable is posted instead. Declared volatile so that a
     * write from another thread is visible here.
     */
    volatile String lastBad7Html;
    /**
     * True when the track arrays describe an expandable playlist. It selects the PlaylistManager
     * load, expand and save path over building the list directly from resources, and it is kept
     * across recreation.
     */
    private boolean playlistIsExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; cleared after the first
     * auto-play decision, so later connections do not start playback again.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, non-null only while the menu keeps it; showRefreshProgress swaps its
     * action view for a progress layout.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and the flag is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it, and it is
     * saved so that onPrepareDialog fills a restored dialog from the stored fields.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. When the service already holds the same list, this field is
     * replaced by the service's own instance, so index and mode changes made on either side are
     * seen by both.
     */
    private Playlist playlist;
    private CacheStatusSource cacheSource;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index of this screen for AppConfig, -1 until onCreate looks it up; it selects the app name
     * used in share text.
     */
    int screenIndex = -1;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission
     * answer. Both are -1 when nothing waits, and they are carried through the confirm dialog, the
     * system permission request and the write settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message goes into the same toast.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls, replaced in applyControlColors by the toolbar theme's text
     * colour or by a swatch icon colour.
     */
    private int controlColor = -536870913;
    /**
     * Dimmer tint for shuffle and repeat when inactive, derived from controlColor in
     * applyControlColors.
     */
    private int secondaryControlColor = -536870913;
    /**
     * audioServiceBound is true from onServiceConnected until unbind or disconnect.
     * audioServiceBinding marks a bindService call made here that may still be pending. onStop
     * clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches, all true here, that decide which context menu entries and the share action
     * appear.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareItemEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Visibility that the next blink step applies to the current time text; each step flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there and may
     * touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * priority over auto-playing the first track.
     */
    private int autoPlayTrack = -1;
    /**
     * Reconciles this screen's playlist with the service each time the bind completes, then
     * refreshes the bar and the mode indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder from AudioService; its serviceRef holds
            // the service instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // The bar was drawn without a service before; now position, duration and buttons can
            // be read from it.
            updatePlaybackUi();
            isUpdateSkipped();
            // A service paused on this same list makes the elapsed time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTextBlink();
            }
            // There are three cases. If the service holds a non-empty list that isSameAs ours, its
            // instance is adopted. If it holds nothing or an empty list, it is given ours. If it
            // holds a different non-empty list, neither side changes.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        // isCacheRefreshNeeded always returns false, so caching is turned off for
                        // the service here and in the else branch.
                        audioService.setCacheEnabled(isCacheRefreshNeeded());
                        isCacheRefreshNeeded();
                        // The adapter is switched to the adopted instance, so its rows follow the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(isCacheRefreshNeeded());
                }
                isCacheRefreshNeeded();
                // Auto-play runs only after the playlist is settled on the service, and, as in
                // setupAdapter, only when the service is stopped or paused on another list. A track
                // named by the launching intent wins over the first track, and both flags are
                // cleared so it happens once per launch.
                boolean canStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: AutoPlayTrack is 3 and the service is stopped, so track 3 plays. If the
                // service is paused on this same list, nothing starts, yet both flags are still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    if (canStart)
                        playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Runs even without a playlist; the modes then come from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService: it records the service and loads its cache files, and on
     * loss it clears the cache status source.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The service is switched to audio_cache.dat before this screen's own cache file is
            // merge-loaded; these two calls run in this order on every connect.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.startMergeLoad("Audioplayer_1580582273_39f63df624_cache.dat");
            isCacheRefreshNeeded();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The status source belongs to the lost service, so it is dropped with it.
            cacheSource = null;
            isCacheRefreshNeeded();
        }
    };
    /**
     * Each run of this step flips the current time text once; startTextBlink and stopTextBlink
     * start and stop the controller.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's layout
            // space, so the controls do not shift while blinking.
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Once-a-second seek bar refresh started by updatePlaybackUi. Each run reads the service
     * position and reposts itself only while the service is playing, so pausing or stopping ends
     * the loop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost goes through seekBar, which onStop clears, so the loop also ends
                    // once the screen is hidden.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1580582273_39f63df624.this.seekBarUpdater, 1000L);
                    }
                    return;
                }
                // Reached when the seek bar reference was dropped; the runnable ends without
                // reposting.
                isUpdateSkipped();
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared helper, with this screen as the context.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string used for analytics; several handlers call this and getAnalyticsEventName
        // after a user action.
        return getString(R.string.Audioplayer_1580582273_39f63df624_activity_title);
    }

    @Override
    protected void setContentView() {
        // Layout hook for the base activity. audio_main supplies the recycler, the music_controls
        // stub and the content ad layout that onCreate looks up; the recycler is used without a
        // null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fetched before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1580582273_39f63df624_activity_title);
        // The control bar is a ViewStub filled with music_controls. If inflating yields nothing,
        // the stub is hidden, the control lookups below find nothing, and their null checks skip
        // them.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID: the inflated root keeps the id declared in its own layout instead of taking
            // the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and cached; each control that is found sends its clicks to
        // this activity's onClick.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // No null check: the layout has to provide R.id.recycler, or the next call throws.
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip a full relayout when item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up only once; a value that is already set is kept.
        if (screenIndex == -1)
            screenIndex = AppConfig.getScreenIndex(this);
        boolean defaultAutoPlay = false;
        boolean restoringTrackInfo;
        // Restore path. restoringTrackInfo becomes true when the info dialog was open or an info
        // fetch was in progress, and this changes the maximum age passed to loadPlaylist below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBad7Html = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The title view may not exist yet, but setTrackTitle still records the text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // AutoPlayTrack selects a track to start; fromNotification suppresses auto-playing the
        // first track.
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher gives true. A rotation, which brings a
        // non-null bundle, or a launch with fromNotification gives false, since defaultAutoPlay is
        // false.
        autoPlayFirstTrack = bundle == null && !fromNotification ? true : defaultAutoPlay;
        // When no load is running, the playlist source is chosen now; otherwise the running load
        // reports through PlaylistManagerReceiver.
        if (!Audioplayer_1580582273_39f63df624_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580582273_39f63df624_track_types, R.array.Audioplayer_1580582273_39f63df624_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Maximum age of 86400000 ms, one day; 0 is passed instead when the track info
                // dialog is shown or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable case: the list is built synchronously from the four resource
                // arrays with the stored shuffle and repeat modes, and it is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audioplayer_1580582273_39f63df624/playlist_2";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Audioplayer_1580582273_39f63df624_track_files,
                        R.array.Audioplayer_1580582273_39f63df624_track_titles,
                        R.array.Audioplayer_1580582273_39f63df624_track_descriptions,
                        R.array.Audioplayer_1580582273_39f63df624_track_types);
                loaded.advanceType = Playlist.AdvanceType.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The class name identifies this list; it is also sent to the service as the
                // playlist id in download-and-play intents.
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupPlaylistAdapter();
            }
        } else {
            // A load is already running, for instance after recreation during a load. A fresh
            // instance recomputes the expandable flag, which also decides whether the refresh
            // action appears; a restored one keeps its saved values.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580582273_39f63df624_track_types, R.array.Audioplayer_1580582273_39f63df624_track_files);
            }
            // While the manager is expanding, progress is requested; without a menu yet, the
            // request is deferred.
            if (Audioplayer_1580582273_39f63df624_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 makes applyControlColors take its colours from the toolbar theme; a swatch may
        // replace them later.
        applyControlColors(-1);
    }

    /**
     * Tints every control in the bar. A color of -1 means the toolbar theme's text colour is used;
     * any other value is used as given. Shuffle and repeat get the secondary colour derived from
     * it. If the theme attribute is absent, controlColor keeps its previous value.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                controlColor = DisplayUtils.getTextColor(DisplayUtils.getThemedContext(this, toolbarTheme));
        } else {
            controlColor = color;
        }
        // Default when no toolbar theme exists: the secondary colour equals the main one.
        secondaryControlColor = controlColor;
        int toolbarTheme = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryControlColor = DisplayUtils.getSecondaryTextColor(DisplayUtils.getThemedContext(this, toolbarTheme), controlColor);
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(controlColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(controlColor);
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(controlColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }
        applyControlColors(iconColor);
    }

    /**
     * Returns "audio_event": the lower-cased type name plus a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference can change while the screen is stopped, so it is reread on
        // each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding blocks a second bindService while a bind started here or in
        // playTrackAt is still pending. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // The bind intent carries the START action and player type 0, the value this screen
            // uses everywhere for playerType.
            Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and clears it, so one start-stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter audioServiceFilter = new IntentFilter("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null) {
            // SetRingtoneService reports success or failure with these two actions.
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            // PlaylistManager results for a load, a failed load, a save, an expansion and an
            // error, handled by PlaylistManagerReceiver.
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // audioService survives onStop, so the bar can show its last known state before the new
        // bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1580582273_39f63df624_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // The scroll position is stored on every pause, so restoreListPosition can return to it.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // An expandable list is written back unless a save is already running.
        super.onStop();
        if (playlistIsExpandable && !Audioplayer_1580582273_39f63df624_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // Unbinding, also of a bind still pending, clears both flags so the next onStart binds again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // Receivers are unregistered and nulled, so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached title view makes updatePlaybackUi rewrite the title on the next
        // start, and dropping the seek bar ends the seekBarUpdater loop.
        trackTitleText = null;
        seekBar = null;
        // Removes any refresh progress along with a pending request to show it.
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled before the activity goes, and audioService is cleared so
        // this activity no longer refers to the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retain is in progress; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks PlaylistManager to expand the playlist from the resource arrays. A template holding
     * folder, modes and id is handed over through the static setCurrentPlaylist, the manager saves
     * the result to the JSON file after expanding, and the outcome arrives as PLAYLIST_EXPANDED or
     * as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580582273_39f63df624_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audioplayer_1580582273_39f63df624/playlist_2";
        expander.advanceType = Playlist.AdvanceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The template is set before startService, so it is in place when the manager starts; it
        // travels through the static setter, not the intent.
        Audioplayer_1580582273_39f63df624_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580582273_39f63df624_track_files);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580582273_39f63df624_track_titles);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580582273_39f63df624_track_descriptions);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580582273_39f63df624_track_types);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580582273_39f63df624_playlist.json");
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshProgress();
    }

    /**
     * Attaches the playlist to the list. It creates the adapter once and afterwards only swaps its
     * playlist, then restores the scroll position and runs the one-time auto-play under the same
     * rules as the service connection callback.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580582273_39f63df624));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Without a service yet, the flags stay set, and onServiceConnected performs the auto-play
        // instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is idle or paused on another list; a
                // service paused on this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Reached on both paths once a service exists, so the first-track flag is cleared even
            // when a specific track was chosen.
            autoPlayFirstTrack = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects a track and asks the service to play it. The local index moves even when nothing
     * else happens; playback starts only when the adapter has an item at that position and a
     * service instance exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            // The service is given this list and told to play the track by index, with caching off
            // for this play.
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view reference makes updatePlaybackUi overwrite the title with
            // the service's now playing text.
            trackTitleText = null;
            // After the connection was lost, the same play intent is used to bind again; the bar
            // is then refreshed from onServiceConnected instead of here.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private SharedPreferences getPreferencesStore() {
        // A named store for shuffle and repeat choices, read the same way by every instance. The
        // list position uses getPreferences instead.
        return getSharedPreferences("com.ixlerel.dev8332.app136728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local list and the indicator, then persists it
     * under REPEAT_MODE with a synchronous commit. The menu passes no message, so only the button
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then persists it under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled again only when its order differs from the local one,
            // or when there is no local list; when the orders already match, it keeps that order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPreferencesStore();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * loadRepeatModePref returns null only when no preferences store is available, because it
     * defaults to OFF. The stored mode therefore wins, and the playlist and the service are
     * consulted only when there is no store.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored value, defaulting to SEQUENTIAL, then the playlist,
     * then the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getPreferencesStore();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences preferences = getPreferencesStore();
        // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode name.
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 if none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and it is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are stored alongside it in the activity's
                    // private preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class overload receives the inflater and the menu that is already inflated.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleModeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatRes = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatRes = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatRes = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(repeatRes);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This screen reports no current track for this action, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries need a playlist; without one, the item goes to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text priority: first the service's now playing text (unless it is the no_track
            // text) plus the URI of a remote current item, then the local current item, then the
            // app name. Example: "Song A" playing from a remote item gives listening_to("Song A")
            // followed by a space and the URI.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                // An empty text falls back to the app name for this screen.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries report false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent whatever list the service plays.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when a service instance exists and holds a list that isSameAs this screen's; most
     * controls act on the service only then.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem contextAudioItem = playlist.getItem(position);
            if (contextAudioItem != null) {
                contextMenu.setHeaderTitle(contextAudioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareItemEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Group 6 remembers the item and shows progress dialog 3, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem infoAudioItem = playlist.getItem(itemId);
                if (infoAudioItem != null) {
                    trackInfoItem = infoAudioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Settings write access is checked first. Without it, the user is sent to the system
            // settings screen, and onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if (shareItemEnabled) {
                    if (playlist != null) {
                        AudioItem shareAudioItem = playlist.getItem(itemId);
                        if (shareAudioItem != null) {
                            String text = buildShareText(shareAudioItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Group 11 downloads, then plays. A PLAY intent carrying the track index, player type,
            // playlist id, manager prefix, title and a pending load intent for the saved playlist
            // is wrapped in a PendingIntent and handed to the download. Live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem playAudioItem = playlist.getItem(itemId);
                    if (playAudioItem != null && playAudioItem.isDownloadable() && !playAudioItem.type.isLiveStream()) {
                        // Separate request codes from RequestCodes.next keep this PendingIntent
                        // distinct from the load PendingIntent and from earlier ones.
                        int requestCode = RequestCodes.next();
                        String title = playAudioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev8332.app136728.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580582273_39f63df624_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TITLE", title);
                        Intent loadIntent = Audioplayer_1580582273_39f63df624_PlaylistManager.createLoadIntent(this, "Audioplayer_1580582273_39f63df624_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service, the download is queued directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(playAudioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", playAudioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Group 12 only downloads; the fallback intent sets AUTOPLAY to false.
            case 12:
                if (playlist != null) {
                    AudioItem cacheAudioItem = playlist.getItem(itemId);
                    if (cacheAudioItem != null && cacheAudioItem.isDownloadable() && !cacheAudioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(cacheAudioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", cacheAudioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Group 13 cancels a download and needs a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem canceledAudioItem = playlist.getItem(itemId);
                    if (canceledAudioItem != null)
                        audioCacheService.cancelDownload(canceledAudioItem.uri);
                }
                break;

            // Groups 14 and 15 both play the track at this position.
            case 14:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Group 16 pauses only when the service plays this list and this position is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
                }
                break;

            // Group 17 stops under the same condition as pause.
            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
                }
                break;

            // Group 18 rewinds a track. For the current track of the list being played, the
            // service seeks to 0 and the cache position is reset; for any other track only the
            // cache position is reset, which needs the cache service. The list is redrawn when
            // anything changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean notifyAdapter = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setIndex(playlist.getUri(itemId), 0);
                        notifyAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setIndex(playlist.getUri(itemId), 0);
                        notifyAdapter = true;
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                    }
                }
                break;

            // Group 19 deletes the cached file through the bound service or, without one, through
            // a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem deleteAudioItem = playlist.getItem(itemId);
                    if (deleteAudioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(deleteAudioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI",
                                deleteAudioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Checks the storage write permission, then sets the sound. Without permission, it shows a
     * rationale dialog or asks directly, using the menu type (1 to 3) as the request code so
     * onRequestPermissionsResult can finish the job. With permission, type 3 maps to 4, the alarm
     * code getRingtoneTypeName expects.
     */
    private void requestRingtonePermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                // -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE;
                                // declining drops the pending request.
                                case -2:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    return;

                                case -1:
                                    // pendingRingtoneType was set above, so the request code is
                                    // the menu type.
                                    ActivityCompat.requestPermissions(Audioplayer_1580582273_39f63df624.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    return;

                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    return;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case 1:
                setRingtoneOrSound(itemIndex, 1);
                break;

            case 2:
                setRingtoneOrSound(itemIndex, 2);
                break;

            case 3:
                setRingtoneOrSound(itemIndex, 4);
                break;

            default:
                break;
        }
        // Reached only with permission: the pending request is done.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; dismissing
     * with back runs the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types from requestRingtonePermission. Only the first
        // grant result is checked.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, so a denial leaves nothing waiting.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains why write settings access is needed and, on OK, opens the system screen for this
     * package with request code 50. The pending type and position stay set for onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRingtoneType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;

                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev8332.app136728"));
                        startActivityForResult(intent, 50);
                        return;

                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before Android M there is no runtime write settings permission, so access counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives fetched info. Task state is cleared at once; the dialog swap then runs on the
     * handler: progress dialog 3 is removed so it is rebuilt next time, the fields are filled, the
     * scroll resets to the top, and info dialog 2 opens.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusPage(item.uri);
                }
            });
        }
    }

    /** Before the fetched track info is shown: the fetch is over. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info fields were filled: the dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Just before the track info dialog shows; this screen fetches no image. */
    void cancelGetImageTask() {
    }

    /**
     * True for a non-null URI that differs from lastBad7Html. Example: with lastBad7Html null, any
     * URI gives true; a null URI gives false.
     */
    private boolean isNewStatusPage(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Builds the two managed dialogs: 2 shows the inflated track info view with an OK button, and
     * 3 is an indeterminate progress dialog for the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the info dialog either way clears the flag, so the dialog is not
                        // restored.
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
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so its next showing is rebuilt; with no task running, cancelling only
                        // closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing, including the automatic one after recreation, so the dialogs
        // are filled from the fields rather than from arguments.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section follows the same rule: a non-empty value shows the heading, line view
            // and text; otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog lays out its
                        // content.
                        final ScrollView innerScrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (innerScrollView != null) {
                            innerScrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    innerScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch when prepared. A live stream fetches its status page only
            // when isNewStatusPage allows; otherwise a fallback runnable is posted. Assets are
            // opened through the asset manager, and other items are read as files.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewStatusPage(item.uri)) {
                        trackInfoItem = item;
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audioplayer_1580582273_39f63df624_TrackInfoLoadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    handler.post(new Audioplayer_1580582273_39f63df624_TrackInfoFallback(this, item));
                    return;
                }
                trackInfoItem = item;
                TrackInfoCallback infoListener = new Audioplayer_1580582273_39f63df624_TrackInfoListener(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder Audioplayer_1580582273_39f63df624/playlist_2 and URI
                        // a.mp3 give Audioplayer_1580582273_39f63df624/playlist_2/a.mp3; a null or
                        // empty folder leaves a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1580582273_39f63df624_TrackInfoErrorToast(this));
                        }
                        return;
                    }
                }
                FileTrackInfoTask fileTask = new FileTrackInfoTask(infoListener);
                trackInfoTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch: the progress dialog is removed and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audioplayer_1580582273_39f63df624.this, R.string.unable_to_read_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write settings screen, the request resumes with the storage permission
        // check when access is now granted, and is dropped otherwise; the result code is not used.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // No TelephonyManager counts as telephony. Phone type 0, PHONE_TYPE_NONE, means no
        // telephony, for example on a tablet without a cellular radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Validates in order: mounted external storage, a playlist, a valid item, not a live stream,
     * and telephony for a ringtone (type 1). Each failure shows its own toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneOrSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                else
                    audioItem = null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the sound type used by setRingtoneOrSound: 1 is ringtone, 2 notification, 4 alarm; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        if (type != 4) {
            switch (type) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present, adds the URI for remote
     * items, and falls back to the URI when there is no title. The result is wrapped in
     * listening_to even when the item is null.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title Song, artist A, no album and year 1999 give Song (A, 1999);
                    // only album X gives Song (X).
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A remote item appends a space and its URI after the title.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Handles the bar's buttons. Play hands this list to the service and plays its current index.
     * Prev and next go to the service only when it plays this list; otherwise they move the local
     * index and redraw without playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is requested.
                intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * Shows progress in the refresh item if it exists; otherwise it remembers the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenActionReady = false;
            return;
        }
        startProgressWhenActionReady = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenActionReady = false;
    }

    private void updatePlaybackUi() {
        // Re-finds the seek bar on every call because onStop clears it. The bar is live only while
        // the service plays this list; otherwise every control is reset to the no track state.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service text when the view reference was
                    // dropped, when no status is recorded, or when the status is the no_track
                    // text.
                    if (trackTitleText == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-a-second seekBarUpdater while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it plays this list; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTextBlink();
            // The rows are redrawn for the no track state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON playlist, with maxAge as its maximum age in
     * milliseconds. The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.action.LOAD", null, this, Audioplayer_1580582273_39f63df624_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580582273_39f63df624_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.action.SAVE", null, this, Audioplayer_1580582273_39f63df624_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580582273_39f63df624_playlist.json");
        // As in expandPlaylist, the list to save is handed over through the static setter before
        // the service starts.
        Audioplayer_1580582273_39f63df624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Active shuffle uses the full control colour; sequential or any other mode uses the dimmer
     * secondary colour and the plain shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the full control
     * colour, OFF the secondary one. For ALL_TRACKS the second setColorFilter replaces the first,
     * so the final tint is controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(DisplayUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast instance is reused for every message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found lazily and cached; if it is missing, the call changes nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    /**
     * The text is recorded in statusText before the view lookup, so it is kept even without a
     * view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null)
            trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    /**
     * Acts only once currentTimeText has been found, and it forces the text visible, since
     * stopping may land on the hidden phase.
     */
    private void stopTextBlink() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // True when the cached file recorded for a cache entry still exists on disk.
    private boolean cachedFileExists(String fileName) {
        // False without a cache service or with an empty name; the full path comes from the
        // service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void fillTrackInfo(AudioItem item, StreamStatus info) {
        // StreamStatus.empty() is compared by identity and serves as the no-metadata marker.
        if (info != null && info != StreamStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, a blank line, then Tune.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five text rows: online or offline by status, current and unique listeners, peak,
            // maximum, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info here carries no artist, album or year, so those sections are hidden; the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Zeroes the seek bar and the time label, looking the bar up again if onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startTextBlink() {
        if (blinkController != null)
            blinkController.start();
    }

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void mergePlaylist(Playlist loadedPlaylist) {
        // Callers assign the loaded list to playlist before calling, so playlist and
        // loadedPlaylist are the same object here.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list is not equal to it but isSameAs it, the service's
                // current track is located in the loaded list: the service list's own index if its
                // item still matches the current item, else a search by item, then by URI.
                // Example: the service list's index is -1 and its current item sits at 5 in the
                // loaded list, so the index becomes 5. A service list of another playlist returns
                // without a hand-over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index))
                        loadedPlaylist.setCurrentIndex(index);
                }
                // The loaded list takes over the service's player state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Always returns true.
     */
    private static boolean shouldRefreshPlaybackUi() {
        return true;
    }

    /**
     * Always returns false.
     */
    private static boolean isUpdateSkipped() {
        return false;
    }

    /**
     * Always returns true.
     */
    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Always returns false, so every setCacheEnabled call in this class passes false.
     */
    private static boolean isCacheRefreshNeeded() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type name; getAnalyticsEventName builds audio_event from the same word.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty body: when the user leaves, no code runs here, not even the base class version.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; its handler compares the action with both
     * and changes nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED install the manager's current playlist
     * with the stored modes, merge it into the service and reattach the adapter; LOADED also saves
     * and refreshes the bar. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING
     * status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean syncService = true;
            if (loaded) {
                // syncService stays true when a service exists and holds either no list or one
                // that isSameAs the old local list. It is computed before playlist is replaced, so
                // it compares against the list shown until now; a true value also guarantees that
                // audioService is non-null below.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    syncService = false;
                // The modes are read before playlist changes, so the stored preference, not the
                // incoming list, decides them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1580582273_39f63df624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded list is written back at once with the applied modes.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // shouldRefreshPlaybackUi returns true, and the bar is refreshed for the new
                    // list.
                    shouldRefreshPlaybackUi();
                    updatePlaybackUi();
                    isUpdateSkipped();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startTextBlink();
                    isCacheRefreshNeeded();
                }
                return;
            }
            if ("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sync rule as for a loaded list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    syncService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audioplayer_1580582273_39f63df624_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCacheRefreshNeeded();
                }
                // Progress is hidden whether or not the manager supplied a list.
                hideRefreshProgress();
                return;
            }
            // In effect this matches only ERROR. PlaylistStatus.valueOf throws if the STATUS extra
            // is not a status name, and only ERROR_EXPANDING changes the screen.
            if (!"com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev8332.app136728.Audioplayer_1580582273_39f63df624.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusExtra = intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusExtra);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its handler only calls isCacheRefreshNeeded, which returns false.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheRefreshNeeded();
        }
    }

    /**
     * Applies AudioService broadcasts, ignoring all of them while the service plays a list other
     * than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException; an unknown name
                // throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    // Preparing shows pause early, clears the position and takes the service's now
                    // playing text as the title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and blanks the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing redraws everything from the service, which also restarts the seek
                    // bar loop.
                    case Playing:
                        shouldRefreshPlaybackUi();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTextBlink();
                        break;

                    default:
                        break;
                }
                // Any state change redraws the rows.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
                return;
            }
            // The position extra defaults to 0 when absent; without a seek bar, nothing is
            // updated.
            if ("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                isUpdateSkipped();
                return;
            }
            // An empty or missing text becomes the no_track text. A non-empty text is blanked
            // while the service is stopped and the title is not no_track, matching the Stopped
            // handling.
            if ("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR sets its message as the title; TRACK_CHANGED passes through without
            // action.
            if (!"com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev8332.app136728.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service plays, returning whether any entry changed. The activity field has to
     * be set before execute, since every access in the task goes through it.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audioplayer_1580582273_39f63df624 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the adapter is redrawn only after a pass that changed
            // something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and reads the activity's fields directly; each loop checks
            // isCancelled before every item.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent has no effect below, since
                    // each use of it also checks playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // File check: an entry marked available whose file is gone, or any
                                // available entry while caching is disabled, is marked incomplete.
                                // An entry still DOWNLOADED but not marked available becomes
                                // complete if its file exists, and NONE otherwise.
                                if (cacheItem.fileAvailable) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setCompleted(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With resume-queued enabled, QUEUED downloadable non-stream items
                                // are queued again. A PLAYING or STREAMING status on a row that is
                                // not the service's current track becomes STOPPED.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(playlistItem.uri, false);
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the row is
                            // left unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.fileAvailable) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                        activity.audioCacheService.setCompleted(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
