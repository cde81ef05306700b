/*
 * Drives an AudioService, taken as a bound instance from Host, by handing onStartCommand its play,
 * pause, stop, next and previous actions and then running the main looper. It checks the states
 * and now-playing texts the service broadcasts locally. Host makes every source last TRACK_MILLIS,
 * so moving looper time past that ends a track and exercises the repeat modes. A separate test
 * runs SetRingtoneService synchronously on the second track and checks its broadcast and the
 * default ringtone.
 */
package com.ixlerel.dev8332.app136728;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every action, extra and broadcast name used here is this prefix plus a suffix, e.g. PREFIX +
     * "extra.STATE".
     */
    static final String PREFIX = "com.ixlerel.dev8332.app136728.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled in broadcast order by the receiver registered in setUp: states from STATE_CHANGED,
     * titles from NOW_PLAYING_TEXT_CHANGED.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private AudioService service;

    /** The first two tracks of the first screen: two tiny audio files in its assets. */
    static Playlist twoTracks(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "two";
        expander.folder = "Audioplayer_1580581426_d1eadf635c/playlist_1";
        // Parallel arrays: index 0 is morning.wav titled Morning and index 1 is evening.wav titled
        // Evening, both with empty descriptions and the asset type, so index 1 is the last track.
        expander.expand(new String[]{"morning.wav", "evening.wav"}, new String[]{"Morning", "Evening"},
                new String[]{"", ""}, new String[]{"asset", "asset"});
        return expander.build();
    }

    @Before
    public void setUp() throws Exception {
        // Host must be built before the receiver is registered, because its constructor replaces
        // the LocalBroadcastManager instance and a receiver on the old one would hear nothing.
        service = new Host().service(AudioService.class);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // LocalBroadcastManager matches categories, so the filter lists DEFAULT to let broadcasts
        // that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Only state broadcasts carry the STATE extra; any other matched intent counts as
                // a title change, and adds null if it lacks the text extra.
                if (intent.hasExtra(PREFIX + "extra.STATE")) {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                } else {
                    titles.add(intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
                }
            }
        }, filter);
        service.setPlaylist(twoTracks(context));
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // -1 sends no TRACK_INDEX, so the service acts on its current track.
        if (trackIndex != -1) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Prepare completion and local broadcasts run as posted main-looper work, so the lists
        // fill only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastState() {
        return states.get(states.size() - 1);
    }

    @Test
    public void playPauseResumeAndStop() {
        send(service.getPlayAction(), 0);
        // Preparing is the first state broadcast and Playing the latest, so preparation finished
        // during send's idle.
        assertEquals("Preparing", states.get(0));
        assertEquals("Playing", lastState());
        assertEquals("Morning", titles.get(titles.size() - 1));
        assertEquals("Morning", service.getNowPlayingText());
        // 3000, from Host's media info provider rather than the asset's real length.
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), -1);
        assertEquals("Playing", lastState());
        // Play without an index resumes the same track, so index 0 stays current.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
    }

    private void playToTheEndOfATrack() {
        // 3100 ms of looper time, TRACK_MILLIS plus a 100 ms margin, passes the 3000 ms completion
        // of the current track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        send(service.getPlayAction(), 0);
        playToTheEndOfATrack();
        // Index 0 ends under the default repeat mode and playback moves on to index 1.
        assertEquals("Evening", service.getNowPlayingText());
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEndOfATrack();
        assertEquals("Evening", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEndOfATrack();
        // ALL_TRACKS wraps from the last index, 1, back to 0.
        assertEquals("Morning", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF the first end moves 0 to 1; the second, at the last track, stops playback
        // without wrapping and leaves index 1 current.
        playToTheEndOfATrack();
        playToTheEndOfATrack();
        assertEquals("Stopped", lastState());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveByHandAndWrap() {
        send(service.getPlayAction(), 1);
        // Starting at index 1, the last track, next wraps to 0 and previous then wraps back to 1.
        send(service.getNextAction(), -1);
        assertEquals("Morning", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("Evening", service.getNowPlayingText());
    }

    @Test
    public void setRingtoneServiceSetsTheTrackAndSaysSo() {
        // Collects the actions of SetRingtoneService's result broadcasts, RINGTONE_SET or ERROR,
        // in the order they were sent.
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PREFIX + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        Playlist playlist = twoTracks(context);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(1))
                .putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // create and handleIntent run the request on this thread; the idle that follows delivers
        // the local broadcast it sent.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", results.get(0));
        // The service must also have stored a default ringtone URI for TYPE_RINGTONE.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
