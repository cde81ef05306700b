/*
 * Base of the screen tests. Each subclass names a screen by its title on the home screen, and
 * every test opens the home screen, opens that screen from it and takes the running AudioService.
 * The checks expect the same four-track playlist on every screen: "Morning", "Evening" and "Remote
 * Song" at positions 0 to 2 and a live stream at position 3. Tests drive the screen only through
 * taps, menu items and the looper clock. Playback time is simulated, so advancing the main looper
 * by a duration stands for listening that long.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of an audio player screen, opened from the home screen. Each screen is its own code,
 * so each has its own subclass.
 */
public abstract class AudioPlayerScreenTest {

    private Host host;
    private Activity screen;
    private AudioService player;

    @Before
    public void openFromHome() throws Exception {
        host = new Host();
        screen = host.open(host.launch(), title());
        player = host.service(AudioService.class);
    }

    /** The screen's title on the home screen. */
    abstract String title();

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        // The row must be laid out to have a holder; its click reaches the adapter's
        // ItemClickListener with this position.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.idle();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.idle();
    }

    private void play(long millis) {
        // Moves the main looper's clock forward, so timed playback work due within that span runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private void contextItem(int group, int position) {
        // The menu item's group picks the action and its id picks the track: group 6 shows track
        // info and group 1 sets a ringtone.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, position, 0, "item"));
        host.idle();
    }

    /** Lets background work (a track info fetch) end, until the dialog that shows it is up. */
    private Dialog awaitDialog() throws InterruptedException {
        // Waits at most 200 × 10 ms = 2 s, and returns the latest dialog even if no AlertDialog
        // came.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            host.idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsItsTracks() {
        RecyclerView list = list();
        assertEquals(4, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title);
        assertEquals("Remote Song", title.getText().toString());
    }

    @Test
    public void aTappedTrackPlaysWithWorkingControls() {
        tapRow(1);
        assertTrue(player.isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        // The second track lasts three seconds, shown as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        play(1000);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar counts milliseconds, so one second of play puts it at 1000 or more.
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        tap(R.id.pause);
        assertTrue(player.isPaused());
        // While paused, the elapsed time blinks.
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        play(500);
        assertNotEquals(shown, screen.findViewById(R.id.time_current).getVisibility());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        tap(R.id.next);
        assertEquals("Remote Song", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Evening", text(R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatAndShuffleChangeTheOrder() {
        tapRow(0);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // A full track length plus 100 ms makes sure the track has ended and the repeat rule has
        // picked the next track.
        play(Host.TRACK_MILLIS + 100);
        // With ONE_TRACK the same track starts over; with ALL_TRACKS, below, the next one follows.
        assertEquals("Morning", player.getNowPlayingText());
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        play(Host.TRACK_MILLIS + 100);
        assertEquals("Evening", player.getNowPlayingText());

        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        Playlist shuffled = player.getPlaylist();
        // Turning shuffle on keeps the playing track current and all four tracks in the list.
        assertEquals("Evening", shuffled.getCurrentItem().title);
        assertEquals(4, shuffled.size());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheStreamsStatus() throws Exception {
        contextItem(6, 0);
        Dialog dialog = awaitDialog();
        assertEquals("The Test Band", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("First Light", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removing dialog 2 and resetting the shadow lets awaitDialog wait for the next dialog
        // instead of finding this one.
        screen.removeDialog(2);
        ShadowDialog.reset();

        contextItem(6, 3);
        dialog = awaitDialog();
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.endsWith("Loopback Radio - Test Signal"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The online text and the listener figures come from the loopback stream's status page.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 5)));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        tapRow(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Song http://localhost:18765/audio/remote.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** What the user decides on the system's "modify system settings" screen. */
    private void allowWriteSettings(int mode) {
        // Settings.System.canWrite follows this app op, so the screen sees the mode set here.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneAsksForThePermissionsThenSetsIt() throws Exception {
        // With the permission denied first, the screen shows its explanation, and the positive
        // button opens the system's write-settings screen for a result.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextItem(1, 1);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Once the user allows it there and returns, the screen goes on to ask for storage access,
        // and granting that sets the ringtone.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0]);
        screen.onRequestPermissionsResult(1, asked, new int[]{0});
        host.idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refreshReloadsThePlaylistThroughItsManager() throws Exception {
        // The playlist manager stores each screen's list in a file named after the screen class.
        String file = screen.getClass().getSimpleName() + "_playlist.json";
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(screen, file);
        // The refresh must write a later timestamp than the saved one, so some time is let pass
        // first.
        Thread.sleep(5);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.idle();
        Playlist.PlaylistLoader refreshed = new Playlist.PlaylistLoader();
        refreshed.load(screen, file);
        assertTrue(refreshed.timestamp > saved.timestamp);
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aFreshLaunchLeavesWhatIsPlaying() throws Exception {
        tapRow(1);
        play(1000);
        // The user goes home, which stops the screen, and opens it anew.
        new Instrumentation().callActivityOnStop(screen);
        // Launching again must reconnect to the running player, not restart it, so the track and
        // position stay.
        host.openConnectingLast(host.launch(), title());
        assertEquals("Evening", player.getCurrentItem().title);
        assertTrue(player.getCurrentPosition() >= 1000);
    }

    @Test
    public void theNotificationOpensTheScreenOnWhatIsPlaying() throws Exception {
        tapRow(1);
        play(1000);
        shadowOf(player).getLastForegroundNotification().contentIntent.send();
        // The notification's intent reopens the same screen class, flagged fromNotification and
        // showing the playing track, while playback goes on.
        Activity opened = host.startNext(screen);
        assertEquals(screen.getClass(), opened.getClass());
        assertTrue(opened.getIntent().getBooleanExtra("fromNotification", false));
        assertEquals("Evening", ((TextView) opened.findViewById(R.id.track_title)).getText().toString());
        assertTrue(player.isPlaying());
        assertEquals("Evening", player.getCurrentItem().title);
        assertTrue(player.getCurrentPosition() >= 1000);
    }
}
