/*
 * Robolectric tests that drive the podcast list and episode screens against LoopbackServer, which
 * serves a fresh temporary copy of stubs/files for each test. setUp builds that copy and points
 * the server's static root at it, so a test can edit or delete feed.xml without touching the other
 * tests. tearDown restores root and chunkDelayMillis, because both are static fields shared by
 * every test in the process. openList must run before rows() or row(), since both read the list
 * field it assigns. openEpisode chains openList, a row click and host.startNext.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import loopback.LoopbackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The podcast list and its episode screen, opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    /**
     * The episode at list position 1, as used by openEpisode(1). Player items and cache entries
     * are keyed by this exact URI.
     */
    static final String EPISODE_2 = "http://localhost:18765/podcast/episode2.wav";

    private Host host;
    private Activity list;
    /**
     * A new temporary directory for each test, so changes to the feed never reach the next test.
     */
    private Path feedCopy;

    @Before
    public void setUp() throws Exception {
        // The server serves a copy of its files, which a test may change.
        feedCopy = Files.createTempDirectory("loopback");
        // Files.walk visits each directory before its contents, so directories exist before their
        // files are copied into them. The try-with-resources closes the directory handles the walk
        // holds open.
        try (Stream<Path> files = Files.walk(new File("stubs/files").toPath())) {
            // The cast lets for-each use the stream. This is valid here because the stream's
            // iterator is taken only once.
            for (Path file : (Iterable<Path>) files::iterator) {
                // For example, stubs/files/podcast/feed.xml maps to feedCopy/podcast/feed.xml. The
                // walk's root relativizes to an empty path, which resolves to feedCopy itself, and
                // createDirectories accepts that existing directory.
                Path to = feedCopy.resolve(new File("stubs/files").toPath().relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Root is switched only after the copy is complete, so a request never sees a half-copied
        // tree.
        LoopbackServer.root = feedCopy.toFile();
        host = new Host();
    }

    @After
    public void tearDown() {
        // chunkDelayMillis is raised only by cancelStopsARunningDownload. Leaving it set would
        // slow every later download in the process.
        LoopbackServer.root = new File("stubs/files");
        LoopbackServer.chunkDelayMillis = 0;
    }

    private void openList() throws Exception {
        // The list field is replaced on every call, so rows() and row() always read the most
        // recently opened list.
        list = host.open(host.launch(), "Loopback Podcast");
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.recycler);
    }

    /**
     * The RecyclerView binds view holders only during layout, so this measures and lays it out
     * first. measure(0, 0) passes UNSPECIFIED specs, and the 1000x2000 box holds the positions
     * used here. A position that is not laid out gives a null holder and a NullPointerException.
     */
    private String row(int position, int view) {
        RecyclerView rows = rows();
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    private Activity openEpisode(int position) throws Exception {
        openList();
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
        // Clicking the row starts the episode screen, and host.startNext returns that started
        // activity.
        return host.startNext(list);
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheEpisodesOfTheFeedWithTheirDates() throws Exception {
        openList();
        // The copied feed holds three items. Row 0 is Episode 3, so row order is not item-number
        // order.
        assertEquals(3, rows().getAdapter().getItemCount());
        assertEquals("Episode 3: Echoes", row(0, R.id.row_title));
        assertEquals("December 2, 2026", row(1, R.id.row_status));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        openList();
        File feed = feedCopy.resolve("podcast/feed.xml").toFile();
        String xml = new String(Files.readAllBytes(feed.toPath()), "UTF-8");
        // This inserts a new item ahead of the first existing item by replacing the first
        // four-space-indented item tag with the new item plus that tag. The new episode therefore
        // comes first and is expected at row 0. If the feed's indentation changed, replaceFirst
        // would match nothing and the count would stay 3.
        Files.write(feed.toPath(), xml.replaceFirst("    <item>", "    <item>\n      <title>Episode 4: News</title>\n"
                + "      <enclosure url=\"http://localhost:18765/podcast/episode1.wav\" type=\"audio/wav\"/>\n"
                + "    </item>\n    <item>").getBytes("UTF-8"));
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The refresh fetch must finish before the adapter is read.
        host.idle();
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Episode 4: News", row(0, R.id.row_title));
    }

    @Test
    public void aFeedThatAnswers404LeavesTheListEmpty() throws Exception {
        // Deleting the copy makes the server answer 404. assertTrue confirms the file existed, so
        // the test cannot pass without exercising the 404.
        assertTrue(feedCopy.resolve("podcast/feed.xml").toFile().delete());
        openList();
        assertEquals(0, rows().getChildCount());
        // The expansion failure is recorded against the application and read back from it,
        // separately from what the list shows.
        assertEquals(PlaylistStatus.ERROR_EXPANDING,
                Podcast_1579882721_5c7f5ecfa0_PlaylistManager.readStatus(list.getApplication()));
    }

    @Test
    public void playFromTheListPlaysTheEpisode() throws Exception {
        openList();
        // The item is handed straight to onContextItemSelected, with no long press and no shown
        // menu. host.idle then lets playback start before AudioService is read.
        list.onContextItemSelected(new RoboMenu(list).add(15, 1, 0, "play"));
        host.idle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Episode 2: Tones", player.getNowPlayingText());
    }

    @Test
    public void theRepeatIndicatorCyclesThroughTheModes() throws Exception {
        openList();
        // A bare View carrying the indicator's id stands in for a tap. The cast fails with
        // ClassCastException unless the activity itself is the click listener. Two clicks from a
        // new service are expected to reach ALL_TRACKS.
        View repeat = new View(list);
        repeat.setId(R.id.indicator_repeat);
        ((View.OnClickListener) list).onClick(repeat);
        ((View.OnClickListener) list).onClick(repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void anotherPlaylistPlayingLeavesTheListAndTheEpisodeAlone() throws Exception {
        openList();
        Activity tunes = host.open(host.launch(), "Morning Tunes");
        // The podcast list is stopped before the other playlist plays, as when the user leaves it.
        new Instrumentation().callActivityOnStop(list);
        ((RecyclerView) tunes.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.idle();
        new Instrumentation().callActivityOnStop(tunes);
        // This is a fresh podcast list that attaches to the service already playing Morning Tunes.
        list = host.openConnectingLast(host.launch(), "Loopback Podcast");
        AudioService player = host.service(AudioService.class);
        assertEquals("Morning", player.getNowPlayingText());
        // Called only for its layout side effect, so the holder clicked on the next line exists.
        row(0, R.id.row_title);
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity episode = host.startNext(list);
        // This advances Robolectric's clock 100 ms past one track length, so the Morning track
        // ends. The player moving on to Evening shows that opening the episode did not replace the
        // playing playlist.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Host.TRACK_MILLIS + 100));
        host.idle();
        assertEquals("Evening", player.getNowPlayingText());
        assertEquals("Episode 3: Echoes", text(episode, R.id.title_text));
    }

    @Test
    public void anEpisodeShowsItsTitleDateAndDescriptionAndPlays() throws Exception {
        Activity episode = openEpisode(1);
        assertEquals("Episode 2: Tones", text(episode, R.id.title_text));
        assertEquals("The second episode, about tones.", text(episode, R.id.description_text));
        assertFalse(text(episode, R.id.date_text).isEmpty());
        episode.findViewById(R.id.play).performClick();
        host.idle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // The episode streams straight from the loopback server's URL.
        assertEquals(EPISODE_2, player.getCurrentItem().uri);
        episode.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(player.isPaused());
        // Streamed, not downloaded: it can still be downloaded.
        episode.invalidateOptionsMenu();
        host.idle();
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
    }

    @Test
    public void downloadInTheEpisodeEndsWithTheFileThatTheListShowsAndDeleteRemovesIt() throws Exception {
        Activity episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        // host.idle must run the download to completion before the cache is checked.
        host.idle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.hasEntry(EPISODE_2));
        File file = new File(cache.getFilePath(EPISODE_2));
        assertTrue(file.isFile());
        assertEquals(episode.getString(R.string.status_downloaded), text(episode, R.id.status_text));
        assertTrue(((ProgressBar) episode.findViewById(R.id.download_progress)).getMax() > 0);

        Activity home = list;
        // A new list activity must read the download from the cache. The assertion message prints
        // the actual status text on failure.
        openList();
        assertTrue(row(1, R.id.row_status), row(1, R.id.row_status).endsWith(list.getString(R.string.status_downloaded)));

        // The menu is rebuilt so the delete item appears now that a file exists.
        episode.invalidateOptionsMenu();
        host.idle();
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        // Polls for at most 200 × 10 ms, about 2 s, idling between polls so main-thread callbacks
        // run. The loop stops as soon as the file is gone, and the extra idle afterwards lets the
        // status text update.
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        host.idle();
        assertFalse(file.exists());
        assertFalse(cache.hasEntry(EPISODE_2));
        assertEquals(episode.getString(R.string.status_deleted), text(episode, R.id.status_text));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        Activity episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.download);
        // Only the main looper runs here, so the service start is recorded but not executed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent request = shadowOf(episode.getApplication()).getNextStartedService();
        // A downloader is built by hand so onHandleIntent can run on its own thread while the main
        // thread stays free to cancel.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // A 300 ms pause after each KiB keeps the transfer running long enough to be cancelled. It
        // is set before the worker starts.
        LoopbackServer.chunkDelayMillis = 300;
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Waits at most 100 × 10 ms for DOWNLOADING, so the cancel lands mid-transfer.
        for (int i = 0; i < 100 && cache.getStatus(EPISODE_2) != CacheItem.CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        // The cancel request from the menu is delivered by hand to the same downloader instance
        // that is running the transfer.
        downloader.onStartCommand(shadowOf(episode.getApplication()).getNextStartedService(), 0, 2);
        // join waits for the cancelled transfer to return. The cache status and the partial file
        // are checked only after that.
        worker.join();
        host.idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(EPISODE_2));
        assertFalse(new File(cache.getFilePath(EPISODE_2)).exists());
    }

    @Test
    public void shareSendsTheEpisode() throws Exception {
        Activity episode = openEpisode(1);
        shadowOf(episode).clickMenuItem(R.id.share);
        // The share intent is read back without starting any activity.
        Intent share = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 2: Tones"));
        assertTrue(text, text.endsWith(EPISODE_2));
    }

    @Test
    public void settingsStoreThePlayerTypeThatTheScreensRead() throws Exception {
        openList();
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent settings = shadowOf(list).getNextStartedActivity();
        // setup runs the preference screen through create, start and resume, using the intent the
        // menu produced.
        PreferenceActivity preferences = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
        ListPreference playerType = (ListPreference) preferences.findPreference("player_type");
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(preferences));
        // The stored value is the enum's name, and getPlayerType is expected to map it back to the
        // enum.
        playerType.setValue(PlayerType.DOWNLOAD.name());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(preferences));
    }

    @Test
    public void theNotificationOpensTheEpisodeThatIsPlaying() throws Exception {
        Activity episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        host.idle();
        AudioService player = host.service(AudioService.class);
        // Sending the PendingIntent acts as a tap on the notification, and startNext returns the
        // activity it opens.
        shadowOf(player).getLastForegroundNotification().contentIntent.send();
        Activity opened = host.startNext(episode);
        assertEquals(episode.getClass(), opened.getClass());
        assertEquals("Episode 2: Tones", text(opened, R.id.title_text));
        // Opening the episode from the notification must not stop or restart playback.
        assertTrue(player.isPlaying());
    }
}
