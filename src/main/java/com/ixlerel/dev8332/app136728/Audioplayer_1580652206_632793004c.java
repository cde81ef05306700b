/*
 * An Android activity that lists a playlist of audio tracks in a RecyclerView and shows play,
 * pause, previous, next, shuffle and repeat controls above it. Playback itself lives in
 * AudioService: the activity binds to it, hands it the playlist and sends play, pause, stop and
 * skip actions as intents to startService. Local broadcasts from that service and from the
 * playlist manager service flow back through receivers that update the seek bar, title, buttons
 * and list. When the playlist is expandable, it arrives asynchronously from the manager, either
 * loaded from a saved JSON file or rebuilt by an expand request. Otherwise it is built at once
 * from resource arrays. onStart binds and registers the receivers and onStop undoes both, while
 * shuffle and repeat choices persist in shared preferences across launches.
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
 * The activity implements the adapter's click and context-menu listeners and View.OnClickListener,
 * so row taps, long-press menus and control buttons all route back into this one object. That
 * gives them shared access to the playlist, the bound service and the UI fields below.
 */
public class Audioplayer_1580652206_632793004c extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, AndromoActivity.SwatchReadyListener, AndromoActivity.ToolbarLoadListener {

    //region Common fields

    int screenIndex = -1;

    private static boolean fallbackEnabled = true;

    /**
     * Obtained in onCreate; all three receivers register through it, so they only see broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null. A second onStart therefore never registers a
     * duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Registered and released on the same onStart/onStop rule as audioServiceReceiver, for the
     * results of SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives load, save, expand and error results from the playlist manager; registered in
     * onStart and dropped in onStop like the other receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Which sound kind is waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing is pending. The value survives the asynchronous permission dialogs and the
     * write-settings screen, and it doubles as the requestCode passed to requestPermissions.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position of the track waiting to become a ringtone, notification or alarm sound; -1
     * when none. It is cleared together with pendingPermissionCode on every deny, cancel or
     * completion path.
     */
    private int pendingTrackIndex = -1;
    private CacheStatusSource cacheSource;

    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when
     * onServiceConnected finds them the same, or by the manager's playlist after a load or expand
     * broadcast.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message text
     * instead of queueing a new toast each time.
     */
    private Toast statusToast = null;

    /**
     * Tint for the shuffle and repeat indicators in their off state. applyColors derives it from
     * primaryColor whenever the toolbar theme attribute exists.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Tint for the play, pause, previous and next buttons, the title, the time texts and the
     * active shuffle and repeat indicators. It is recomputed by applyColors.
     */
    private int primaryColor = 0xdfffffff;

    private int toolbarSwatchColor;

    private static AndromoActivity.ReachabilityHelper parentChecker = new AndromoActivity.ReachabilityHelper();

    /**
     * Set true only in onServiceConnected and false in onServiceDisconnected or onStop;
     * audioService may still hold a reference after it becomes false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;

    /**
     * All four context-menu toggles start true and are checked both when the menu is built and
     * again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionsEnabled = true;
    /**
     * The refresh menu item, or null before the menu exists or when the item was removed.
     * showRefreshAction uses startProgressWhenReady to defer the spinner until this is set.
     */
    private MenuItem refreshItem;

    private boolean cacheServiceBound;

    //endregion

    //region Audio player fields

    private AudioService audioService;

    /**
     * Set only by cacheServiceConnection. Wherever it is null, cache actions start
     * AudioCacheService with an explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Looked up again on every updatePlayerUi call and cleared in onStop, so the progress loop and
     * receivers skip it while the activity is stopped.
     */
    private SeekBar seekBar;

    private TextView totalTimeText;

    private TextView currentTimeText;

    private TextView trackTitleText;

    /**
     * Cancelled with interruption and cleared in onStop, so no sync pass runs while the activity
     * is stopped.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Play and pause are never shown together; updatePlayPauseButtons makes exactly one of them
     * visible.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Starting from false, the first tick
        // hides the current time, the second shows it, and so on.
        @Override
        public void run() {
            // The view is found lazily by setCurrentTimeText, so ticks before that lookup do
            // nothing.
            if (currentTimeText == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeText.setVisibility(View.VISIBLE);
            } else {
                currentTimeText.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; dialog changes from track-info callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time once a second. It reposts itself only while the
     * service reports playing, so the loop ends on pause or stop, and updatePlayerUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops the loop once onDestroy has dropped the service reference.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // A position of -1 from the service is shown as 0:00 rather than formatted.
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Posting on the seek bar, not the handler, ties each tick to the view that onStop
                // clears from the field.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private int rotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none. It is used once
     * by refreshList or onServiceConnected, whichever first has both a playlist and a bound
     * service, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from the notification. It lets the first track
     * start automatically once and is cleared after that single attempt.
     */
    private boolean shouldAutoPlay;
    /**
     * Chooses whether the playlist comes through the playlist manager service or straight from
     * resource arrays. It is saved in instance state so a recreated activity keeps the choice made
     * at first launch.
     */
    private boolean playlistIsExpandable;

    //endregion

    //region Playlist fields

    protected RecyclerView recyclerView;
    /**
     * Read by saveListState and restoreListIndex to keep the list's scroll position across pauses.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable playlists
     * and saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner is asked for before refreshItem exists; onCreateOptionsMenu
     * then shows the spinner once the item is created.
     */
    private boolean startProgressWhenReady;

    //endregion

    //region Track info fields

    private View trackInfoView;

    // Track info state variables stored in onSaveInstanceState and restored in onCreate.
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog is fetching; non-null between choosing Track info and
     * the fetch finishing, failing or being cancelled.
     */
    AudioItem gettingTrackInfo;

    //endregion

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1580652206_632793004c_activity_title);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the music controls, wires every control button, prepares the RecyclerView, restores
     * the saved track-info and status state and decides whether to auto-play. It then builds or
     * requests the playlist. Ads and colors are applied last, once the views they touch exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1580652206_632793004c_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        // The controls live in a stub; a layout without it simply has no controls, and every later
        // lookup tolerates that.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with whatever id its own layout gives it, rather than
            // an id forced by the stub.
            musicControlsStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout; a missing one just gets no click listener.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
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

        // region Create playlist recycler view

        recyclerView = findViewById(R.id.recycler);

        // Tells the RecyclerView that adapter content changes do not resize it, which lets it skip
        // relayout of the whole view on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // endregion

        if (screenIndex == -1)
            screenIndex = AppConfig.getScreenIndex(this);

        // Track-info state from before recreation; either flag forces an immediate playlist load
        // below.
        boolean showingSavedTrackInfo = false;
        boolean gettingSavedTrackInfo = false;
        if (savedInstanceState != null) {
            showingSavedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingSavedTrackInfo;

            // Restored so isNewStatusPage still compares against the same value after recreation.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // getParcelable returns null when onSaveInstanceState had no pending item, which
            // leaves gettingSavedTrackInfo false.
            AudioItem savedItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = savedItem;
            if (savedItem != null)
                gettingSavedTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Pushing the saved status text back into the title view keeps a now-playing or error
            // message visible across rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restored here but recomputed below unless the manager is still loading, where a
            // recreated activity keeps this saved value.
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent means no track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a rotation gives a non-null bundle and a notification tap sets
        // fromNotification, so in both cases nothing auto-plays; only a plain fresh launch does.
        shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is mid-load, its broadcast will deliver the playlist later, so no new
        // request is made here.
        if (!Audioplayer_1580652206_632793004c_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580652206_632793004c_track_types, R.array.Audioplayer_1580652206_632793004c_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The age limit passed to the load is 0 when the track-info dialog is showing or
                // pending, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                loadPlaylist((showingTrackInfo || showingSavedTrackInfo || gettingSavedTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays and shown straight away.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audioplayer_1580652206_632793004c" + "/playlist_" + 6;
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audioplayer_1580652206_632793004c_track_files,
                        R.array.Audioplayer_1580652206_632793004c_track_titles,
                        R.array.Audioplayer_1580652206_632793004c_track_descriptions,
                        R.array.Audioplayer_1580652206_632793004c_track_types);
                // Folder, advance type, modes and id match what startPlaylistExpand sets, and the
                // shuffle and repeat modes come from saved preferences.
                resourceExpander.advanceType = Playlist.AdvanceType.AUTOMATIC;
                resourceExpander.shuffleMode = getCurrentPlaylistMode();
                resourceExpander.repeatMode = getCurrentRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // Playlist loading in progress
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1580652206_632793004c_track_types, R.array.Audioplayer_1580652206_632793004c_track_files);
            // An expansion already running shows the refresh spinner, deferred if the menu does
            // not exist yet.
            if (Audioplayer_1580652206_632793004c_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume setting, needed for external volume control to behave...
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad if enabled...
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The ad goes into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdManager.loadContentAd(this, adLayout);

        // Stores the display rotation at creation time; a null display leaves rotation at -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 means no swatch yet, so colors come from the toolbar theme; onToolbarSwatchReady
        // calls this again with the real colors.
        applyColors(-1);
    }

    /**
     * Tints the controls from one primary color plus a secondary color derived from it. A
     * swatchColor of -1 selects the toolbar theme's text color; when the theme has no
     * toolbar_theme attribute, primaryColor keeps its previous value.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeAttr = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                primaryColor = DisplayUtils.getTextColor(DisplayUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            primaryColor = swatchColor;
        }
        // Secondary starts equal to primary and is only softened when the toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarThemeAttr = DisplayUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            secondaryColor = DisplayUtils.getSecondaryTextColor(DisplayUtils.getThemedContext(this, toolbarThemeAttr), primaryColor);
        }
        // The play, pause, previous and next buttons and the title and time texts get the primary
        // color, while the shuffle and repeat indicators get the secondary one.
        ImageView picture = findViewById(R.id.play);
        if (picture != null) {
            picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        picture = findViewById(R.id.pause);
        if (picture != null) {
            picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        picture = findViewById(R.id.prev);
        if (picture != null) {
            picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        picture = findViewById(R.id.next);
        if (picture != null) {
            picture.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        picture = findViewById(R.id.indicator_shuffle);
        if (picture != null) {
            picture.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        picture = findViewById(R.id.indicator_repeat);
        if (picture != null) {
            picture.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    /**
     * Called once the toolbar palette is known. Only a real swatch (not -1) recolors the controls
     * background, but colors are always re-applied; a bodyTextColor of -1 falls back to the theme
     * color inside applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyColors(bodyTextColor);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService unless a bind is already live or pending, then registers the three
     * receivers before refreshing the UI. At this point the service is often not yet connected, so
     * the first updatePlayerUi shows the no-track state until onServiceConnected runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on each start from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Together the two flags prevent a second bindService while a first bind is still
        // connecting.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // Try to bind to the service...
            Intent audioService = new Intent("com.ixlerel.dev8332.app136728.audio.action.START", null, this, AudioService.class);
            // The bind intent carries player type 0, the same value used wherever this screen
            // configures the service.
            audioService.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
            bindService(audioService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // else existing service is used

        if (audioServiceReceiver == null) {
            // One filter for every action AudioServiceReceiver handles: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev8332.app136728.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT means the filter expects broadcasts carrying that category
            // as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Ringtone results arrive as RINGTONE_SET or ERROR.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev8332.app136728.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // All five playlist manager results use actions under this screen's own prefix, so other
        // audio screens' managers do not reach this receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the seek bar, buttons and title in line with whatever the service state is now,
        // even before the connection arrives.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists react here. An EXPANDED status restarts expansion, and a SAVED
     * status reloads the saved file with the one-day (86,400,000 ms) age limit; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audioplayer_1580652206_632793004c_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load playlist from disk if available...
                loadPlaylist(24 * 60 * 60 * 1000);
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

    /**
     * Saves the scroll position and player state every time the activity leaves the foreground, so
     * restoreListIndex can return to the same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync and releases the service binding and all three receivers. View references are
     * dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is busy saving or expanding, since its own result will follow.
        if (playlistIsExpandable) {
            if (!Audioplayer_1580652206_632793004c_PlaylistManager.isSavingOrExpanding(this))
                savePlaylistToFile();
        }

        // cancel(true) may interrupt the background thread; the field is cleared so a later start
        // can create a new task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set, which also covers a bind that was requested but never
        // connected.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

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

        // Clearing trackTitleText makes the next updatePlayerUi rewrite the title from the
        // service, and clearing seekBar stops receivers from touching the old view.
        trackTitleText = null;
        seekBar = null;

        // The spinner is removed, but startProgressWhenReady is also reset, so it does not
        // reappear on its own after a restart.
        hideRefreshAction();
    }

    /**
     * Compared against a live stream's uri in isNewStatusPage; when they match, the status fetch
     * is skipped and the fallback dialog shows instead. Saved and restored with the instance
     * state.
     */
    volatile String lastBad7Html;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * The running track-info fetch; cancelled in onDestroy or when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Cancels any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change, then returns whatever
     * the base class retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info dialog state, the pending fetch, the status text and the playlist
     * flags, so onCreate can rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle oldInstanceState) {
        super.onSaveInstanceState(oldInstanceState);
        // Only written when a fetch is pending; the restore then reads null and no re-fetch is
        // flagged.
        if (gettingTrackInfo != null)
            oldInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        oldInstanceState.putString("LastBad7Html", lastBad7Html);
        oldInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                oldInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        oldInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        oldInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        oldInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        oldInstanceState.putString("TrackInfoYear", trackInfoYear);
        oldInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        oldInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Restoring this lets onCreateOptionsMenu show the spinner if the manager was still
        // expanding at save time.
        oldInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        oldInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        oldInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        oldInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays and
     * save it to the JSON file afterwards. The result arrives later as a PLAYLIST_EXPANDED or
     * ERROR broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1580652206_632793004c_PlaylistManager.class);
        // The expander's built playlist is set as the manager's current playlist before the
        // service starts, so the service has folder, modes and id to expand into.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audioplayer_1580652206_632793004c" + "/playlist_" + 6;
        playlistExpander.advanceType = Playlist.AdvanceType.AUTOMATIC;
        playlistExpander.shuffleMode = getCurrentPlaylistMode();
        playlistExpander.repeatMode = getCurrentRepeatMode();
        playlistExpander.id = getClass().getName();
        Audioplayer_1580652206_632793004c_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // Resource ids, not array contents, are sent, so the service reads the arrays itself.
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1580652206_632793004c_track_files);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1580652206_632793004c_track_titles);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1580652206_632793004c_track_descriptions);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1580652206_632793004c_track_types);
        // The same file name is used by loadPlaylist and savePlaylistToFile, so a later load reads
        // what this expansion saves.
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580652206_632793004c_playlist.json");
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or on menu creation when the menu does not exist yet.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. After that, it performs the one-time auto-play when the service is bound: a
     * requested track index wins over playing the first track.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // Only the first call builds an adapter; this activity is passed three times as context,
        // click listener and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1580652206_632793004c));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Scrolls back to the index saved by saveListState; with no saved index that is row 0.
        restoreListIndex();
        // Auto-play a requested track once both the playlist and the service are available.
        if (playlist != null && audioService != null) {
            // Example: the intent asked for track 3 and the service is paused on another screen's
            // playlist, so track 3 plays. If the service is already playing this playlist, nothing
            // starts, but the request is still consumed.
            if (autoPlayTrackIndex >= 0) {
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
                    playTrack(autoPlayTrackIndex);
                // Cleared whether or not playback started, so a later refresh never replays the
                // request.
                autoPlayTrackIndex = -1;
            } else {
                // Returns before the final clear; shouldAutoPlay is already false on this path.
                if (!shouldAutoPlay)
                    return;
                boolean playingSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingSamePlaylist))
                    playTrack(0);
            }
            // Reached after either branch, ending auto-play for this activity instance.
            shouldAutoPlay = false;
        }
    }

    /**
     * Starts the tapped row. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Guards the adapter and playlist lookups in playTrack from negative indexes.
        if (position < 0)
            return;
        // Start service
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Makes positionToPlay the playlist's current index and asks the bound service to play it. It
     * needs an adapter item at that position and a bound service; otherwise it stops after
     * updating the index.
     */
    private void playTrack(int positionToPlay) {
        // The index is updated before the checks below, so a failed start still moves the
        // highlighted track.
        if (playlist != null) {
            // New current index to play
            playlist.setCurrentIndex(positionToPlay);
        }

        // The adapter lookup confirms the position maps to a real item before anything is sent to
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(positionToPlay) : null;
        if (selectedItem == null) {
            return;
        }
        if (audioService == null)
            return;

        // The service receives this playlist and player type 0 with caching off before the play
        // intent, so it plays from this screen's list.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        audioService.setCacheEnabled(false);
        // The action string comes from the service instance, and the intent targets its class with
        // the chosen index.
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", positionToPlay);
        startService(playIntent);
        // Forces the next updatePlayerUi to take the title from the service instead of keeping the
        // old one.
        trackTitleText = null;
        // Without a live binding, a bind is started and onServiceConnected refreshes the UI; with
        // one, the UI is refreshed at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * Receives the AudioService instance and reconciles playlists: if the service holds a same
     * playlist, this screen adopts the service's instance; if it holds none, it gets ours. Then
     * any pending auto-play runs and the shuffle and repeat icons are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service via serviceRef; every later use checks audioService
            // for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // Resuming into a paused track of this playlist starts the time blink at once, without
            // waiting for a state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }

            // Without a playlist yet, reconciliation waits; refreshList does the auto-play once
            // the manager's broadcast delivers one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as holding nothing and gets ours
                // instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and order, so both
                    // sides read one object from then on.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // Empty service: it receives this playlist with player type 0 and caching off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                }
                // Play a track requested through the launching intent, or the first one on a fresh
                // start, when the service is stopped or paused on another playlist.
                boolean canStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Same one-shot rule as refreshList: a requested index first, else track 0 on a
                // fresh launch; both flags are cleared even when nothing starts.
                if (autoPlayTrackIndex >= 0) {
                    if (canStart)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canStart)
                        playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            // Icons reflect the saved preferences, which getCurrent*Mode read before the playlist
            // fields.
            updateShuffleIcon(getCurrentPlaylistMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        // Clears only the bound flag; audioService keeps its reference until onDestroy or a new
        // connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It calls switchCache with the shared cache file name and then
     * startMergeLoad with this screen's own cache file name, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.startMergeLoad("Audioplayer_1580652206_632793004c_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the service also drops cacheSource.
            cacheSource = null;
        }
    };

    /**
     * One private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(), which holds listIndex, playerState and currentTrack for this activity.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.ixlerel.dev8332.app136728.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the preferences, then
     * shows statusMessage as a toast when it is non-empty. Menu selections pass null, so they
     * change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // The service and the local playlist are updated separately because they may be two
        // different objects.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update icon
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getCurrentRepeatMode already reads the
                // new value.
                editor.commit();
            }
        }

        // Null or empty messages skip the toast.
        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Sets the shuffle mode on both the local and the service playlist, shuffling when the mode is
     * SHUFFLE, then updates the icon and saves the choice. A toast appears only for a non-empty
     * statusMessage.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Switching back to SEQUENTIAL only changes the mode field here; no reordering happens
            // in this method.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is looked up separately because it may be a different object from
        // ours.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled again only when hasSameOrder reports it
                // differs from ours; if both fields hold one object, the shuffle at 821 already
                // ran on it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update icon
        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
            showToast(statusMessage);
    }

    /**
     * Resolves the repeat mode from preferences first, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode()
    {
        // loadRepeatModePref returns OFF as its default whenever preferences exist, so the
        // fallbacks below only run if getAudioPrefs returns null.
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
     * Same precedence as getCurrentRepeatMode: preferences, then playlist, then service, then
     * SEQUENTIAL; the fallbacks only run when getAudioPrefs returns null.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode() {
        Playlist.ShuffleMode playlistMode = loadPlaylistModePref();
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Returns the saved repeat mode, OFF when none was saved, or null without preferences.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String str = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws IllegalArgumentException for a string that is not a RepeatMode
            // name; setRepeatMode only ever stores name().
            repeatMode = Playlist.RepeatMode.valueOf(str);
        }

        return repeatMode;
    }

    /**
     * Same as loadRepeatModePref for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadPlaylistModePref() {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String str = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(str);
        }

        return playlistMode;
    }

    /**
     * Scrolls the list to the index saved in this activity's own preferences file, which
     * getPreferences names after the activity class.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing key gives 0, the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index, into
     * the activity preferences. Without a layout manager nothing is written.
     */
    private void saveListState() {
        int listIndex;
        // The first completely visible row, not a partly scrolled-off one, is what
        // restoreListIndex scrolls back to.
        if (layoutManager != null) {
            // Use fully visible item index to determine actually visible first item
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            // Store the values in prefs
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // playerState is stored by enum name and the current index as an int; without
                    // a playlist only listIndex is written.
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
     * Inflates the options menu, forces Share into the toolbar when enabled, and keeps the refresh
     * item only when needRefreshAction is set. A spinner that was requested before the menu
     * existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share always gets the toolbar slot and its icon; with shareOptionsEnabled false it is
        // removed from the menu.
        if (shareOptionsEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // refreshItem is kept only while a refresh action is wanted; otherwise it is nulled so
        // showRefreshAction only records the request.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // showRefreshAction clears startProgressWhenReady once the spinner is actually shown.
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getCurrentPlaylistMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem item = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Starts at repeat-off so an unknown mode still checks a defined entry.
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions; for anything not marked handled it returns the base class result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved first, so refreshList returns to the same row when
                // the expanded playlist arrives.
                saveListState();
                // Kick off expansion
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices count as handled only with a playlist; without one the base class
            // gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Shuffle changes always apply but leave handled false, so the base class result is
            // returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Builds the share text from the service's now-playing title, appending the track uri
            // for remote items. Without a service track, it describes the playlist's current item,
            // and with nothing at all it falls back to the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no-track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: title "Song" on a remote item gives the listening_to text for
                    // "Song", a space, then the uri; a local item gives no uri.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the playlist has a current
                    // index.
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex));
                }
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent sending = new Intent(Intent.ACTION_SEND);
                sending.setType("text/plain");
                sending.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sending);
                handled = true;
                break;
            }
            // Sends the service's stop action; handled even when no service is bound.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the playlist isSameAs the one the
     * service holds. Every button, seek and broadcast path uses this as its test for acting on
     * playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Builds a row's long-press menu. The group id selects the action and the item id carries the
     * row position: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem trackItemAtPosition = playlist.getItem(position);
        // Track info is offered only when the row has an item; otherwise the header uses the
        // generic title.
        if (trackItemAtPosition != null) {
            menu.setHeaderTitle(trackItemAtPosition.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry needs both its toggle and a phone radio, since hasTelephony is false
        // on devices with PHONE_TYPE_NONE.
        if (ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Dispatches a context-menu choice by its group id, with the item id holding the row position.
     * Every listed group returns true; unknown groups and NO_POSITION items go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position travels as the item id, as set in onCreateTrackContextMenu.
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);
        // Groups 1 to 3 share one flow: write-settings access first, then the storage permission,
        // then setTrackAsSound.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When settings cannot be written yet, the system settings screen is opened
                    // first and onActivityResult resumes the flow.
                    if (canWriteSettings())
                        setAsSoundWithPermission(1, index);
                    else
                        requestWriteSettingsThenSet(1, index);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(2, index);
                    else
                        requestWriteSettingsThenSet(2, index);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(3, index);
                    else
                        requestWriteSettingsThenSet(3, index);
                }
                break;
            // Shares a description of the chosen row, or toasts when the row or the playlist is
            // missing.
            case 4:
                if (shareMenuEnabled) {
                    Intent sending = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppConfig.getAppName(this, screenIndex));
                            }
                            sending = new Intent(Intent.ACTION_SEND);
                            sending.setType("text/plain");
                            sending.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sending != null)
                        startActivity(sending);
                }
                break;
            // Remembers the row's item and shows progress dialog 3; onPrepareDialog starts the
            // actual fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem trackItemAtIndex = playlist.getItem(index);
                    if (trackItemAtIndex != null) {
                        gettingTrackInfo = trackItemAtIndex;
                        showDialog(3);
                    }
                }
                break;
            // For a remote, non-live item, downloads it and plays it once downloaded. The play
            // request is wrapped in a PendingIntent and passed to the cache service, or to an
            // AudioCacheService DOWNLOAD intent when it is not bound.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and local items are never downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // PendingIntents whose intents differ only in extras would match each
                        // other, so each gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, the title when present and a pending intent to
                        // reload the playlist.
                        Intent playIntent = new Intent("com.ixlerel.dev8332.app136728.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1580652206_632793004c_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.TITLE", title);
                        // The load intent reads this screen's JSON playlist file.
                        Intent manifestIntent = Audioplayer_1580652206_632793004c_PlaylistManager.createLoadIntent(Audioplayer_1580652206_632793004c.this, "Audioplayer_1580652206_632793004c_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audioplayer_1580652206_632793004c.this, RequestCodes.next(), manifestIntent, 0));
                        PendingIntent playIntentWrapped = PendingIntent.getService(Audioplayer_1580652206_632793004c.this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported as failure to start the service, and
                        // nothing is downloaded.
                        if (playIntentWrapped == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // Bound: enqueued directly with autoplay; unbound: the same request
                            // goes as DOWNLOAD extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntentWrapped);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY_INTENT", playIntentWrapped);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            // Same download path as group 11, but with no autoplay and no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev8332.app136728.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling requires the bound cache service; with no binding nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the row, the same as a tap.
            case 14: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the row is the current track of the playlist the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Stops under the same rule as group 16.
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setCacheEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets a track to its start. The current playing track seeks to 0 and its cache
            // index is reset; any other row only resets the cache index, which needs the cache
            // service. The list redraws only when something was reset.
            case 18: {
                boolean playErased = false;
                if (audioService != null && playlist != null) {
                    // The seek to 0 only happens when the service is on this playlist and the row
                    // is its current index.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setCacheEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setIndex(playlist.getUri(index), 0);
                        playErased = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(index), 0);
                            playErased = true;
                        }
                    }
                    if (playErased) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent removeIntent = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", audioItem.uri);
                            startService(removeIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets a track as a sound once WRITE_EXTERNAL_STORAGE is granted. It stores the pending code
     * and index first, because the permission answer comes back asynchronously through
     * onRequestPermissionsResult. When the permission is already held, it sets the sound at once.
     */
    private void setAsSoundWithPermission(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        // Here the code is 1 (ringtone) 2 (notification) or 3 (alarm)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog is shown first; OK requests the permission,
            // while Cancel or dismissing clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionCode still equals code here, so the result
                                // switch maps back to the right sound type.
                                ActivityCompat.requestPermissions(Audioplayer_1580652206_632793004c.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Permission was already granted, continue setting the ringtone...
            switch (code) {
                // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
                // other code sets nothing.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending values are cleared because no asynchronous step remains.
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons share one click listener that tells them
     * apart by which.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a storage permission request whose request code is the sound code 1, 2 or 3. The
     * pending track is set only when the first result is granted, and the pending values are
     * cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults means the request was cancelled, so nothing is set.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for all codes, including those passed to the base class.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending sound request, then offers to open the system write-settings screen for
     * this app; the answer returns in onActivityResult with request code 50.
     */
    private void requestWriteSettingsThenSet(int code, int trackIndex) {
        pendingPermissionCode = code;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with this app's package opens the per-app
                        // toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev8332.app136728"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime write-settings check, so the answer is always
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Before the fetched track info is shown: the fetch is over. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /** The track info fields were filled: the dialog opens at its top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Just before the track info dialog shows; this screen fetches no image. */
    void cancelGetImageTask() {
    }

    /**
     * Delivers a live-stream status result. Task links are cleared at once, then on the UI thread
     * the progress dialog closes, the title and stream texts are built from info and the
     * track-info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final StreamStatus info) {
        // Unlink tasks.
        trackInfoTask = null;
        gettingTrackInfo = null;
        // Dialog calls are posted because the result may arrive off the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Lines use the platform line separator.
                    String sep = System.getProperty("line.separator");
                    // Only a real fetch item adds the description and the listener figures. An
                    // empty item shows just the title and leaves the stream section blank, so it
                    // is hidden.
                    if (info != null && info != StreamStatus.empty()) {
                        // Example: title "Radio" with song title "Live Set" becomes "Radio", a
                        // blank line, then "Live Set"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline depending on whether status is non-zero,
                        // then current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills dialog 2 from the fields set above.
                    showDialog(2);
                    isNewStatusPage(item.uri);
                }
            });
        }
    }

    /**
     * This is true only for a non-null uri that differs from lastBad7Html. A null uri
     * therefore never starts a stream fetch.
     */
    private boolean isNewStatusPage(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info alert built around the inflated
     * trackInfoView, and 3 is an indeterminate progress dialog. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not treated
                        // as open after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the cached
                // dialog; with no task running, the cancel does nothing else.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // removeDialog discards the cached instance, so the next showDialog(3)
                            // creates a new one.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For dialog 2 it fills the title and hides or shows each optional
     * section. For dialog 3 it starts the fetch that fills the info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are applied only while showingTrackInfo is set and the view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                // Each section's heading, divider line and text are shown or hidden together,
                // based on whether its text is non-empty.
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

                // The description section also restores the scroll offset; without a description
                // the offset is not applied.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets it run after layout, when the view has its
                            // full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Picks the fetch by item type: live streams query their status page, assets read
            // through a file descriptor and everything else reads the uri as a file. A null item
            // closes the progress dialog instead.
            final AudioItem itemToGet = gettingTrackInfo;
            if (itemToGet != null) {
                // Live streams skip the fetch and post the fallback display when isNewStatusPage
                // is false for their uri.
                if (itemToGet.type.isLiveStream()) {
                    // Only fetch the stream status again when the source changed.
                    if (isNewStatusPage(itemToGet.uri)) {
                        gettingTrackInfo = itemToGet;
                        // The load listener receives the stream result; the task is stored so
                        // cancelling dialog 3 can stop it.
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(new Audioplayer_1580652206_632793004c_TrackInfoLoadListener(this, itemToGet));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{itemToGet.uri});
                    } else {
                        handler.post(new Audioplayer_1580652206_632793004c_TrackInfoFallback(this, itemToGet));
                    }
                } else {
                    gettingTrackInfo = itemToGet;
                    final Audioplayer_1580652206_632793004c that = this;
                    TrackInfoCallback listener = new Audioplayer_1580652206_632793004c_TrackInfoListener(this, itemToGet);
                    // Assets are read through openFd on the asset manager.
                    if (itemToGet.isAsset()) {
                        // Read the info from an asset file descriptor instead...
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        // Stored before execute so a dialog cancel can reach it.
                        trackInfoTask = assetTask;
                        try {
                            String path = itemToGet.uri;
                            // Example: folder "songs" with uri "a.mp3" opens "songs/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            AssetFileDescriptor fileDescriptor = that.getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            // Returning here keeps the file task below from also starting.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audioplayer_1580652206_632793004c_TrackInfoFallback(this, itemToGet));
                            }
                            return;
                        }
                    }
                    // Non-asset tracks pass their uri to FileTrackInfoTask.
                    FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[]{itemToGet.uri});
                }
            } else {
                // Posting removeDialog avoids removing the dialog while it is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. If
     * access is now granted and a request is pending, the storage-permission step follows;
     * otherwise the pending values are cleared. The base class is always called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set; a pending value cleared in the meantime ends the
                // flow.
                if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
            } else {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports whether the device has a phone radio; true when the telephony manager cannot be
     * obtained.
     */
    private boolean hasTelephony() {
        // Assume telephony when the manager is unavailable.
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE, as on a tablet without a phone radio, gives false.
        if (telephonyManager != null)
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and that a ringtone is not being set without telephony. Each
     * failure shows a toast; success hands the item, folder and type to SetRingtoneService.
     */
    private void setTrackAsSound(int positionToSet, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An invalid index is treated like a missing item.
                AudioItem selectedItem = playlist.isValidIndex(positionToSet) ? playlist.getItem(positionToSet) : null;
                if (selectedItem != null) {
                    AudioItem.Type source = selectedItem.type;
                    // Live streams cannot be saved as sounds; the toast names the sound type via
                    // typeName.
                    if (source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Do the task in a service...
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            // The playlist folder is sent so the service can resolve asset paths.
                            serviceIntent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.ixlerel.dev8332.app136728.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names.
     */
    private String typeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Any other type throws IllegalArgumentException; setTrackAsSound only receives the three
        // types above.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * True only when external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, plus the uri for remote items. Without a title it uses the uri alone. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem trackItem) {
        String stringBuilder = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Append the available details in parentheses after the title
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title "Song", artist "Artist", album "Album", no year gives "Song
                    // (Artist, Album)"; with only an album it gives "Song (Album)".
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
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
                // Remote items append the uri after a space, for example "Song (Artist) " followed
                // by the uri.
                stringBuilder = trackItem.isRemote() ? (title.length() > 0 ? title + " " : title) + trackItem.uri : title;
            } else {
                // Without a title, a non-empty uri stands in; otherwise the inner text stays
                // empty.
                String path = trackItem.uri;
                if (path != null && path.length() > 0)
                    stringBuilder = trackItem.uri;
            }
        }
        return getString(R.string.listening_to, stringBuilder);
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service. Previous and next go to
     * the service only while it plays this playlist; otherwise they only move the local playlist's
     * current index. Shuffle and repeat cycle their modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        // Play needs a bound service.
        if (id == R.id.play) {
            if (audioService == null)
                return;
            // The service gets this playlist first, then a play action for the current index, or 0
            // without a playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAction.putExtra("com.ixlerel.dev8332.app136728.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playAction.putExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
            startService(playAction);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            // Pause and stop do nothing without a bound service.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, previous and next only move this playlist's
            // current index and redraw the list; nothing plays.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
            if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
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
            }
        }
    }

    /**
     * Shows the spinner in the refresh item when the menu exists; otherwise it records the request
     * so onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Removes the spinner and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Last text given to setTitleText; saved in instance state and compared with the no_track
     * string to decide when to overwrite or blank the title.
     */
    private String statusText;

    /**
     * Syncs the controls with the service. When it is playing this playlist, the seek bar gets the
     * track's duration and position, the title and times are set, the progress loop starts and
     * seeking is enabled. Otherwise everything resets to the no-track state and the list redraws.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Something to show?
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // The seek bar is enabled only for this playlist's playback.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration as the service reports it.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was released, no status exists yet
                    // or it reads no_track, so an error or now-playing text already shown is kept.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and 0:00.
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
                    // Restarts the once-a-second loop that ends whenever playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each sync.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the progress loop never
                        // cause a seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // The seek goes to the service only for this playlist, but the
                                // time text follows the drag whenever a service is bound.
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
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
                // Play/pause visibility follows the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service or another playlist playing, the seek bar is disabled, the times
                // reset, the title shows no_track and blinking stops.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load this screen's JSON file, passing the maximum age in
     * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.action.LOAD", null, this, Audioplayer_1580652206_632793004c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580652206_632793004c_playlist.json");
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Sets this playlist as the manager's current playlist, then asks the service to save it to
     * the JSON file.
     */
    private void savePlaylistToFile() {
        // Save current playlist to a json file...
        Intent intent = new Intent("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.action.SAVE", null, this, Audioplayer_1580652206_632793004c_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.FILENAME", "Audioplayer_1580652206_632793004c_playlist.json");
        // Must happen before startService so the service finds the playlist to save.
        Audioplayer_1580652206_632793004c_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the service's
     * path for it.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Resets the seek bar and the current time to zero, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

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
     * Applies the playlist manager's results to this screen. A loaded or expanded playlist
     * replaces the current one, gets the saved modes, is synced to the service and redraws the
     * list. A load that finds no saved playlist triggers expansion; an expand error only hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist is also saved back to the file and followed by a full UI sync.
            if ("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist; a service with no playlist
                // counts as playing the same one.
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap, since the fallback in getCurrent*Mode reads the
                // playlist fields.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode playlistMode = getCurrentPlaylistMode();
                // The manager hands over its result through getCurrentPlaylist; a null result
                // changes nothing.
                Playlist loadedPlaylist = Audioplayer_1580652206_632793004c_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Keeps the service's current track aligned before the list is redrawn.
                    setPlaylistFromManager(playlist);
                    refreshList();
                    updateShuffleIcon(getCurrentPlaylistMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // Written back with the applied modes.
                    savePlaylistToFile();

                    // setPlaylistFromManager may already have handed the playlist to the service;
                    // this assignment applies when the service held the same or no playlist.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerUi();

                    // Restarts the time blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so it is rebuilt from resources.
                startPlaylistExpand();
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, without the save and the full UI sync.
                boolean playingSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode playlistMode = getCurrentPlaylistMode();
                Playlist loadedPlaylist = Audioplayer_1580652206_632793004c_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    setPlaylistFromManager(playlist);
                    refreshList();

                    updateShuffleIcon(getCurrentPlaylistMode());
                    updateRepeatIcon(getCurrentRepeatMode());

                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Hidden even when the expanded playlist was null.
                hideRefreshAction();
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev8332.app136728.Audioplayer_1580652206_632793004c.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names the failed step.
                String status = intent.getStringExtra("com.ixlerel.dev8332.app136728.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws for a string that is not one of its constant
                    // names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        // Only an expand failure changes the UI, by hiding the spinner; load and
                        // save errors are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gives a manager-loaded playlist to the service while keeping the service's current track. If
     * the service's playlist differs from ours but isSameAs the loaded one, the current index is
     * recomputed and carried over. If it matches neither, the service is left untouched. The
     * service's playback state is then copied into the loaded playlist.
     */
    private void setPlaylistFromManager(Playlist loadedPlaylist) {
        // Without a service or a loaded playlist nothing happens.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the loaded one.
            if (servicePlaylist != null) {
                // When the service still holds a playlist equal to ours, the index step is
                // skipped.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playlist that is neither equal to ours nor the same as the loaded
                    // one belongs to another list, so the method returns without calling
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;
                    // The service playlist's index is trusted only when its item there is the item
                    // the service is actually on.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4, but item 4 is not its current item. The
                    // current item is looked up in the loaded playlist, first as an object and
                    // then by uri; if found at index 2, index 2 is used, and -1 leaves the index
                    // unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try the item directly first.
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            // Fall back to the path.
                            if (currentIndex == -1)
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; -1 or out-of-range values leave the loaded
                    // playlist's own index.
                    if (loadedPlaylist.isValidIndex(currentIndex))
                        loadedPlaylist.setCurrentIndex(currentIndex);
                }
                // The loaded playlist takes the service's playback state, so saveListState stores
                // the real state.
                loadedPlaylist.playerState = audioService.getState();
            }
            // Reached for a null service playlist as well as for the reconciled case.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Mirrors service broadcasts into the UI, but only while the service is playing this screen's
     * playlist; every action is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped.
            if (!isPlayingCurrentPlaylist())
                return;
            // Playback state changes set the buttons, blink and title, then redraw the list.
            if ("com.ixlerel.dev8332.app136728.broadcast.STATE_CHANGED".equals(action)) {
                String extraState = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a null or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
                switch (state) {
                    // Preparing shows the pause button and the now-playing text with the time
                    // reset to zero.
                    case Preparing: {
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing runs a full sync, which also restarts the progress loop.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets progress and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                }
                // The list redraws after every state change, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev8332.app136728.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is attached.
                if (seekBar != null) {
                    int extraPosition = intent.getIntExtra("com.ixlerel.dev8332.app136728.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(extraPosition);
                    setCurrentTimeText(TimeFormat.format(extraPosition));
                }
            } else if ("com.ixlerel.dev8332.app136728.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes no_track.
                String extraNowPlayingText = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.NOW_PLAYING_TEXT");
                // Once playback is stopped, a late now-playing text blanks the title unless it
                // already reads no_track.
                if (extraNowPlayingText == null || extraNowPlayingText.length() == 0)
                    extraNowPlayingText = getString(R.string.no_track);
                else {
                    // Once playback has stopped, blank the title instead of showing a late now-playing text.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            extraNowPlayingText = "";
                        }
                    }
                }
                setTitleText(extraNowPlayingText);
            } else if ("com.ixlerel.dev8332.app136728.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev8332.app136728.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev8332.app136728.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows message in the single reused toast; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Looks the total-time view up lazily and caches it; without the view the call does nothing.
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
     * Records the text even when the view is missing, so saved state and the no_track comparisons
     * still see it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleText == null)
            trackTitleText = findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(text);
    }

    /**
     * Shows pause while playing and play otherwise, but only counts as playing when the service is
     * on this playlist. For example, when the service plays another playlist, the play button
     * stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The playlist check is applied here, so callers can pass the raw playing flag.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the shuffle indicator: SHUFFLE keeps the current drawable and tints it primary; every
     * other mode resets the drawable and tints it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat indicator: OFF uses the repeat drawable tinted secondary, ONE_TRACK the
     * repeat-one drawable tinted primary and ALL_TRACKS the repeat drawable tinted primary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = DisplayUtils.getAttributeColor(this, R.attr.colorPrimary);
                    button.setColorFilter(colorPrimary);
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stops the blink and leaves the current time visible. It only acts once the current-time view
     * has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeText != null) {
                blinkController.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A background pass over the playlist that reconciles each cache entry with the disk and with
     * playback, returning whether any entry changed. When it did, onPostExecute redraws the list
     * on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Audioplayer_1580652206_632793004c activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever any cache status is changed, and decides whether the list is
            // redrawn.
            boolean hasUpdate = false;
            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWifi = CacheSettings.isCacheEnabled();
                boolean isMobile = CacheSettings.isResumeQueuedEnabled();
                // With a bound audio service, playback states are reconciled too; without one,
                // only files are checked.
                if (activity.audioService != null) {
                    // Computed once before the loop; when the service is on another playlist, the
                    // empty item means no row counts as playing.
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every row, so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(currentItem);

                            // Only items the cache service knows are checked against the disk.
                            if (activity.audioCacheService.isCached(audioItemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(audioItemUri);
                                // A file marked available is kept only when
                                // CacheSettings.isCacheEnabled is true and the file exists;
                                // otherwise it is marked not completed.
                                if (ci.fileAvailable) {
                                    boolean keep = isWifi && activity.hasCachedFile(ci.fileName);
                                    if (!keep) {
                                        activity.audioCacheService.setCompleted(audioItemUri, false);
                                        hasUpdate = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry without an available file becomes
                                    // completed if caching is on and the file exists, and NONE
                                    // otherwise.
                                    boolean keep = isWifi && activity.hasCachedFile(ci.fileName);
                                    if (keep) {
                                        activity.audioCacheService.setCompleted(audioItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasUpdate = true;
                                }
                                CacheItem.CacheStatus cacheStatus = ci.status;
                                // With the resume-queued setting on, QUEUED remote non-live items
                                // are enqueued again.
                                if (isMobile && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Start
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.enqueueDownload(audioItem.uri, false);
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isPlayingItem)) {
                                    // Stop
                                    activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.STOPPED);
                                    // PLAYING or STREAMING entries that are not the current
                                    // playing item are marked STOPPED.
                                    hasUpdate = true;
                                }
                            }
                            // The current playing item's status mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlayingCurrentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    // Any other service state leaves the entry as it is and does
                                    // not count as an update.
                                    continue;
                                }
                                hasUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the disk checks above run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            if (activity.audioCacheService.isCached(audioItemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(audioItemUri);
                                if (ci.fileAvailable) {
                                    boolean keep = isWifi && activity.hasCachedFile(ci.fileName);
                                    if (!keep) {
                                        activity.audioCacheService.setCompleted(audioItemUri, false);
                                        hasUpdate = true;
                                    }
                                } else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean keep = isWifi && activity.hasCachedFile(ci.fileName);
                                    if (keep) {
                                        activity.audioCacheService.setCompleted(audioItemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    hasUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return hasUpdate;
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean hasUpdate = ((Boolean) o).booleanValue();
            if (!isCancelled() && hasUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Shows the track-info dialog from the item's own title and description with no fetched data.
     * It closes the progress dialog, clears the task links, blanks the other fields and opens
     * dialog 2 scrolled to the top.
     */
    final class ShowTrackInfoRunnable implements Runnable {
        final AudioItem item;
        final Audioplayer_1580652206_632793004c outer;

        ShowTrackInfoRunnable(Audioplayer_1580652206_632793004c activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Clearing first means the completed fetch no longer counts as pending in saved state.
            outer.clearTrackInfoTask();
            // Unlike TrackInfoDialogCallback, this cancels the image fetch before the fields are set.
            outer.cancelGetImageTask();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.resetTrackInfoScroll();
            outer.showingTrackInfo = true;
            // onPrepareDialog fills dialog 2 from the fields just set.
            outer.showDialog(2);
        }
    }
}
