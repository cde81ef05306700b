/*
 * Runs one audio player screen: a list of tracks, mini-player controls, and dialogs for track
 * details and permissions. Playback itself happens in a bound AudioService, which reports back
 * through local broadcasts. The playlist is either built here from resource arrays or loaded and
 * expanded by the playlist manager service, whose results also come back as broadcasts. The
 * playlist field, the service reference and the cached control views are shared by the receivers,
 * the service connection and the UI handlers. Most of them are only valid between onStart, which
 * binds and registers, and onStop, which unbinds, unregisters and clears the views.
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for PlaylistAdapter rows. It also receives the base class's toolbar swatch callback,
 * which recolours the mini player.
 */
public class Audioplayer_1580581426_d1eadf635c extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener,
        AndromoActivity.SwatchReadyListener,
        AndromoActivity.ToolbarLoadListener {
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it the
     * key "material".
     */
    private static AndromoActivity.ReachabilityHelper reachabilityHelper =
            new AndromoActivity.ReachabilityHelper();

    /**
     * Set only in onServiceConnected and cleared in onDestroy. Most playback calls check it for
     * null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Raised just before each bindService call, so onStart does not issue a second bind while the
     * first is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
     * decide between binding again and refreshing the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Registered with the local broadcast manager in onStart and removed in onStop, so it only
     * runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Each branch updates the mini player for one kind of service event. All of them are
         * skipped when the service is playing some other screen's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The isPlayingPlaylist guard comes before any action check, so not even an ERROR
            // message reaches the title while another playlist is active.
            String action = intent.getAction();
            // play state
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant. A missing or unknown
                // value makes valueOf throw inside the receiver.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.STATE"));
                intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                // Maps each playback state onto the play/pause toggle, the blinking current time,
                // the seek bar and the title. A state that is not listed only gets the adapter
                // refresh below.
                switch (state) {
                    // Only Playing does a full updatePlayerUi, which also sets the seek bar
                    // maximum and schedules the once-a-second progress poll.
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;
                    // Passing false shows the play button. The blinker then flashes the
                    // current-time text until resetBlink stops it.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop clears seekBar, so it is looked up again here before being reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        // The title is blanked only when it shows a real track name. An existing
                        // "no track" text is left as it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While a track prepares, its name is taken from the service and the progress
                    // is zeroed. The pause button is shown so the user can stop the pending start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                // update adapter, if needed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so that each row's play indicator
                // follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            // current position change
            } else if ("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra feeds both the seek bar and the formatted time. A
                // missing extra counts as 0 and shows "0:00".
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    // initialStateFlag is static, so this write is seen by every instance of the
                    // screen.
                    initialStateFlag = false;
                }
            // metadata or media source changed
            } else if ("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: the service is Stopped and the title reads "Song A", then "Song B"
                // arrives. The title becomes "". An empty or null text shows the "no track" string
                // instead.
                initialStateFlag = true;
                String newTitle =
                        intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev8332.app136728.broadcast.ERROR".equals(action)) {
                // An error text replaces the track title. A broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the info dialog. It is saved in the instance state, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The track whose details are being fetched. It is saved as "GettingTrackInfo", and on
     * recreation a non-null value marks the progress dialog as pending, which sets the playlist
     * load age limit to 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This holds the URI of the last stream whose metadata fetch reported bad HTML. isNewStatusPage
     * compares against it so that the same source is not fetched again. It is written from a task
     * callback, hence volatile.
     */
    volatile String lastBad7Html;
    /**
     * The six trackInfo strings are the section texts of the info dialog. A null or empty one
     * hides its section together with its heading and line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be open. OK or cancel clears it, and it survives
     * recreation through the saved state.
     */
    boolean showingTrackInfo;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The list this screen shows. It is replaced when the manager loads or expands a playlist, and
     * by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Decides the playlist's source: the playlist manager when true, the resource arrays
     * otherwise. It also controls the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch not opened from a notification. The first adapter setup or
     * service connection then starts track 0 if the service is free.
     */
    private boolean initialLoad;
    /**
     * Raised when a configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * The receivers are non-null exactly while registered. onStart creates and registers them, and
     * onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The refresh item from the current options menu. It is null when the menu was built without
     * it or has not been built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the menu. It is set whenever the playlist can be expanded and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Cancelled and cleared in onStop, so no cache sync outlives the started state.
     */
    private CacheSyncTask cacheTask;
    private CacheStatusSource cacheSource;

    /**
     * Switches for the context-menu and options-menu entries. All of them start true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * The pending ringtone request type: 1 ringtone, 2 notification, 3 alarm, -1 none. It is also
     * used as the permission request code from the rationale dialog.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the list position of the track to set, not a RingtoneManager
     * type. -1 means none.
     */
    private int pendingRingtoneType = -1;

    private int swatchColor;

    private static boolean initialStateFlag = true;

    /**
     * Taken from the launch intent's "AutoPlayTrack" extra. It is set back to -1 once handled,
     * whether or not playback started.
     */
    private int autoPlayTrack = -1;

    /**
     * Resolved once through AppConfig and used to name the app in share texts.
     */
    int screenIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580581426_d1eadf635c_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The empty body does not call super, so the base class does nothing on a leave hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Wires up the controls, restores saved fields, decides whether playback may start
     * automatically, and either asks the manager for the playlist or builds it here. Binding to
     * the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar section title
        setToolbarTitle(R.string.Audioplayer_1580581426_d1eadf635c_activity_title);

        // inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. NO_ID lets the inflated root keep the
        // id from its own layout rather than the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may already have been found by setPlayPauseVisible, so they are only looked
        // up when still null.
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
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // set up list and adapter
        recyclerView = findViewById(R.id.recycler);
        // The recycler view is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so an index set earlier is kept.
        if (screenIndex == -1) {
            screenIndex = AppConfig.getScreenIndex(this);
        }

        // A restored instance never counts as a fresh start. The launch-intent check below also
        // excludes notification launches.
        boolean restartActivity = (savedInstanceState == null);
        boolean showingSedialog = false;
        // These keys must match the ones written in onSaveInstanceState. A missing string comes
        // back as null, and a missing scroll offset as 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
                // A fetch that was in progress at save time is detected here. It keeps the
                // playlist load age limit at 0 below and lets dialog 3 restart the fetch.
                showingSedialog = (trackInfoItem != null);
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum =
                        savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist =
                        savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear =
                        savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast =
                        savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription =
                        savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY =
                        savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title text is restored first so the mini player shows it before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track was requested.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            // Opening from a notification returns to running playback, so it does not count as a
            // fresh start.
            restartActivity = restartActivity
                    && !launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a new launch from a notification gives restartActivity = true && !true = false.
        // No automatic start happens.
        initialLoad = restartActivity;

        // build the playlist, then create the adapter
        if (Audioplayer_1580581426_d1eadf635c_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is busy, the adapter is built later from its broadcast. A first
            // creation still has to work out expandability here, because no saved state carries
            // it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audioplayer_1580581426_d1eadf635c_track_types,
                                R.array.Audioplayer_1580581426_d1eadf635c_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only expansion shows the refresh animation. A plain load shows none.
            if (Audioplayer_1580581426_d1eadf635c_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // The manager is idle, so this screen starts the work itself.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audioplayer_1580581426_d1eadf635c_track_types,
                            R.array.Audioplayer_1580581426_d1eadf635c_track_files);
            if (playlistExpandable) {
                // just make sure the "Refresh" action is present in this case
                needRefreshAction = true;
                // The age limit is 86400000 ms, which is 24 hours. It drops to 0 while the details
                // dialog is open or its fetch is pending.
                long maxAgeMillis = (showingTrackInfo || showingSedialog) ?
                        0 : 86400000L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // build the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Asset paths of the tracks are relative to this folder. onPrepareDialog and
                // setAsRingtone use the same folder.
                builder.folder = "Audioplayer_1580581426_d1eadf635c/playlist_1";
                Playlist.PlaylistExpander filled =
                        builder.fromResources(this, R.array.Audioplayer_1580581426_d1eadf635c_track_files,
                                R.array.Audioplayer_1580581426_d1eadf635c_track_titles,
                                R.array.Audioplayer_1580581426_d1eadf635c_track_descriptions,
                                R.array.Audioplayer_1580581426_d1eadf635c_track_types);
                // The saved shuffle and repeat preferences are applied before the playlist is
                // built. The class name becomes its id.
                filled.advanceType = Playlist.AdvanceType.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                // Playing is possible at once in this branch because the playlist exists before
                // any broadcast.
                playlist = filled.build();
                setupAdapter();
            }
        }

        // music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // banner ad
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // get initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is stored in displayRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colour from the toolbar theme.
        applyThemeColors(-1);
    }


    /**
     * -1 means take the toolbar theme's text colour as primary. Any other value becomes primary
     * directly. If the theme attribute is missing and -1 is passed, primaryColor keeps its earlier
     * value.
     */
    private void applyThemeColors(int accentColor) {
        int toolbarThemeRes;

        if (accentColor == -1) {
            toolbarThemeRes = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = DisplayUtils.getTextColor(
                        DisplayUtils.getThemedContext(this, toolbarThemeRes));
            }
        } else {
            primaryColor = accentColor;
        }
        // accentColor defaults to primaryColor. It becomes the theme's secondary text colour only
        // when a toolbar theme resolves.
        Audioplayer_1580581426_d1eadf635c.this.accentColor = primaryColor;
        toolbarThemeRes = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Audioplayer_1580581426_d1eadf635c.this.accentColor =
                    DisplayUtils.getSecondaryTextColor(DisplayUtils.getThemedContext(this, toolbarThemeRes),
                            primaryColor);
        }

        // play
        ImageView playIcon = findViewById(R.id.play);
        // Primary tints the play, pause, previous and next icons, the title and both time texts.
        // Accent is kept for the shuffle and repeat indicators.
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // pause
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // track title
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        // current time
        TextView currentText = findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(primaryColor);
        }

        // previous
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // next
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle indicator
        ImageView shuffleIcon =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(Audioplayer_1580581426_d1eadf635c.this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // repeat indicator
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(Audioplayer_1580581426_d1eadf635c.this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // total time
        TextView totalText = findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(primaryColor);
        }
    }


    /**
     * Called by the base class once the toolbar colours are known. -1 for swatch means no
     * background colour, and -1 for accent falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            // The cast expects the inflated music_controls root to be a LinearLayout that carries
            // this id.
            LinearLayout controls = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        Audioplayer_1580581426_d1eadf635c.this.applyThemeColors(accent);
    }


    /**
     * Gives "audio_event", built from the same "Audio" used as the analytics activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the player service and registers the three receivers. Each step runs only when not
     * already done, so a repeated onStart without onStop does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        Intent intent;
        // get the audio player type
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to media player service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart cannot bind again before
            // onServiceConnected runs.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service for the binding if it is not running. The START
            // action and player type 0 go with the intent.
            intent = new Intent("com.ixlerel.dev8332.app136728.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // media player messages
        if (audioServiceReceiver == null) {
            // The five service actions handled by AudioServiceReceiver, all under
            // CATEGORY_DEFAULT.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // ringtone messages
        if (ringtoneReceiver == null) {
            // The two ringtone service actions.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // playlist messages
        if (playlistReceiver == null) {
            // The manager's five playlist actions, handled by PlaylistManagerReceiver.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // update mini player
        updatePlayerUi();
    }

    /**
     * Runs only for expandable playlists. EXPANDED triggers a fresh expansion, and SAVED triggers
     * a load with the one-day age limit. Any other status needs no action here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        // The AdManager restart hook runs only for expandable playlists, since the method has
        // already returned otherwise.
        AdManager.onActivityRestart();
        PlaylistStatus status =
                Audioplayer_1580581426_d1eadf635c_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            requestPlaylistLoad(86400000L);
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

    /**
     * Saves the list position and playback state in the activity's private preferences before the
     * screen may be destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist, stops the cache task, unbinds and unregisters, and forgets the cached
     * title and seek views. onStart and updatePlayerUi find them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // save changes to playlist
        if (playlistExpandable) {
            // The save is skipped while the manager is still loading or expanding.
            if (!Audioplayer_1580581426_d1eadf635c_PlaylistManager.isLoadingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending here, or one whose service disconnected, is unbound too, and the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Each receiver is set back to null after unregistering, so onStart registers a new one.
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
        // Clearing these makes the next title and progress updates look the views up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a recreated menu does not start the animation
        // again.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled before super.onDestroy, and its item is dropped.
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is measured from the dialog's
     * scroll view only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only present while a fetch is in progress. When absent, onCreate reads null.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll is saved only when the dialog view exists. Otherwise the key is absent and
        // onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState
                        .putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState
                .putString("TrackInfoArtist",
                        trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState
                .putString("TrackInfoShoutcast",
                        trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // see onCreate() above
    }

    // expand and save playlist
    private void expandPlaylist() {
        // Sends an EXPAND request to the manager service. It carries an empty playlist shell that
        // holds the folder, modes and id, the four resource array ids and the target file name.
        // The result arrives as a PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent(
                "com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audioplayer_1580581426_d1eadf635c_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audioplayer_1580581426_d1eadf635c/playlist_1";
        builder.advanceType = Playlist.AdvanceType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The shell is handed over through a static setter on the manager, the same channel
        // savePlaylistToFile uses.
        Audioplayer_1580581426_d1eadf635c_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1580581426_d1eadf635c_track_files);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1580581426_d1eadf635c_track_titles);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1580581426_d1eadf635c_track_descriptions);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1580581426_d1eadf635c_track_types);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580581426_d1eadf635c_playlist.json");
        // Asks the manager to save after expanding. The EXPANDED branch of the receiver therefore
        // does not save.
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the spinner, or defers it until the menu exists. It stops on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one. It
     * then restores the scroll position and may start a track. The automatic start needs both a
     * playlist and a connected service, so the service connection does the same check.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity three times, as context, item click listener and context
        // menu listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580581426_d1eadf635c);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // check to see automatically start playing a track
        if (playlist != null && audioService != null) {
            // A requested track starts only when the service is stopped, or paused on another
            // playlist. Example: track 3 was requested and the service is paused on this playlist,
            // so nothing starts and autoPlayTrack becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isPlayingOurPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when it did not start, so a later call does not
                // retry it.
                autoPlayTrack = -1;
            } else if (initialLoad) {
                // On a fresh launch, track 0 starts under the same condition.
                boolean isPlayingOurPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isPlayingOurPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither a requested track nor a first load: the method returns early.
                // initialLoad is already false on this path.
                return;
            }
            initialLoad = false;
        }
    }

    /**
     * Called when the track in the list is clicked.
     *
     * @param position track index
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a removed row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index through a
     * started-service intent. The item is looked up through the adapter, so the index must be
     * valid for the adapter's list. Without a service or an item, only the index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem =
                (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            // The service is given this playlist, player type 0 and caching off before each play
            // request.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running as a started service after the activity
            // unbinds.
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            // If the bind was lost, binding again with the same intent lets onServiceConnected
            // refresh the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Shuffle and repeat are kept in a file shared by name. List position and state go to
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
                "com.ixlerel.dev8332.app136728.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator and saves it
     * under REPEAT_MODE. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // update the repeat mode indicator
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getSavedRepeatMode reads the new value.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's, saves it under
     * PLAYLIST_MODE and redraws the indicator. Going back to SEQUENTIAL only changes the mode; no
     * reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Each switch to SHUFFLE reshuffles, even when shuffle was already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's copy is shuffled only when hasSameOrder reports that it
                    // differs from the list just shuffled here.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    // shuffles if this screen has no playlist
                    servicePlaylist.shuffle();
                }
            }
        }
        // update the playlist mode indicator
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference, if any, always takes priority.
     *
     * @return the repeat mode to use with this playlist
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode falls back to OFF's name when nothing is stored, so the playlist and
        // service fallbacks below apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode =
                            audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * The saved preference, if any, always takes priority.
     *
     * @return the shuffle mode to use with this playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same resolution order as getRepeatMode. SEQUENTIAL is the stored default and the last
        // fallback.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Note, returns null if the preferences are not available.
     *
     * @return repeat mode from saved preferences
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode =
                    Playlist.RepeatMode.valueOf(preferences.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Note, returns null if the preferences are not available.
     *
     * @return shuffle mode from saved preferences
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences preferences = getAudioPrefs();
        if (preferences != null) {
            // Same as the repeat lookup: an unknown stored name throws IllegalArgumentException.
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(preferences.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the first row when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for example an empty or
            // unlaid-out list, is saved as 0.
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Playback state and current index are written only when a playlist exists.
                    // Otherwise the previous values stay in the file.
                    if (playlist != null) {
                        editor.putString("playerState",
                                        playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu from audio_list_options_menu, then removes or promotes items
     * according to the flags. The base call with false adds its standard options.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu for this screen
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with the share icon, or removed when sharing
        // is turned off.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the item reference lets the spinner be attached. A start that was requested
        // before the menu existed is carried out here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // show standard options by default
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any unlisted repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleAction = menu.findItem(R.id.shuffle_mode);
        if (shuffleAction != null) {
            SubMenu shuffleOptions = shuffleAction.getSubMenu();
            if (shuffleOptions != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleOptions.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatAction = menu.findItem(R.id.repeat_mode);
        if (repeatAction != null) {
            SubMenu repeatOptions = repeatAction.getSubMenu();
            if (repeatOptions != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatOptions.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Unhandled ones, and the shuffle items that set consumed to false,
     * also go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // expand and save playlist
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so setupAdapter
                // can restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // scroll to current track
            case R.id.goto_current_track:
                // This item only shows a toast; the list does not scroll.
                Toast toast =
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG);
                toast.show();
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // After the mode is set, these items still reach the base handler.
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist. Without one, the item is not consumed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // The message is chosen in order: service's now-playing text, then the playlist's
                // current item, then the app name. Example: title "Song" from a remote item gives
                // the listening_to text for "Song", a space and the item's uri.
                String shareMsg = "";
                // The service's track is used only when it has one, whichever playlist it belongs
                // to.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem liveItem = audioService.getCurrentItem();
                    if (liveItem != null && liveItem.isRemote()) {
                        if (shareMsg.length() > 0) {
                            shareMsg += " ";
                        }
                        shareMsg += liveItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a current index the message stays empty and falls through to the
                    // app-name text.
                    if (playlist.getCurrentIndex() != -1) {
                        shareMsg = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to,
                            AppConfig.getAppName(this, screenIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(shareIntent);
                consumed = true;
                break;
            // Stop goes to the service as a started-service intent. Without a service nothing
            // happens, but the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                consumed = true;
                break;
        }
        if (consumed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen. Most UI
     * updates check this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the list position.
     * onContextItemSelected decodes both. Invalid positions or a missing playlist give an empty
     * menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
            int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            // set menu header
            if (trackItem != null) {
                // Group 6 (info) is added only for a real item. A null item just gets the generic
                // header.
                menu.setHeaderTitle(trackItem.title);
                // info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // ringtone
            if (showRingtoneOption && hasPhoneService()) {
                // Ringtone needs telephony, and hasPhoneService says so. Notification and alarm do
                // not.
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            // notification
            if (showNotificationOption) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            // alarm
            if (showAlarmOption) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            // share
            if (showShareOption) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id holds the row position and the group id the action. Every recognised group
     * returns true, even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // -1 marks an item that is not a row action, so the base class handles it.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need the system write-settings permission, then external storage
            // permission. Either missing step opens its own request flow.
            case 1: // ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            case 2: // notification
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            case 4: // share
                // Sharing from the menu uses the row's own item, not the service's current track.
                if (showShareOption == false) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String shareMsg = buildShareText(trackItem);
                        if (shareMsg.length() == 0) {
                            shareMsg = getString(R.string.listening_to,
                                    AppConfig.getAppName(this,
                                            screenIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            case 6: // info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // The item is stored before showing dialog 3. onPrepareDialog for that
                        // dialog reads it to start the fetch.
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Queues a download of the item that starts playing it when done. Two PendingIntents
            // travel with it: one to play the track and one to reload this playlist from its saved
            // file.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play and load intents do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String audioTitle = trackItem.title;
                        Intent trackIntent = new Intent(
                                "com.ixlerel.dev8332.app136728.audio.action.PLAY", null,
                                this, AudioService.class);
                        trackIntent.putExtra(
                                "com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", position);
                        trackIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                        if (audioPlaylist != null) {
                            trackIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_ID",
                                    audioPlaylist.id);
                        }
                        // The manager's action prefix lets the service address this screen's
                        // playlist manager when the download finishes.
                        trackIntent.putExtra(
                                "com.ixlerel.dev8332.app136728.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1580581426_d1eadf635c_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            trackIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent =
                                Audioplayer_1580581426_d1eadf635c_PlaylistManager.createLoadIntent(this,
                                        "Audioplayer_1580581426_d1eadf635c_playlist.json");
                        PendingIntent loadPending =
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                        trackIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_LOAD_INTENT",
                                loadPending);
                        PendingIntent playPending =
                                PendingIntent.getService(this, requestCode,
                                        trackIntent, 0);
                        if (playPending != null) {
                            // With a bound cache service the download is queued directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY carries the same play
                            // intent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(
                                        trackItem.uri, false, true,
                                        playPending);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev8332.app136728.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev8332.app136728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev8332.app136728.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: no play intent, and AUTOPLAY is false on the service path.
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(
                                    trackItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.ixlerel.dev8332.app136728.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra(
                                    "com.ixlerel.dev8332.app136728.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one nothing happens.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            case 14: // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // play track
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and rewind act only on the row that is current in this screen's playlist
            // while the service holds it. Other rows are ignored.
            case 16: // track: pause
                if (audioService != null && playlist != null) {
                    boolean isPlayingOurPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingOurPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            case 17: // track: stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingOurPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingOurPlaylist
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        startService(new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                }
                break;
            // Seeks to 0 when this row is playing, and resets the cached resume index to 0 when a
            // cache service exists. The list is redrawn only if one of these happened.
            case 18: // track: back to the start
                if (audioService != null && playlist != null) {
                    boolean isPlayingOurPlaylist =
                            playlist.isSameAs(audioService.getPlaylist());
                    boolean needsRefresh = false;
                    if (isPlayingOurPlaylist
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIndex(
                                    playlist.getUri(position), 0);
                        }
                        needsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setIndex(
                                playlist.getUri(position), 0);
                        needsRefresh = true;
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // none is bound.
            case 19: // cache: delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                    "com.ixlerel.dev8332.app136728.extra.FROM_URI", trackItem.uri);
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
     * Stores the request so it survives the permission round trip. If storage permission is
     * already held, the ringtone is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = position;
        // check the required system permission
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // RingtoneManager types are picked per request: 1 ringtone, 2 notification, 3 alarm. Other
        // values fall through the switch and set nothing.
        if (ContextCompat.checkSelfPermission(this,
                writePermission) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case 1: // ringtone
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsRingtone(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        } else {
            // If Android asks for a rationale, a dialog explains first. Otherwise the request goes
            // out directly with requestType as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    writePermission)) {
                String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest (1 to 3) is used as the request
                                        // code, so onRequestPermissionsResult can tell the type
                                        // apart.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1580581426_d1eadf635c.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel or any other button drops the pending request.
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface di) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Request codes 1 to 3 come from the ringtone flow, and a grant sets the stored position. The
     * pending values are cleared after every result, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains the need for the system write-settings permission, then opens its settings screen
     * for this package with request code 50. onActivityResult continues from there.
     */
    private void requestWriteSettingsThenSet(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingRingtoneType = position;
        String message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev8332.app136728"));
                                // 50 is the code onActivityResult checks to resume the ringtone
                                // flow.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
        showPermissionRationale(message, listener, cancelListener);
    }

    /**
     * Before Android 6.0 (API 23) no runtime check exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * This is called from the stream metadata task, with StreamStatus.empty() when the source is
     * skipped. It fills the info fields and swaps the progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem trackItem,
            final StreamStatus result) {
        // The fetch is over, so the task and item are cleared before the UI work is posted.
        trackInfoTask = null;
        trackInfoItem = null;
        // The handler was created with the activity, so the dialog work runs on that thread's
        // looper.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // it again next time.
                    removeDialog(3);
                    // The empty result is matched by reference to StreamStatus.empty(), which is
                    // also what is passed when a failing source is skipped.
                    if (result != null && result != StreamStatus.empty()) {
                        // Example: track "Radio X" with song "Song" becomes "Radio X", two line
                        // separators, then "Song".
                        String eol =
                                (String) System.getProperty("line.separator");
                        // title
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title
                                    + eol + eol
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status shows "online", zero shows "offline", followed by
                        // listener counts and bitrate, one per line.
                        sb.append(getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline))
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate,
                                        result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        // title
                        trackInfoTitle = trackItem.title;

                        // metadata
                        trackInfoShoutcast = "";
                    }

                    // Stream details fill only the title and metadata sections. Artist, album and
                    // year stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // view.
                    showDialog(2);

                    isNewStatusPage(trackItem.uri);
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
     * False for a null uri or for the uri recorded as the last bad source. onPrepareDialog uses it
     * to skip the fetch.
     */
    private boolean isNewStatusPage(String uri) {
        return (uri != null &&
                        !uri.equals(lastBad7Html));
    }

    /**
     * Managed dialogs: each id is created once until removeDialog, and onPrepareDialog runs every
     * time the dialog shows.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        // OK and cancel both clear the flag, so a recreation does
                                        // not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            case 3:
                // An indeterminate spinner for the fetch. Cancelling it cancels the task and
                // removes the dialog.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the trackInfo fields into the view. For dialog 3, starts the details
     * fetch for trackInfoItem. Both run on every show, including when the activity restores a
     * managed dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Sections are filled only while the dialog is meant to be showing. A dialog restored
            // after it was closed keeps its old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View separatorA;
                View separatorB;
                // title
                tv = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null
                            && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // artist
                separatorA = trackInfoView
                        .findViewById(R.id.artist_heading);
                separatorB = trackInfoView
                        .findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // The artist, album, year, metadata and description sections share one pattern:
                // heading, line and text are shown with the value, or all three are hidden when it
                // is empty.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.VISIBLE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.GONE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // album
                separatorA = trackInfoView
                        .findViewById(R.id.album_heading);
                separatorB = trackInfoView
                        .findViewById(R.id.album_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.VISIBLE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.GONE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // year
                separatorA = trackInfoView
                        .findViewById(R.id.year_heading);
                separatorB = trackInfoView
                        .findViewById(R.id.year_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.VISIBLE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.GONE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // metadata
                separatorA = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                separatorB = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.VISIBLE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.GONE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                // description
                separatorA = trackInfoView
                        .findViewById(R.id.description_heading);
                separatorB = trackInfoView
                        .findViewById(R.id.description_line);
                tv = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.VISIBLE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll is posted so it runs after layout. It is reapplied only
                        // when a description is present.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (separatorA != null) {
                        separatorA.setVisibility(View.GONE);
                    }
                    if (separatorB != null) {
                        separatorB.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // metadata
            final AudioItem trackItem = trackInfoItem;
            // Live streams go to the stream metadata task. Other items go to the asset or file tag
            // reader, depending on where they live.
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A stream whose uri matches the last bad source is not queried again. The
                    // fallback shows its basic information.
                    if (isNewStatusPage(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        StreamTrackInfoTask task = new StreamTrackInfoTask(
                                new ShowTrackInfoLoadListener(this, trackItem));
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    } else {
                        // metadata is not requested again for the last bad source
                        handler.post(new ShowTrackInfoFallback(this, trackItem));
                    }
                } else {
                    trackInfoItem = trackItem;
                    // The asset and file tasks share one callback object bound to this item.
                    TrackInfoCallback callbacks = new ShowTrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callbacks);
                        trackInfoTask = task;
                        try {
                            String assetFileName = trackItem.uri;
                            String assetFolderName = playlist.folder;
                            // Example: folder "Audioplayer_1580581426_d1eadf635c/playlist_1" and
                            // uri "a.mp3" open
                            // "Audioplayer_1580581426_d1eadf635c/playlist_1/a.mp3" from the
                            // assets.
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                assetFileName = assetFolderName + "/" + assetFileName;
                            }
                            AssetFileDescriptor assetFd =
                                    getAssets().openFd(assetFileName);
                            task.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing asset clears the fetch state and posts an error toast
                            // instead of starting a task.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorToast(this));
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(callbacks);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                }
            } else {
                // no track info
                if (handler != null) {
                    // With no item to describe, a "no further info" toast replaces any earlier one
                    // and the progress dialog is removed.
                    handler.post(new Runnable() {
                        public void run() {
                            if (toast != null) {
                                toast.cancel();
                            }
                            toast = Toast
                                    .makeText(Audioplayer_1580581426_d1eadf635c.this,
                                            R.string.no_further_info,
                                            Toast.LENGTH_LONG);
                            toast.show();
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code from requestWriteSettingsThenSet. With the setting now allowed, the
        // stored request goes on to the storage permission step. Otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingRingtoneType != -1) {
                    requestRingtonePermission(
                            pendingPermissionRequest,
                            pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // true when the cache service is known and the cached file exists
    private boolean isCachedFilePresent(String fileName) {
        // False when no cache service is bound or no file name is known. Otherwise the file on
        // disk is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // hands the loaded playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both callers assign the loaded list to playlist first, so isEqualTo compares the
        // service's list with the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // A service list for a different playlist is left alone, and nothing is sent
                    // to the service.
                    if (!audioPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept if its item still matches the playing item.
                    // Otherwise the playing item is searched in the loaded list, first as an item
                    // and then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(
                            audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves the loaded playlist's own index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes over the service's playback state before it replaces the
                // service's list.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Compares the cache service's records for each playlist item with the files on disk and with
     * what the player is doing, in the background. The result says whether any record changed. The
     * activity field must be set before execute, since doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1580581426_d1eadf635c activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean hasUpdates = false;
            // Without a playlist or a bound cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                // verify turns on the disk check. resume lets QUEUED items be queued again.
                boolean verify = CacheSettings.isCacheEnabled();
                boolean resume = CacheSettings.isResumeQueuedEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingOurPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist, a placeholder item stands in for the current one, so
                    // the row comparison below does not match the service's track.
                    AudioItem currentItem =
                            isPlayingOurPlaylist ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop stops early when the task is cancelled, and the changes made so far
                    // are still reported.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        boolean sameAsCurrent = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.isCached(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // An entry marked available is marked incomplete unless verification
                            // is on and its file is found.
                            if (ci.fileAvailable) {
                                boolean fileExists = verify && activity.isCachedFilePresent(ci.fileName);
                                if (!fileExists) {
                                    activity.cacheService
                                            .setCompleted(url, false);
                                    hasUpdates = true;
                                }
                            } else {
                                // A DOWNLOADED entry not yet marked available becomes complete if
                                // its file is found, and is reset to NONE otherwise.
                                if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = verify && activity.isCachedFilePresent(ci.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheStatus.NONE);
                                    }
                                    hasUpdates = true;
                                }
                            }
                            CacheItem.CacheStatus cs = ci.status;
                            // QUEUED entries are queued again only when resuming is enabled and
                            // the item is a downloadable non-stream.
                            if (resume &&
                                    (cs == CacheItem.CacheStatus.QUEUED)) {
                                if (audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(
                                            audioItem.uri, false);
                                }
                            } else if ((cs == CacheItem.CacheStatus.PLAYING)
                                    || (cs == CacheItem.CacheStatus.STREAMING)) {
                                // A PLAYING or STREAMING status on any row other than the
                                // service's current item of this playlist is corrected to STOPPED.
                                if (!isPlayingOurPlaylist || !sameAsCurrent) {
                                    activity.cacheService
                                            .setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    hasUpdates = true;
                                }
                            }
                        }
                        // The row the service is on gets STREAMING, PLAYING or PAUSED. In any
                        // other player state it is skipped without counting as a change.
                        if (isPlayingOurPlaylist) {
                            if (sameAsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setStatus(url,
                                                        CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService
                                                .setStatus(url,
                                                        CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                            .setStatus(url,
                                                    CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }
                                hasUpdates = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run. Playback statuses are
                    // left untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String url = audioItem.uri;
                        if (activity.cacheService.isCached(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.fileAvailable) {
                                boolean fileExists = verify && activity.isCachedFilePresent(ci.fileName);
                                if (!fileExists) {
                                    activity.cacheService
                                            .setCompleted(url, false);
                                    hasUpdates = true;
                                }
                            } else {
                                if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = verify && activity.isCachedFilePresent(ci.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheStatus.NONE);
                                    }
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return hasUpdates;
        }

        @Override
        protected final void onPostExecute(Object hasUpdates) {
            // doInBackground returns a Boolean, so this cast always applies.
            final boolean hasUpdates_ = (Boolean) hasUpdates;
            // A cancelled task does not redraw the list, even if it changed records.
            if (!isCancelled()) {
                if (hasUpdates_) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Registered in onStart for the manager's broadcasts. Load and expand results replace playlist
     * and push it to the list, the service and the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // playlist loaded
            if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced. A service with no playlist counts as
                // playing ours.
                boolean isPlayingOurPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the loaded list takes over, so the
                // user's settings survive the reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1580581426_d1eadf635c_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before setupAdapter so that the service's current
                    // index is already on the new list when the rows are drawn.
                    syncServicePlaylist(playlist);
                    // refresh the adapter, if needed
                    setupAdapter();
                    // update playlist options
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // save the playlist
                    savePlaylistToFile();
                    // The service is given the loaded list even if syncServicePlaylist skipped it,
                    // as long as it was playing ours or nothing.
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // update player screen
                    updatePlayerUi();
                    // check for change of state
                    if (audioService != null && isPlayingPlaylist()) {
                        // A paused track of this playlist restarts the blinking time after the
                        // reload.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            // playlist not loaded
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is expanded from the resources.
                expandPlaylist();
            // playlist expanded
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the LOADED branch without saving, since expandPlaylist asked the manager
                // to save after expanding.
                boolean isPlayingOurPlaylist = true;
                isPlayingOurPlaylist =
                        (audioService != null)
                                && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1580581426_d1eadf635c_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // refresh the adapter, if needed
                    setupAdapter();
                    // update playlist options
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            // saved playlist
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // error
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing STATUS extra is ignored. An unknown name makes valueOf throw inside
                // the receiver.
                String stateValue =
                        intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS");
                if (stateValue == null) {
                    return;
                }
                PlaylistStatus state =
                        PlaylistStatus.valueOf(stateValue);
                // Only an expansion error changes the screen, by stopping the spinner.
                switch (state) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The two ringtone service actions are recognised here; neither branch changes the
            // screen.
            if ("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Connects the activity to the player service. On connect it refreshes the UI, decides which
     * playlist instance both sides use, and may start a track. On disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder binder) {
                    // get new service object
                    ServiceBinder serviceBinder =
                            (ServiceBinder) binder;
                    // The service is taken from the binder's serviceRef. A null result is
                    // tolerated by the null checks below.
                    audioService = (AudioService) serviceBinder.serviceRef.get();
                    serviceBound = true;
                    // update ui
                    updatePlayerUi();
                    // check for change of state
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                    // prepare the playlist
                    if (playlist != null) {
                        if (audioService != null) {
                            Playlist audioPlaylist = audioService.getPlaylist();
                            // The service gets this playlist only when it has none or an empty
                            // one. A different non-empty list stays in the service.
                            if (audioPlaylist == null
                                    || audioPlaylist.size() == 0) {
                                // service has no playlist yet
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 0;
                                audioService.setCacheEnabled(false);
                            } else if (playlist.isSameAs(audioPlaylist)) {
                                // use the service's playlist instance
                                playlist = audioPlaylist;
                                // Adopting the service's instance means index and mode changes
                                // made on either side are seen by both.
                                audioService.playerType = 0;
                                audioService.setCacheEnabled(false);
                                // update the list adapter
                                PlaylistAdapter adapter =
                                        (PlaylistAdapter) recyclerView
                                                .getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(audioPlaylist);
                                }
                            }
                            // goto selected or first track, as setupAdapter does: only when the
                            // service is stopped, or paused on a different playlist
                            boolean canStart = audioService.isStopped() || (audioService.isPaused()
                                    && !playlist.isSameAs(audioService.getPlaylist()));
                            // Same start rule as in setupAdapter. Whichever of the two runs with
                            // both a playlist and a service first uses up the request.
                            if (autoPlayTrack >= 0) {
                                if (canStart)
                                    playTrack(autoPlayTrack);
                                autoPlayTrack = -1;
                                initialLoad = false;
                            } else if (initialLoad) {
                                if (canStart)
                                    playTrack(0);
                                initialLoad = false;
                            }
                        }
                    }
                    // update the repeat mode indicator
                    updateShuffleIcon(getShuffleMode());
                    // The indicators are redrawn after the service's modes are known. With no
                    // saved preference these would fall back to the service's values.
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // audioService is kept, so later calls may still reach the old reference until
                    // the next connection.
                    serviceBound = false;
                }
            };

    /**
     * Set by cacheConnection and used by the download, delete and sync code. While it is null
     * those paths fall back to intents or skip their work.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    /**
     * On connect, the shared cache file is selected first, then this screen's own cache file is
     * merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.startMergeLoad("Audioplayer_1580581426_d1eadf635c_cache.dat");
        }

        // Disconnect clears the bound flag and the status source, but not cacheService.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSource = null;
        }
    };

    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time view: the first run hides it, the next shows it, and so on
     * until resetBlink stops the controller and makes it visible.
     */
    private BlinkController blinker =
            new BlinkController(new Runnable() {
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
     * Created during construction on the activity's thread, so posted runnables run on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * While the service plays, this updates the seek bar and time and reposts itself on the seek
     * bar every 1000 ms. It stops once playback stops or there is no seek bar.
     */
    private Runnable progressUpdater =
            new Runnable() {
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int currentPosition =
                                    audioService.getCurrentPosition();
                            // A position of -1 still goes to setProgress, but the time shows
                            // "0:00".
                            if (currentPosition != -1) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTime(TimeFormat.format(currentPosition));
                            } else {
                                seekBar.setProgress(currentPosition);
                                setCurrentTime("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        } else {
                            initialStateFlag = false;
                        }
                    }
                }
            };

    // display rotation at creation
    private int displayRotation = -1;

    /**
     * With no refresh item yet, only the request flag is set. onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the whole mini player from the service. When this playlist is not the one playing,
     * every control is reset to "no track" and the list is redrawn.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // The seek bar's maximum is the track duration, so seek positions and progress use
                // the same units as getDuration.
                if (audioService.hasTrack()) {
                    // track duration
                    seekBar.setMax(audioService.getDuration());
                    // track title
                    if (!(trackTitleView != null && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))) {
                        // A real title already on screen is kept. The service's text is used only
                        // when the view is unknown, the text is null or it reads "no track".
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // current play time
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar starts at zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // total duration
                    int trackDuration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (trackDuration != -1) {
                        setTotalTime(TimeFormat.format(trackDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // update handler
                    if (audioService.isPlaying()) {
                        // Each call posts the progress updater again while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags are sent to the service only while it plays this playlist, but the
                // time text follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // Decides the play/pause toggle from the service's playing flag.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The list is redrawn so that no row keeps a playing indicator.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than maxAgeMillis. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1580581426_d1eadf635c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580581426_d1eadf635c_playlist.json");
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylistToFile() {
        // The playlist is handed over through the manager's static setter before the SAVE intent,
        // so the service finds it when the intent runs.
        Intent intent = new Intent(
                "com.ixlerel.dev8332.app136728.Audioplayer_1580581426_d1eadf635c.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1580581426_d1eadf635c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME",
                "Audioplayer_1580581426_d1eadf635c_playlist.json");
        Audioplayer_1580581426_d1eadf635c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * true stands for playing: the pause button shows and play hides, but only while this playlist
     * is the service's. Example: Paused passes false, so the play button is visible.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean paused = (visible && isPlayingPlaylist());
        // play
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (paused) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // pause
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (paused) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the mini-player buttons. Play, pause and stop need a connected service. Previous and
     * next move through the service when it plays this list, and only move the local index
     * otherwise.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            // handle UI touches
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex;
                    // Without a playlist, index 0 is sent. With one, its current index is sent as
                    // it stands.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    serviceIntent.putExtra(
                            "com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is not on this playlist, previous only moves the local current
                // index and redraws the rows. Nothing is played.
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(
                                    R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(
                                    R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(
                                        R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The seek bar is found lazily and cleared in onStop. Code that touches it checks for null or
     * looks it up again.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Cleared in onStop and by playTrack so setTrackTitle looks it up again.
     */
    private TextView trackTitleView;

    /**
     * The text last given to setTrackTitle. It is kept even without a view, saved as "StatusText"
     * and compared with the "no track" string to tell real titles apart.
     */
    private String statusText;

    private TextView totalTimeView;

    private TextView currentTimeView;

    /**
     * This starting value is used until applyThemeColors sets a theme or swatch colour.
     */
    private int primaryColor = -536870913;

    /**
     * One Toast object reused by showToast and the dialog-3 message.
     */
    private Toast toast = null;

    /**
     * Used for the inactive shuffle and repeat indicators, set in applyThemeColors.
     */
    private int accentColor = -536870913;

    /**
     * Active shuffle keeps the current drawable and tints it primary. Any other mode reloads the
     * plain shuffle icon and tints it with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon
                            .setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the accent colour. ALL_TRACKS and ONE_TRACK end up tinted primary, and ONE_TRACK
     * swaps in its own drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    int color = DisplayUtils.getAttributeColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the first text instead of queuing
     * behind it. Empty text is ignored.
     */
    private void showToast(String what) {
        if (what != null && what.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(what);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up on first use and kept. A missing view makes the call do nothing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons still see the new title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only acts once both exist, and leaves the time text visible.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No TelephonyManager counts as having phone service. Otherwise a phone type of 0, which is
     * PHONE_TYPE_NONE, means no telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else {
            return (tm.getPhoneType() != 0);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and
     * phone service for ringtones. Each failure shows its own toast. Only when all pass is
     * SetRingtoneService started with the item, its folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasPhoneService() &&
                                (ringtoneType ==
                                        RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the text to share. The result always goes through the listening_to format, even when
     * nothing was found and the text is empty.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);
                // Artist, album and year go in brackets in that order, with absent ones left out.
                // Example: "Song", artist "A", year "1999" and no album gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle += trackYear;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                // Remote items get their uri appended after a space.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
                shareText = trackTitle;
            } else {
                // Without a title, the uri alone is used. If that is empty too, the text stays
                // empty.
                String iterUrl = audioItem.uri;
                if (iterUrl != null && iterUrl.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        shareText = getString(R.string.listening_to, shareText);
        return shareText;
    }
}
