package com.ixlerel.dev8332.app136728;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Plays the playlists of the screens. */
public class AudioService extends Service {

    public enum PlaybackState {Stopped, Preparing, Playing, Paused}

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, reached by the playlist managers' hooks. */
    private static AudioService instance;

    private Playlist playlist;

    /**
     * A playlist manager loaded a fresh playlist, on its worker thread. A newer copy of the
     * playlist this service plays takes its place.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null && loaded.isSameAs(instance.playlist)) {
                    instance.adoptPlaylist(loaded);
                }
            }
        });
    }

    /** A playlist manager expanded a newer version of this playlist, on its worker thread. */
    public static void onPlaylistExpanded(final Playlist old) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Plays on from the same track in the newer copy of the playlist. */
    private void adoptPlaylist(Playlist newer) {
        AudioItem current = playlist.getCurrentItem();
        newer.setCurrentIndex(current == null ? playlist.getCurrentIndex() : newer.indexOf(current));
        newer.repeatMode = playlist.repeatMode;
        newer.shuffleMode = playlist.shuffleMode;
        newer.playerState = playlist.playerState;
        playlist = newer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
