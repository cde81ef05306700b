/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and forwards play, pause, stop, next, previous and seek requests to a
 * bound AudioService as intents. Expandable playlists go through the PlaylistManager service,
 * whose load, expand and save results come back as local broadcasts; these replace the playlist
 * field, resync the service and rebuild the adapter. A fixed playlist is built straight from
 * resource arrays in onCreate. The service binding and three broadcast receivers are set up in
 * onStart and removed in onStop, so UI code that reads audioService null-checks it. Context menu
 * entries set tracks as ringtone, notification or alarm sound after a write-settings then storage
 * permission chain, share tracks, manage downloads and open a track info dialog filled by
 * background tasks.
 */
package com.ixlerel.dev8332.app136728;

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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Acts as its own listener for the control buttons, for playlist row clicks and context menus, and
 * for toolbar callbacks, so every user action on the screen lands in a method of this class and
 * works on the shared fields below.
 */
public class Audioplayer_1580583083_c0b1f04571 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
               AndromoActivity.SwatchReadyListener, AndromoActivity.ToolbarLoadListener {
    private static final boolean defaultEnabled = true;
    private int controlsColor;

    /**
     * Supplies the parent class names from a string array resource, read fresh from Resources on
     * each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to one static ReachabilityHelper shared by every instance of this screen, passing
     * the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580583083_c0b1f04571_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Has an empty body and does not call super, so leaving the screen through the home button
     * runs no parent behaviour here.
     */
    protected void onUserLeaveHint() {
    }

    /**
     * Runs the parent's delayed ad step first, then loads a content ad into contentAdLayout;
     * onCreate also loads one into the same layout at creation.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Layout hook: audio_main must contain the recycler view, which onCreate uses without a null
     * check; every other control id is looked up with a null check and may be absent.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The layout manager and recycler are also read by the scroll save and restore helpers and by
     * CacheSyncTask; saveScrollPosition skips its work while layoutManager is null.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. The PlaylistManager broadcasts replace it whole, and
     * onServiceConnected may make it the very object the AudioService holds, so changes to its
     * index or modes can then reach the service directly.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means not yet resolved; onCreate fills it from AppConfig, and both share paths use it to
     * fetch the app name for their fallback text.
     */
    int screenIndex = -1;
    /**
     * Holds which sound action waits for permission (1 ringtone, 2 notification, 3 alarm) while
     * the confirm dialog, the system settings screen or the permission prompt is open; -1 means
     * none, and every end of that chain resets it.
     */
    private int permissionRequestCode = -1;
    /**
     * Despite the name, holds the playlist position of the track waiting for permission, paired
     * with permissionRequestCode; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Set true when the activity hands over state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Tints for the controls; these starting values stay only until applyToolbarColors finds a
     * toolbar theme or receives a non-white colour.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913;
    /**
     * Visibility the next blink tick applies to the elapsed-time text; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * True only for expandable playlists; decides in onCreateOptionsMenu whether the refresh item
     * stays in the menu, and survives rotation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the track arrays describe a playlist that PlaylistManager must load or expand,
     * rather than one built straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from the notification; cleared once
     * onServiceConnected or setupAdapter has made its one playback attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set only while needRefreshAction keeps the refresh item; null otherwise, which makes
     * startRefreshAnimation defer its work.
     */
    private MenuItem refreshMenuItem;
    /**
     * The item whose info dialog is being prepared; it survives rotation under the key
     * GettingTrackInfo, and onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    private AudioItem pendingTrackInfoItem;
    private AudioCacheService audioCacheService;
    /**
     * Set when the binding connects; it keeps its reference after a disconnect and is cleared only
     * in onDestroy, so most code null-checks it rather than reading serviceBound.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean defaultShareEnabled = true;
    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no default display is
     * returned.
     */
    private int rotationAtCreate = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it wins over
     * the generic auto-play of track 0 and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * The running fetch for the info dialog; cancelled by the progress dialog's cancel and by
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isNewStatusPage: a match makes onPrepareDialog skip the
     * network lookup. Declared volatile so a write from another thread is seen by the UI thread;
     * it is kept across rotation.
     */
    volatile String lastBad7Html;
    // Track info dialog -----------------------------------------------------
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text; captured in onSaveInstanceState and applied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;       // AudioItem title plus song/program title
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription; // AudioItem description
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource cacheSource;
    /**
     * One Toast reused by showToast, so a quick run of mode changes replaces the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once the bind made in onStart or playTrackAt completes. It
        // refreshes the controls, then reconciles playlists: a service with none gets ours; a
        // service already on an equivalent one makes ours point at the service's instance;
        // otherwise the service keeps its own. Last it makes any pending auto-play attempt, which
        // setupAdapter also tries, so whichever of binding and playlist arrival finishes last
        // starts playback.
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            // The binder carries a reference to the service object; later steps still null-check
            // audioService.
            audioService = (AudioService) ((ServiceBinder) baseBinder).serviceRef.get();
            serviceBound = true;

            // Refresh first so the seek bar, times and play/pause buttons reflect the service
            // before any auto-play changes its state.
            updatePlaybackState();

            // A service already paused on this playlist makes the elapsed time blink, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by ours, with player type 0 and
                // caching off.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audioplayer_1580583083_c0b1f04571.this.playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                } else if (Audioplayer_1580583083_c0b1f04571.this.playlist.isSameAs(playlist)) {
                    Audioplayer_1580583083_c0b1f04571.this.playlist = playlist;
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);

                    PlaylistAdapter adapter;
                    adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A track index from the launching intent takes precedence over generic auto-play.
                // Either plays only when the service is stopped, or paused on another playlist.
                // Both flags are cleared so a later reconnect does not start playback again.
                boolean canStart = audioService.isStopped() || audioService.isPaused()
                        && !Audioplayer_1580583083_c0b1f04571.this.playlist.isSameAs(audioService.getPlaylist());
                // canStart groups as stopped || (paused && other playlist), because && binds
                // before ||. Example: paused on this same playlist gives false, so reconnecting
                // never restarts a track the user paused here; stopped gives true whatever
                // playlist the service holds.
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the saved modes, falling back to playlist or service
            // values only when no preferences object is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };
    private boolean cacheBound;
    /**
     * Connection for the cache service: on connect it selects the shared audio_cache.dat file
     * first and then starts a merge load of this screen's own cache file; a disconnect clears
     * cacheSource as well as the flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.startMergeLoad("Audioplayer_1580583083_c0b1f04571_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSource = null;
        }
    };
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * seekBar and titleView are set to null in onStop so they are looked up again later;
     * progressUpdater stops rescheduling itself while seekBar is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved across
     * rotation and compared with the no_track string to decide whether a new title may overwrite
     * it.
     */
    private String statusText;

    /**
     * Each run flips the elapsed-time view between visible and invisible, giving a blinking time
     * while playback is paused. It is started on the Paused state and stopped through
     * stopBlinking, which also leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Created with the activity, so it posts onto the main thread's looper; used to move dialog
     * and toast work there from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays: each run copies the position into the seek
     * bar and elapsed time, and re-posts itself on the seek bar only if isPlaying is still true,
     * so a pause or stop ends the chain by itself.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning early without re-posting also ends the chain when the service is gone or
            // onStop has dropped the seek bar.
            if (null == audioService) return;
            if (null == seekBar) return;
            int position = audioService.getCurrentPosition();
            // -1 marks an unknown position; the seek bar clamps it to its minimum and the label
            // shows 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        };
    };
    // -------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the stub is inflated before any control lookup, the recycler is
        // configured before a playlist can be attached, and saved state is restored before the
        // playlist step reads showingTrackInfo and pendingTrackInfoItem to choose a max age.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580583083_c0b1f04571_activity_title);

        // Swaps the music_controls stub for the controls layout; setInflatedId(NO_ID) lets the
        // inflated root keep its own id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields because setPlayButtonsVisible toggles them on every state
        // change; a missing button simply gets no listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Shuffle and repeat indicators use the same click handler, which cycles their modes.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself, so it can skip a full relayout on
        // each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (screenIndex == -1) {
            screenIndex = AppConfig.getScreenIndex(this);
        }

        // Restores what onSaveInstanceState wrote, under the same keys. A saved status text goes
        // back on the title straight away, before the service can send a new one.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play happens only on a fresh launch that did not come from the notification: a
        // rotation restores state, and a notification tap returns to playback already under way.
        // The intent's track index is read in every case.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When PlaylistManager is not already loading, the playlist source is chosen here;
        // otherwise the result arrives later as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        if (!Audioplayer_1580583083_c0b1f04571_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580583083_c0b1f04571_track_types, R.array.Audioplayer_1580583083_c0b1f04571_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or open info dialog asks for a max age of 0; otherwise 86,400,000 ms,
                // one day.
                long maxAgeMillisecs = showingTrackInfo || pendingTrackInfoItem != null ? 0 : 86400000L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Fixed playlist: built synchronously from the four resource arrays with the
                // shared folder path, automatic advance and the saved modes. Its id is the class
                // name, so every rebuild of this screen yields the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audioplayer_1580583083_c0b1f04571/playlist_3";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audioplayer_1580583083_c0b1f04571_track_files,
                                                  R.array.Audioplayer_1580583083_c0b1f04571_track_titles,
                                                  R.array.Audioplayer_1580583083_c0b1f04571_track_descriptions,
                                                  R.array.Audioplayer_1580583083_c0b1f04571_track_types);
                resourceExpander.advanceType = Playlist.AdvanceType.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment: both flags take the same value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580583083_c0b1f04571_track_types, R.array.Audioplayer_1580583083_c0b1f04571_track_files);
            }

            // An expansion already running shows the refresh spinner, or defers it until the menu
            // exists.
            if (Audioplayer_1580583083_c0b1f04571_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow the user to press the hardware volume buttons to affect playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content ad loaded at creation; onDelayedAdLoad loads into the same layout again.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotationAtCreate = display.getRotation();
        }

        // White asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Colours the controls. White is a sentinel meaning take the primary colour from the toolbar
     * theme's text colour; any other value is used as is. The secondary colour is derived from the
     * primary through the theme, or equals it when the theme attribute is 0. Play, pause,
     * previous, next, title and both times get the primary colour; shuffle and repeat get the
     * secondary one, which the indicator updates later swap for the primary when a mode is on.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int toolbarTheme = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = DisplayUtils.getTextColor(DisplayUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // Secondary defaults to primary, kept when the toolbar theme attribute resolves to 0.
        secondaryColor = primaryColor;
        int toolbarTheme = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = DisplayUtils.getSecondaryTextColor(DisplayUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Accepts updates of the custom action bar colors
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // A white swatch leaves the controls background alone; any other colour paints
        // music_controls. Icons and text are tinted from the dark swatch colour, where white again
        // falls back to the theme.
        if (primaryColor != Color.WHITE) {
            controlsColor = primaryColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColors(primaryDarkColor);
    }

    /**
     * Builds the event name from a fixed word: "Audio".toLowerCase() + "_event" gives
     * "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the AudioService at most once per start, registers the three local broadcast receivers
     * at most once, then refreshes the controls; onStop undoes each step, so the two must stay
     * paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindingPending blocks a second bind while the first has not connected yet; both flags
        // are cleared together in onStop.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Register a receiver to provide feedback from the AudioService
        if (audioServiceReceiver == null) {
            // Service feedback: state, now-playing text, position, track change and error
            // broadcasts, all delivered through the LocalBroadcastManager.
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev8332.app136728.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Results from SetRingtoneService after setAsSound starts it.
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Register a receiver to provide feedback from the PlaylistManager
        if (playlistReceiver == null) {
            // PlaylistManager results for this screen; each action name embeds this screen's
            // prefix, and the filter matches exact action names.
            IntentFilter managerFilter = new IntentFilter("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, managerFilter);
            }
        }
        // Refreshes the controls now; onServiceConnected refreshes them again once the bind
        // completes.
        updatePlaybackState();
    }

    /**
     * Only expandable playlists act on restart. A manager status of EXPANDED runs the expansion
     * again; SAVED reloads the saved file with a one-day max age; any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audioplayer_1580583083_c0b1f04571_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list scroll and playlist state while the screen is still visible; retainingConfig is
     * reset for the next configuration change.
     */
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Mirrors onStart: saves an expandable playlist, cancels the cache task, unbinds, unregisters
     * every receiver and drops cached views, so the next onStart starts from a clean state.
     */
    public void onStop() {
        super.onStop();

        // Saved only when the manager reports it is not busy; savePlaylist hands it the current
        // playlist object.
        if (playlistExpandable && !Audioplayer_1580583083_c0b1f04571_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending is unbound too; bindingPending is cleared as well, so the next
        // onStart binds again.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // Receivers are set to null after unregistering so the null checks in onStart register
        // them again.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null titleView also tells updatePlaybackState to replace the title on the next
        // refresh.
        titleView = null;
        // progressUpdater ends its polling chain on its next run once seekBar is null.
        seekBar = null;
        // The refresh spinner is dropped and startProgressWhenReady is cleared too.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the pending item; audioService is cleared before
     * super runs.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that state is being retained for a configuration change; onPause clears the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info dialog's scroll is taken from its live
     * ScrollView only while the dialog is showing; otherwise TrackInfoScrollY is not written and
     * onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only calls super; every restored field is read in onCreate instead.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks PlaylistManager to expand the playlist from the four resource arrays and write the
     * result to the playlist JSON file. A Playlist holding only folder, modes and id is placed in
     * the manager first; the arrays travel as resource ids in the intent. The result comes back as
     * PLAYLIST_EXPANDED, whose handler stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent;
        playlistIntent = new Intent(
                                "com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.action.EXPAND",
                                null,
                                getApplicationContext(),
                                Audioplayer_1580583083_c0b1f04571_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audioplayer_1580583083_c0b1f04571/playlist_3";
        expander.advanceType = Playlist.AdvanceType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audioplayer_1580583083_c0b1f04571_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580583083_c0b1f04571_track_files);
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580583083_c0b1f04571_track_titles);
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580583083_c0b1f04571_track_descriptions);
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580583083_c0b1f04571_track_types);
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580583083_c0b1f04571_playlist.json");
        // The EXPANDED broadcast handler, unlike the LOADED one, does not call savePlaylist.
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list: creates the adapter on first use, else swaps its
     * playlist, then restores the saved scroll. With both a playlist and a service reference it
     * makes the same single auto-play attempt as onServiceConnected, so whichever finishes last
     * starts playback. Example: AutoPlayTrack 2 with the service stopped plays track 2; paused on
     * this same playlist, nothing plays and the request is still used up.
     */
    private void setupAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580583083_c0b1f04571));
        } else {
            PlaylistAdapter adapter;
            adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as canStart: stopped || (paused && not the same playlist).
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, return early and leave the flags as they are.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            // Cleared after either attempt so a later call cannot auto-play again.
            autoPlayPending = false;
        }
    }

    /**
     * Invoked by RecyclerView adapter when list item clicked
     *
     * @param position Selected track position
     */
    @Override
    public final void onItemClick(int position) {
    	// Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
    	if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays one row: moves the local playlist cursor, then, only if the adapter returns an item
     * and a service reference exists, hands the playlist to the service and sends its play action
     * with the track index. If the service is not bound it also binds with the same intent;
     * otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter;
        adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);

            Intent startIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropping the cached title view makes the next updatePlaybackState replace the title
            // with the new track's text.
            titleView = null;
            if (!serviceBound) {
                // The bind is marked pending so onStart does not bind again and onStop unbinds it.
                bindingPending = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Named file shared by the repeat and shuffle modes; the scroll position lives in the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.ixlerel.dev8332.app136728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference, written with commit so it is stored before returning. A null
     * or empty text shows no toast, which keeps the menu path silent while the button path
     * announces the change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }
    /**
     * Applies a shuffle mode to the local playlist, reshuffling it when turned on, then to the
     * service's playlist, which is reshuffled only when there is no local list or hasSameOrder
     * reports the two orders differ. The indicator and the PLAYLIST_MODE preference follow; the
     * text works as in setRepeatMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Saved preference first, then the playlist, then the service, then OFF. loadSavedRepeatMode
     * returns OFF rather than null whenever the preferences object exists, so the later fallbacks
     * apply only when getSharedPreferences gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Stored strings come from mode.name(), so valueOf gets a constant name; any other stored
     * string would make valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Reads the PLAYLIST_MODE key written by setShuffleMode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row, plus the playlist's player state and current index.
     * -1, returned when no row is completely visible, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * Pins the share item as an always-visible icon when sharing is on, keeps the refresh item
     * only for expandable playlists, and starts a deferred refresh spinner now that the item
     * exists. Removing refresh sets refreshMenuItem to null so later spinner requests are deferred
     * again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (defaultShareEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item matching the current modes each time the menu opens. Any shuffle mode
     * other than SEQUENTIAL checks on; any repeat mode other than ONE_TRACK or ALL_TRACKS checks
     * off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeItem;
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleModeItem = shuffleModeSubMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode currentRepeatModeItem = getRepeatMode();
                int checkedId;
                switch (currentRepeatModeItem) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(checkedId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns handled || super, so an item left unhandled still reaches the parent. The three
     * repeat items count as handled only when a playlist exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Scroll is saved before the list is replaced by the expansion result.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Always answers with the no_current_track message.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Builds the share text in priority order: the service's now-playing text, unless
            // empty or equal to no_track, with a remote item's URI appended after a space; else
            // the local current item through getNowPlayingText; else listening_to with the app
            // name. Example: a service playing remote item u with text T gives listening_to
            // formatted with T, then a space and u.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, leaving the app-name
                    // fallback.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when a service reference exists and plays a playlist isSameAs ours; it gates
     * progress updates and service broadcasts, and decides whether previous and next go to the
     * service or move only the local cursor.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /*
     * Opportunity to modify context menus before they're shown.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
        // Encodes each entry as group id = action and item id = track position, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Nothing is added for an invalid index. The ringtone entry also needs telephony, since
        // setAsSound refuses ringtones without it.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Add an info item to the context menu for this specific playlist item
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    // Add a generic header to the context menu
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track position; an item id of -1
     * goes to the parent. Groups 11 to 19 handle downloads, cache and transport. Every matched
     * case returns true, even when its flag or a missing playlist makes it do nothing.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean handled = false;
        switch (item.getGroupId()) {
            case 1: { // Set as ringtone
                if (ringtoneEnabled) {
                    // Settings already writable: go straight to the storage permission step.
                    // Otherwise the system write-settings screen opens first and onActivityResult
                    // resumes with the stored request.
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, position);
                    } else {
                        requestWriteSettingsFor(1, position);
                    }
                }
                break;
            }
            case 2: { // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, position);
                    } else {
                        requestWriteSettingsFor(2, position);
                    }
                }
                break;
            }
            case 3: { // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, position);
                    } else {
                        requestWriteSettingsFor(3, position);
                    }
                }
                break;
            }
            case 4: { // Send to
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            String message;
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message;
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: { // Show info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }
            // Builds a PLAY intent for AudioService carrying the track index, player type 0,
            // playlist id, the manager's action prefix and the title, plus a PendingIntent that
            // reloads the playlist JSON. The PLAY intent is wrapped in a PendingIntent the cache
            // fires after the download, sent through the bound cache service or, when unbound, in
            // a DOWNLOAD intent.
            case 11: { // Download and play
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams are queued; others are
                        // ignored.
                        boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                        if (canDownload) {
                            final String fileTitle = audioItem.title;
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(); PendingIntents with equal intents and the same
                            // code would be one token, since extras are not compared.
                            int pendingId = RequestCodes.next();
                            final Intent autoDownloadedIntent = new Intent(
                                    "com.ixlerel.dev8332.app136728.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            autoDownloadedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", position);
                            autoDownloadedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoDownloadedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoDownloadedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580583083_c0b1f04571_PlaylistManager.getActionPrefix());
                            if (fileTitle != null && !fileTitle.isEmpty()) {
                                autoDownloadedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TITLE", fileTitle);
                            }
                            Intent playlistIntent = Audioplayer_1580583083_c0b1f04571_PlaylistManager.loadIntent(this, "Audioplayer_1580583083_c0b1f04571_playlist.json");
                            PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                            autoDownloadedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                            // This local shadows the autoPlayPending field, which is left
                            // unchanged here.
                            PendingIntent autoPlayPending = PendingIntent.getService(this, pendingId, autoDownloadedIntent, 0);
                            if (autoPlayPending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayPending);
                                } else {
                                    Intent queuedIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    queuedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", audioItem.uri);
                                    queuedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", true);
                                    queuedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(queuedIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                String text = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Same eligibility test as group 11, without auto-play.
            case 12: { // Download
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        boolean canDownload = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                        if (canDownload) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false);
                            } else {
                                Intent queuedIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queuedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", audioItem.uri);
                                queuedIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", false);
                                startService(queuedIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the track.
            case 14: { // Play
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: { // Play
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; other rows are ignored.
            case 16: { // Pause
                boolean playThis = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        playThis = true;
                    }
                }
                if (playThis) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);

                    Intent playIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(playIntent);
                }
                break;
            }
            case 17: { // Stop
                boolean playThis = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        playThis = true;
                    }
                }
                if (playThis) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);

                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Rewinds a track: the service's current track is sought to 0 and its cache index
            // reset; any other row only has its cache index reset, which needs the cache service.
            // The rows are redrawn when something changed.
            case 18: {
                boolean stopped = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(position), 0);
                        }
                        stopped = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(position), 0);
                            stopped = true;
                        }

                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19: { // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Runs the sound action once storage write permission is present. Code and position are stored
     * first, because the rationale dialog, the system prompt and onRequestPermissionsResult all
     * finish later. Without permission: a rationale dialog whose OK asks with the stored code, or
     * an immediate request. With permission: setAsSound runs now and the stored pair is reset.
     */
    private void requestStoragePermissionFor(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener modeListener;
                modeListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Uses the stored field, since this click can come long after the call
                            // that set it.
                            case DialogInterface.BUTTON_POSITIVE: { // Authorize
                                ActivityCompat.requestPermissions(Audioplayer_1580583083_c0b1f04571.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            // Cancel, neutral and any other button drop the pending request; the
                            // default label's place in the switch does not change matching.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL: {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener;
                // Back or an outside touch also drops the request.
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(text,
                                  modeListener,
                                  cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes map to sound types: 1 ringtone, 2 notification, 3 alarm; other codes do
            // nothing.
            switch (requestCode) {
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text)
                  .setPositiveButton(android.R.string.ok, listener)
                  .setNegativeButton(android.R.string.cancel, listener)
                  .setOnCancelListener(cancelListener)
                  .create()
                  .show();
    }

    /**
     * Codes 1 to 3 run the stored track position with the matching sound type when the first
     * result is granted; an empty result array counts as denied. Other codes go to the parent. The
     * stored pair is reset in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do the ringtone task
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, do the ringtone task
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks for the write-settings permission through a confirm dialog; OK opens the system screen
     * for this package with request code 50, which onActivityResult handles. Cancel, neutral or
     * dismissal reset the stored pair.
     */
    private void requestWriteSettingsFor(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingRingtoneType = position;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener authListener;
        authListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: { // Authorize
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev8332.app136728"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEUTRAL: {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener;
        cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(text, authListener, cancelListener);
    }
    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the answer is always
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /** Before the fetched track info is shown: the fetch is over. */
    void clearTrackInfoTask() {
        // Same reset as the start of showTrackInfo.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** The track info fields were filled: the dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Delivers fetched info: clears the task state at once, then posts the dialog work to the main
     * thread. There the progress dialog is removed, the fields are rebuilt and dialog 2 is shown,
     * which onPrepareDialog fills from the fields. Artist, album and year are always cleared.
     * Example: item title Radio with song title S gives Radio, two line separators, then S.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                // StreamStatus.empty() marks a lookup with no stream data. Then only the playlist
                // title is shown and the stream section is left empty.
                if (result != null && result != StreamStatus.empty()) {
                    String lineSeparator = System.getProperty("line.separator");
                    if (result.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Stream section, one line each: online when status is non-zero else offline,
                    // current and unique listeners, peak, maximum, bitrate.
                    trackInfoShoutcast = getString(result.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                } else {

                    // Use the title assigned to the playlist item
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
                isNewStatusPage(item.uri); // From UI thread
            }
        });
    }

    /**
     * True for a non-null URI that differs from lastBad7Html; while lastBad7Html is null, every
     * non-null URI counts as new.
     */
    private boolean isNewStatusPage(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Builds each dialog once per id until removeDialog. Id 2 is the info dialog, whose inflated
     * view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; id 3 is the
     * indeterminate progress dialog. Other ids go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                       .setCancelable(true)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               // OK and cancel both mark the dialog closed, so a later save or
                               // rebuild no longer treats it as open.
                               showingTrackInfo = false;
                           }
                       })
                       .setOnCancelListener(new DialogInterface.OnCancelListener() {
                           public void onCancel(DialogInterface dialog) {
                               showingTrackInfo = false;
                           }
                       })
                       .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch, and removeDialog makes the next
                        // showDialog(3) build a fresh dialog, which prepares and starts a new
                        // fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every show. For id 2 it fills the info view from the trackInfo fields, hiding each
     * section's heading, divider line and text when its value is empty. For id 3 it starts the
     * fetch: a live stream uses StreamTrackInfoTask unless its URI equals lastBad7Html; an asset
     * is opened from the app's assets; anything else goes to FileTrackInfoTask by URI. A missing
     * item, or an asset that cannot be opened, ends in an error toast.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; before
                            // layout a ScrollView has no content height to scroll into. Scroll is
                            // restored only when the description section is shown.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Read into a final local so the posted runnables keep the item after the field
            // changes.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastBad7Html. If the
                    // URI matches, the info is shown at once with no stream data.
                    if (isNewStatusPage(item.uri)) { // From UI thread
                        pendingTrackInfoItem = item;
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audioplayer_1580583083_c0b1f04571_TrackInfoLoadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        handler.post(new Audioplayer_1580583083_c0b1f04571_TrackInfoFallback(this, item));
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audioplayer_1580583083_c0b1f04571_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fromUri = item.uri;
                            // Assets are resolved under the playlist folder: folder f and URI
                            // t.mp3 open f/t.mp3; a null or empty folder opens the URI alone.
                            String albumDirectory = playlist.folder;
                            if (albumDirectory != null && !"".equals(albumDirectory)) {
                                fromUri = albumDirectory + '/' + fromUri;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(fromUri);
                            assetTask.execute(assetFd);
                        } catch (IOException e) {
                            // On failure the task and pending item are reset and an error toast is
                            // posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) handler.post(new Audioplayer_1580583083_c0b1f04571_TrackInfoErrorToast(this));
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // No pending item: remove the progress dialog and explain with a toast.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String message = getString(R.string.error_no_current_track_item);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen: if writing is now allowed and a request is
     * still stored, continue with the storage permission step; otherwise drop the request. Every
     * result is also passed to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionFor(permissionRequestCode, pendingRingtoneType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on a device
     * with no phone radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that telephony exists; each failure shows
     * its own toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message;
                        String typeName = getSoundTypeName(type);
                        message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message;
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String message;
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message;
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message;
            String typeName = getSoundTypeName(type);
            message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, and every caller here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }
    /**
     * True only for MEDIA_MOUNTED; read-only and every other state count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Formats a track for sharing, always wrapped in listening_to. With a title, non-empty artist,
     * album and year follow in parentheses, comma-separated: T with artist A and year Y gives "T
     * (A, Y)"; album B and year Y alone give "T (B, Y)". A remote item adds a space and its URI.
     * With no title the URI is used alone, and a null item gives an empty string inside
     * listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackData = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackData = title + " (";
                    if (hasArtist) {
                        trackData += artist;
                        if (hasAlbum) {
                            trackData += ", " + album;
                        }
                        if (hasYear) {
                            trackData += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackData += album;
                        if (hasYear) {
                            trackData += ", " + year;
                        }
                    } else if (hasYear) {
                        trackData += year;
                    }
                    trackData += ")";
                } else {
                    trackData = title;
                }
                if (item.isRemote()) {
                    if (trackData.length() > 0) {
                        trackData += " ";
                    }
                    trackData +=  item.uri;
                }
            } else {
                String playlistUri;
                playlistUri = item.uri;
                if (playlistUri != null && playlistUri.length() > 0) {
                    trackData = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackData);
    }
    // View.OnClickListener
    @Override
    public void onClick(View view) {
        // Routes the control buttons by view id. Play hands the whole playlist to the service and
        // plays the current index, or 0 with no playlist. Previous and next go to the service only
        // when it plays this playlist; otherwise only the local cursor moves and the rows are
        // redrawn. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF, each
        // announced with a toast.
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null
                                 ? playlist.getCurrentIndex()
                                 : 0;
                startIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message;
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message;
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String text = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, text);
            } else {
                String text = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, text);
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: OFF becomes ONE_TRACK with the repeating_current_song toast.
            Playlist.RepeatMode updateMode = getRepeatMode();
            switch (updateMode) {
                case OFF: {
                    String text = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, text);
                    break;
                }
                case ONE_TRACK: {
                    String text = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, text);
                    break;
                }
                case ALL_TRACKS: {
                    String text = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, text);
                    break;
                }
            }
        }
    }
    /**
     * Shows a progress view in the refresh item when it exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later. The flag is saved across
     * rotation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Removes the progress view and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. The seek bar is looked up on every call, since onStop
     * clears it, and nothing happens if the layout has none. With this playlist active it sets
     * duration, position, times and title, starts once-a-second polling while playing, installs
     * the seek listener and picks play or pause; otherwise it resets everything to 0:00 and
     * no_track and stops blinking.
     */
    private void updatePlaybackState() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Show the current track
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 marks an unknown duration, shown as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        final int delayMillis = 1000;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags act. The service seeks only if it plays this playlist, but
                    // the elapsed-time label follows the thumb either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int currentPosition, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(currentPosition);
                            }
                            setCurrentTime(TimeFormat.format(currentPosition));
                        }
                    }
                });
                boolean playing = audioService.isPlaying();
                setPlayButtonsVisible(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks PlaylistManager to load the saved JSON file, passing a maximum age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent =
                new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.action.LOAD", null, this, Audioplayer_1580583083_c0b1f04571_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580583083_c0b1f04571_playlist.json");
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }
    /**
     * The intent carries only the file name; the playlist object is handed over beforehand through
     * the manager's static setCurrentPlaylist.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.action.SAVE", null, this, Audioplayer_1580583083_c0b1f04571_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580583083_c0b1f04571_playlist.json");
        Audioplayer_1580583083_c0b1f04571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Checks whether the cached file of the given path exists on storage.
     */
    private boolean isCacheFilePresent(String path) {
        // False when the cache service is not bound or the path is null or empty; otherwise checks
        // that the file at the cache's path for it exists.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the newly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. A service with no playlist simply gets the
        // new one. One holding a playlist equal to our previous one only has its player state
        // copied over. One holding a playlist neither equal to ours nor the same as the new one is
        // left unchanged. Otherwise the service's current track is located in the new list, by
        // index while that index still matches the service's item, else by item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: service index 2 while the service's item is x.mp3 but the list
                    // holds another item at 2: x.mp3 is searched in the new list, and found at 5
                    // it becomes the current index; not found, the index stays as built.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                        !AudioItem.areSame(
                                currentPlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentTrack = newPlaylist.indexOf(trackItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // State is copied from the service whenever it had a playlist, including the
                // equal-playlist case.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Reconciles cache records with files on disk and with live playback for each item of the
     * playlist, off the UI thread. The activity field must be assigned before execute, since
     * doInBackground dereferences it. It returns true when any record changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1580583083_c0b1f04571 activity;

        // AsyncTask<Object, Object, Object> override
        protected final Object doInBackground(Object[] params) {
            boolean result;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Two cache settings: whether cached files are kept, and whether queued downloads
                // are resumed.
                boolean prefKeepFiles = CacheSettings.isCacheEnabled();
                boolean prefCleanupWaiting = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentItem is only read inside isPlaylistActive branches, so the empty
                    // item used when this playlist is not the service's never decides anything.
                    AudioItem currentItem = isPlaylistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    boolean valid = false;
                    // Each loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                // The record says the file is available: with keep-files on it
                                // stays complete only if the file really exists; otherwise it is
                                // marked not completed. Example: keep-files on and the file
                                // deleted gives setCompleted(false).
                                if (cacheItem.fileAvailable) {
                                    boolean removeFile = true;
                                    if (prefKeepFiles) {
                                        removeFile = !activity.isCacheFilePresent(cacheItem.fileName);
                                    }
                                    if (removeFile) {
                                        activity.audioCacheService.setCompleted(fileName, false);
                                        valid = true;
                                    }
                                } else {
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    // Downloaded but not available: marked complete again when
                                    // keep-files is on and the file exists, else reset to NONE.
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean keepFile = false;
                                        if (prefKeepFiles) {
                                            keepFile = activity.isCacheFilePresent(cacheItem.fileName);
                                        }
                                        if (keepFile) {
                                            activity.audioCacheService.setCompleted(fileName, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                        }
                                        valid = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are enqueued again when resuming is on, if
                                // downloadable and not live.
                                if (prefCleanupWaiting && status == CacheItem.CacheStatus.QUEUED) {
                                    boolean canDownload = item.isDownloadable();
                                    canDownload = canDownload && !item.type.isLiveStream();
                                    if (canDownload) {
                                        activity.audioCacheService.enqueueDownload(item.uri, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    boolean stopItem = true;
                                    if (isPlaylistActive) {
                                        stopItem = !isCurrentItem;
                                    }
                                    if (stopItem) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STOPPED);
                                        valid = true;
                                    }
                                }
                            }
                            // The service's current item gets the live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlaylistActive) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PLAYING);
                                        }
                                        valid = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.PAUSED);
                                        valid = true;
                                    }
                                }
                            }
                        }
                    }
                    result = valid;
                } else { // Service not bound
                    // Without a service only file state is reconciled; playback marks are left as
                    // they are.
                    boolean valid = false;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.isCached(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.fileAvailable) {
                                    boolean removeFile = true;
                                    if (prefKeepFiles) {
                                        removeFile = !activity.isCacheFilePresent(cacheItem.fileName);
                                    }
                                    if (removeFile) {
                                        activity.audioCacheService.setCompleted(fileName, false);
                                        valid = true;
                                    }
                                } else {
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    if (status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean keepFile = false;
                                        if (prefKeepFiles) {
                                            keepFile = activity.isCacheFilePresent(cacheItem.fileName);
                                        }
                                        if (keepFile) {
                                            activity.audioCacheService.setCompleted(fileName, true);
                                        } else {
                                            activity.audioCacheService.setStatus(fileName, CacheItem.CacheStatus.NONE);
                                        }
                                        valid = true;
                                    }
                                }
                            }
                        }
                    }
                    result = valid;
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                // No playlist or no cache service: nothing changed.
                result = false;
            }
            return Boolean.valueOf(result);
        }


        // AsyncTask override
        protected final void onCancelled() {
        }

        // AsyncTask override
        protected final void onPostExecute(Object result) {
            // Redraws only when not cancelled and something changed.
            Boolean validated = (Boolean) result;
            if (!isCancelled() && validated.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Applies AudioService broadcasts to the controls, ignoring every broadcast while the service
     * is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that is not a PlaybackState constant, and for a
                // missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets position and buttons, stops blinking, and blanks the title
                    // unless it already reads no_track.
                    case Stopped :
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button before audio
                    // starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing: {
                        updatePlaybackState();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused: {
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                }
                // Rows are redrawn after every state change so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormat.format(currentPosition));
                }
            } else if ("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                String text = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev8332.app136728.broadcast.ERROR".equals(action)) {
                String errorMessage;
                errorMessage = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies PlaylistManager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the saved modes, sync the service and rebuild the list; LOADED also saves and refreshes the
     * controls. NOT_LOADED falls back to expanding. ERROR stops the spinner only for
     * ERROR_EXPANDING, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // was on the old playlist or had none.
                boolean isCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap, so any fallback to playlist values uses the old
                // playlist; while preferences exist the saved values win.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1580583083_c0b1f04571_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded playlist back through the manager.
                    savePlaylist();
                    if (isCurrentPlaylist) {

                        // Reset the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackState();
                    // A service still paused on this playlist gets the blinking cue again.
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1580583083_c0b1f04571_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {

                        // Reset the service playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580583083_c0b1f04571.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }


    /**
     * The argument means playing: true shows pause and hides play, but only while the service
     * plays this playlist; in every other case play is shown. Example: true with another playlist
     * active leaves play visible.
     */
    private void setPlayButtonsVisible(boolean visible) {
        boolean showPause = false;
        if (visible && isPlaylistActive())
            showPause = true;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * SHUFFLE tints the current image with the primary colour; SEQUENTIAL and any other mode
     * restore the plain shuffle icon in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(primaryColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * OFF and unknown modes show the repeat icon in the secondary colour; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the repeat icon, both in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // An ImageView holds one colour filter, so the SRC_IN call below replaces this
                    // one and the icon ends in primaryColor.
                    repeatButton.setColorFilter(DisplayUtils.getAttributeColor(this,
                                                                   R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor,
                                               PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Creates the Toast once with empty text and reuses it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Views are looked up lazily and cached; a missing view makes the update a no-op.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Same lazy lookup as setTotalTime; currentTimeView is also the view the blink timer toggles.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * statusText is updated before the view check, so saved state and the no_track comparisons see
     * the latest text even without a title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise stops the timer and
     * leaves the time visible, whatever phase the blink was in.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fixed analytics type name.
     */
    protected String getActivityTypeForAnalytics() {
        String templateName = "Audio";
        return templateName;
    }



}
