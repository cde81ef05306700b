/*
 * Robolectric tests of the download cache. Requests reach AudioCacheService as start commands,
 * remote files come from a loopback server on port 18765, and outcomes are checked through the
 * service's status and entry queries, the files on disk and the local broadcasts it sends. Each
 * test starts from a service switched to the cache file "audio_cache.dat". Work the service runs
 * on background threads is awaited by polling with short sleeps while the main looper is idled,
 * because broadcasts are delivered on it.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import loopback.LoopbackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String REMOTE = "http://localhost:18765/audio/remote.wav";
    /**
     * The receiver strips this prefix, so the list holds short names such as "DOWNLOADED".
     */
    private static final String BROADCAST = "com.ixlerel.dev8332.app136728.AudioCache.broadcast.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, so the last element is the latest outcome.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioCacheService service;

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DOWNLOADING", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent whose categories are not all listed in a filter does not match it, so DEFAULT
        // must be here for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        service = host.service(AudioCacheService.class);
        service.switchCache("audio_cache.dat");
        host.idle();
    }

    @After
    public void tearDown() {
        // The delay is a static field, so without this reset one test's slow chunks would slow
        // every later test.
        LoopbackServer.chunkDelayMillis = 0;
    }

    private Intent request(String action, String uri) {
        // The action names a cache operation by its suffix, and FROM_URI names the file it applies
        // to.
        return new Intent("com.ixlerel.dev8332.app136728.AudioCache.action." + action, null, context, AudioCacheService.class)
                .putExtra("com.ixlerel.dev8332.app136728.extra.FROM_URI", uri);
    }

    private void download(String uri) {
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        host.idle();
    }

    @Test
    public void downloadFetchesTheFileOnceAndDeleteRemovesIt() throws Exception {
        download(REMOTE);
        File file = new File(service.getFilePath(REMOTE));
        assertTrue(file.isFile());
        // The cached copy must be exactly as long as the stub file the loopback server serves.
        assertEquals(new File("stubs/files/audio/remote.wav").length(), file.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(REMOTE));
        assertTrue(service.hasEntry(REMOTE));
        assertTrue(broadcasts.contains("DOWNLOADED"));

        // A second request for a file already downloaded sends ALREADY_IN_CACHE and fetches
        // nothing, so the service leaves the foreground.
        download(REMOTE);
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertTrue(shadowOf(service).isForegroundStopped());

        service.onStartCommand(request("DELETE", REMOTE), 0, 1);
        // The delete finishes off the main thread; this waits at most 100 × 20 ms = 2 s for
        // DELETED.
        for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(service.hasEntry(REMOTE));
        assertTrue(broadcasts.contains("DELETED"));
    }

    @Test
    public void aMissingFileEndsInErrorWithNoFileLeft() {
        String missing = "http://localhost:18765/audio/missing.wav";
        download(missing);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(missing));
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(service.getFilePath(missing)).exists());
        // Neither the final file nor the partial temp file may remain after a failed download.
        assertFalse(new File(service.getTempPath(missing)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        service.onStartCommand(request("DOWNLOAD", REMOTE), 0, 1);
        // The download request that the cache service started is run here by hand on a worker
        // thread, so the test can act while it is in progress.
        final Intent downloadRequest = shadowOf(context).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, downloadRequest).create().get();
        // 300 ms per chunk keeps the download running long enough for the cancel to arrive midway.
        LoopbackServer.chunkDelayMillis = 300;
        Thread worker = new Thread(() -> downloader.onHandleIntent(downloadRequest));
        worker.start();
        for (int i = 0; i < 100 && service.getStatus(REMOTE) != CacheItem.CacheStatus.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(REMOTE);
        // The cancel is fed to onStartCommand while onHandleIntent is still running, as the system
        // would deliver it.
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled download keeps the status CANCELLED but loses its entry and any file.
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(REMOTE));
        assertFalse(new File(service.getFilePath(REMOTE)).exists());
        assertFalse(service.hasEntry(REMOTE));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsGoneStillClearsTheEntry() throws Exception {
        download(REMOTE);
        service.onStartCommand(request("DELETE", REMOTE), 0, 1);
        // The service is destroyed before the delete ends, and the static map for the file name
        // must still lose the entry.
        service.onDestroy();
        for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(AudioCacheService.getMap("audio_cache.dat").isDownloaded(REMOTE));
    }

    @Test
    public void aCancelWithoutExtrasCancelsAndIsNoDownloadRequest() {
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
        Intent cancel = new Intent("com.ixlerel.dev8332.app136728.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, cancel).create().get();
        // Both the start and the handling run; the list must then hold exactly one CANCELLED and
        // no ERROR.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(FileDownloader.BROADCAST_CANCELLED), sent);
    }

    @Test
    public void entriesMadeBeforeTheCacheIsNamedAreKeptInIt() {
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // The index is set before switchCache names the cache, and it must survive the switch and
        // the load that the switch starts.
        next.setIndex(REMOTE, 7);
        next.switchCache("audio_cache.dat");
        host.idle();
        assertEquals(7, next.getIndex(REMOTE));
    }

    @Test
    public void aFinishedLoadOfAnotherFileCanBeLoadedAgain() throws Exception {
        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null).save(context.getFileStreamPath("other.dat"));
        Intent load = new Intent("com.ixlerel.dev8332.app136728.AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class)
                .putExtra("com.ixlerel.dev8332.app136728.extra.FILENAME", "other.dat");
        service.onStartCommand(load, 0, 1);
        host.idle();
        // After the first load of other.dat has ended, a second request must start
        // AudioCacheLoader again rather than be dropped as still running.
        service.onStartCommand(load, 0, 2);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theIndexSurvivesASaveAndALoadInANewService() throws Exception {
        download(REMOTE);
        Thread.sleep(2);
        service.setStatus(REMOTE, 1234, CacheItem.CacheStatus.PAUSED);
        String path = service.getFilePath(REMOTE);
        // Destroying the service writes audio_cache.dat, which the next service then loads.
        service.onDestroy();
        host.idle();
        assertTrue(context.getFileStreamPath("audio_cache.dat").isFile());

        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache("audio_cache.dat");
        host.idle();
        assertTrue(broadcasts.contains("LOADED"));
        assertTrue(next.hasEntry(REMOTE));
        assertEquals(1234, next.getIndex(REMOTE));
        assertEquals(path, next.getFilePath(REMOTE));
    }

    @Test
    public void anOlderScreenIndexIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // An index file of the older per-screen kind, holding one downloaded episode.
        old.setFilePath("http://localhost:18765/podcast/episode1.wav", "/somewhere/episode1.wav");
        old.setDownloaded("http://localhost:18765/podcast/episode1.wav", true);
        old.save(context.getFileStreamPath("Podcast_1579882721_5c7f5ecfa0_cache.dat"));

        service.startMergeLoad("Podcast_1579882721_5c7f5ecfa0_cache.dat");
        host.idle();
        assertTrue(service.hasEntry("http://localhost:18765/podcast/episode1.wav"));
        // The old file is deleted in the background after its entries are merged; this waits up to
        // 2 s.
        for (int i = 0; i < 100 && context.getFileStreamPath("Podcast_1579882721_5c7f5ecfa0_cache.dat").exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(context.getFileStreamPath("Podcast_1579882721_5c7f5ecfa0_cache.dat").exists());
    }
}
