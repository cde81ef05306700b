/*
 * Runs one MediaPlayer at a time for the current Playlist, on the main thread. Start intents
 * choose what happens: PLAY resumes, plays an index, or, for a playlist the service does not hold,
 * sends the caller's load intent and waits for onPlaylistLoaded. Each play releases the old
 * player, prepares the new one asynchronously and moves through Preparing to Playing; when a track
 * completes, the service advances the playlist or stops. Every state change is mirrored into the
 * playlist, broadcast locally and shown in the foreground notification. The static instance lets
 * the playlist managers' worker threads hand playlists over through the main handler.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlists of the screens with Android's MediaPlayer. Started with PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS intents and bound by the screens; tells them what it does through local
 * broadcasts, and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final String PREFIX = "com.ixlerel.dev8332.app136728.";
    private static final String CHANNEL = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * This handler is bound to the main looper, so the static hooks touch instance and its player
     * only on the main thread, where the service's own callbacks also run.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, reached by the playlist managers' hooks. */
    private static AudioService instance;

    /** Which kind of screen plays: 0 the audio players, 2 the podcast screens. */
    public int playerType;
    /**
     * Stays -1 until something plays; play and adoptPlaylist keep it equal to the playlist's
     * current index.
     */
    public int trackIndex = -1;
    /**
     * Off until setCacheEnabled turns it on; only playableUri reads it.
     */
    private boolean cacheEnabled;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private String notificationTitle;
    /**
     * Milliseconds to jump to once the track is prepared; onPrepared uses it once and resets it to
     * 0.
     */
    private int seekOnStart;
    /** Sent to the playlist's manager to load its saved file, when a PLAY names another playlist. */
    private PendingIntent playlistLoadIntent;
    /**
     * The id and index of a PLAY request waiting for its playlist's manager; the id is cleared
     * when the playlist arrives or when the load intent turns out to be cancelled.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * A playlist manager loaded a fresh playlist, on its worker thread. A play request waiting
     * for it starts; a newer copy of the playlist this service plays takes its place.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A playlist that arrives after the service was destroyed is ignored.
                if (instance == null || loaded == null) {
                    return;
                }
                // A pending request takes precedence over a plain refresh: the loaded list
                // replaces the current one outright and plays the saved index, and play reports an
                // error if that index is invalid.
                if (loaded.id.equals(instance.pendingPlaylistId)) {
                    instance.pendingPlaylistId = null;
                    instance.playlist = loaded;
                    instance.play(instance.pendingTrackIndex);
                } else if (loaded.isSameAs(instance.playlist)) {
                    instance.adoptPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a newer version of a playlist, on its worker thread. If that is
     * the one playing, the newer version takes its place.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && expanded != null && expanded.isSameAs(instance.playlist)) {
                    instance.adoptPlaylist(expanded);
                }
            }
        });
    }

    /** Plays on from the same track in the newer copy of the playlist. */
    private void adoptPlaylist(Playlist newer) {
        // The current track is found again by identity in the newer copy, so tracks added or
        // removed before it do not change what plays. For example, while index 3 plays, a copy
        // with one new track at the top puts it at index 4. With no current item, the old index is
        // kept.
        AudioItem current = playlist.getCurrentItem();
        newer.setCurrentIndex(current == null ? playlist.getCurrentIndex() : newer.indexOf(current));
        // The modes and the player state are carried over, so the newer copy behaves as the old
        // one did.
        newer.repeatMode = playlist.repeatMode;
        newer.shuffleMode = playlist.shuffleMode;
        newer.playerState = playlist.playerState;
        playlist = newer;
        trackIndex = newer.getCurrentIndex();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any start command or binding is handled, so the hooks can find the service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Releasing here frees the player even when stop was never called.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing beyond the return.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            onPlayRequest(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // A user skip passes MANUAL, whereas onCompletion passes AUTOMATIC; when next reports
            // no track, playback is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        // A missing player type keeps the previous one.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // SEEK_TO and TITLE are reset by each PLAY, so an absent extra clears them, and a null
        // title falls back to the app name in the notification.
        seekOnStart = intent.getIntExtra(PREFIX + "extra.SEEK_TO", 0);
        notificationTitle = intent.getStringExtra(PREFIX + "extra.TITLE");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // A load intent is remembered across requests, but only one sent with this request can
        // start a playlist switch.
        if (loadIntent != null) {
            playlistLoadIntent = loadIntent;
        }
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // Example: while holding playlist A, a PLAY for B with a load intent waits for B; the same
        // PLAY without a load intent falls through and plays the index in A.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
            // Another screen's playlist: its manager loads it, then onPlaylistLoaded plays.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
            }
        } else if (index == -1 && state == PlaybackState.Paused) {
            // Index -1 means no track was chosen, so a paused player resumes where it stopped.
            resume();
        } else {
            // Otherwise -1 becomes the playlist's current index, or 0 when that is negative; with
            // no playlist, -1 reaches play and fails with an error.
            play(index == -1 && playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : index);
        }
    }

    /** Starts the playlist's track at the index from its beginning, or from the requested position. */
    private void play(int index) {
        // An invalid index leaves the current player and state untouched and only reports the
        // error.
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_no_current_track_item));
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists; the state keeps its
        // old value until Preparing is set below.
        release();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Assets are opened inside the playlist's folder when it has one, so folder music and
            // uri a.mp3 give music/a.mp3; the try closes the descriptor after setDataSource
            // returns.
            if (item.isAsset()) {
                String folder = playlist.folder;
                try (AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(playableUri(item));
            }
            // Preparation finishes later in onPrepared, or fails in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            setState(PlaybackState.Stopped);
            sendError(e.getMessage());
            return;
        }
        setNowPlayingText(item.title);
        // TRACK_CHANGED and the now-playing text go out before the Preparing state, so the screens
        // learn of the new track first.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(PREFIX + "extra.TRACK_INDEX", index));
        setState(PlaybackState.Preparing);
    }

    /** A remote file that the cache holds plays from the cache when caching is on. */
    private String playableUri(AudioItem item) {
        // Only REMOTE items are looked up, and only in the index registered as audio_cache.dat; in
        // every other case the item's own uri is played.
        if (cacheEnabled && item.isDownloadable()) {
            AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
            if (cache != null && cache.isDownloaded(item.uri)) {
                return cache.getFilePath(item.uri);
            }
        }
        return item.uri;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The requested start position is applied once before playback begins and is also
        // broadcast as a position change.
        if (seekOnStart > 0) {
            mediaPlayer.seekTo(seekOnStart);
            sendPosition(seekOnStart);
            seekOnStart = 0;
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When the playlist reports a next track, that track plays; at the end of the list the
        // service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        release();
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.error_message, String.valueOf(what)));
        return true;
    }

    private void pause() {
        // Pause acts only while Playing; during Preparing or Stopped it is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // This is reached only with state Paused, which pause sets only after pausing a live
        // player.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but a service still bound stays alive until its
        // clients unbind.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        // The state is mirrored into the playlist, and adoptPlaylist carries it into newer copies.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType)
                .putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
        // Stopped removes the notification and the foreground status; any other state shows the
        // notification again, refreshed with the current icon and text.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, notification());
        }
    }

    private void setNowPlayingText(String text) {
        // A null title is stored as an empty string.
        nowPlayingText = text == null ? "" : text;
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void sendPosition(int positionMillis) {
        AudioItem item = getCurrentItem();
        broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(PREFIX + "extra.SEEK_POSITION", positionMillis)
                .putExtra(PREFIX + "extra.FILE", item == null ? null : item.uri));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private static Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android 8.0 on; this runs for every notification, and creating a
        // channel that already exists leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The stop button starts this service with the STOP action.
        PendingIntent stop = PendingIntent.getService(this, 0,
                new Intent(getStopAction(), null, this, AudioService.class), 0);
        // The playlist's id names the screen it belongs to; that screen opens on what is playing.
        PendingIntent open = playlist == null ? null : PendingIntent.getActivity(this, 0,
                new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                        .putExtra("TRACK_INDEX", playlist.getCurrentIndex())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The icon shows pause while paused, and the notification is ongoing only while playing,
        // so a paused or preparing one can be swiped away.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(notificationTitle != null ? notificationTitle : getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setContentIntent(open)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop), stop)
                .setOngoing(state == PlaybackState.Playing)
                .build();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    public boolean isPlayingLocalFile() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isRemote();
    }

    /** The position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        // Also -1 during Preparing, when a player exists but its track is not ready yet.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int positionMillis) {
        // Ignored unless a track is prepared; the screens are told the new position.
        if (hasTrack()) {
            player.seekTo(positionMillis);
            sendPosition(positionMillis);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching the player, the state or trackIndex.
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults are OFF here and SEQUENTIAL for shuffle.
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Whether a remote file plays from the audio cache when it is downloaded. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }
}
