/*
 * Tests the playlist manager IntentService of every screen in SCREENS, reaching each by class name
 * and calling its static members and onHandleIntent through reflection. A request is an intent
 * whose action is the manager's getActionPrefix() plus "action." and a name. Results are local
 * broadcasts under prefix plus "broadcast.", recorded by a receiver that listen adds for each
 * manager. The tests cover expanding from resource arrays and saving, loading back, missing, stale
 * and corrupt files, and a cancel that arrives before or during an expand.
 */
package com.ixlerel.dev8332.app136728;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import loopback.LoopbackServer;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each screen must have a class named screen + "_PlaylistManager" for the loop tests to reach.
     */
    static final String[] SCREENS = {
            "Audioplayer_1580581426_d1eadf635c", "Audioplayer_1580582273_39f63df624",
            "Audioplayer_1580583083_c0b1f04571", "Audioplayer_1580583749_c09febbfed",
            "Audioplayer_1580651784_fcc4eb12a9", "Audioplayer_1580652206_632793004c",
            "Audioplayer_1580652610_f32c5f9246", "Audioplayer_1580653016_4773c57e49",
            "Audioplayer_1580653798_dc68680174", "Podcast_1579882721_5c7f5ecfa0"};
    /**
     * Prefix of every request and result extra the managers read or send.
     */
    static final String EXTRA = "com.ixlerel.dev8332.app136728.PlaylistManager.extra.";
    static final String A1 = "Audioplayer_1580581426_d1eadf635c";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Resolves the manager by name, e.g. A1 gives
     * Audioplayer_1580581426_d1eadf635c_PlaylistManager; a missing class throws
     * ClassNotFoundException.
     */
    private Class<? extends IntentService> manager(String screen) throws Exception {
        return Class.forName("com.ixlerel.dev8332.app136728." + screen + "_PlaylistManager")
                .asSubclass(IntentService.class);
    }

    private Object callStatic(Class<?> type, String name, Class<?> parameter, Object argument) throws Exception {
        // A null parameter selects the no-argument method; with a type given, a null argument can
        // still be passed, as setCurrentPlaylist(null) does.
        Method method = parameter == null ? type.getDeclaredMethod(name) : type.getDeclaredMethod(name, parameter);
        method.setAccessible(true);
        return parameter == null ? method.invoke(null) : method.invoke(null, argument);
    }

    private Intent request(Class<?> type, String action) throws Exception {
        // E.g. LOAD becomes the prefix plus "action.LOAD", addressed explicitly to that manager
        // class.
        return new Intent(callStatic(type, "getActionPrefix", null, null) + "action." + action, null, context, type);
    }

    /** Creates the service and has it handle the intent on this thread. */
    private IntentServiceController<? extends IntentService> run(Class<? extends IntentService> type, Intent intent) {
        return Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    private void listen(Class<?> type) throws Exception {
        String prefix = (String) callStatic(type, "getActionPrefix", null, null);
        // Each call adds another receiver, so across a loop broadcasts gathers every manager's
        // results, and lastBroadcast reads only the newest.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the part after the last dot, e.g. prefix + "broadcast.PLAYLIST_SAVED" gives
        // PLAYLIST_SAVED; throws if nothing was received.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /**
     * A playlist built without expanding any tracks, with id "screen" and A1's first playlist
     * folder, set as the starting point before each expand.
     */
    private static Playlist template() {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        template.id = "screen";
        template.folder = A1 + "/playlist_1";
        return template.build();
    }

    private Intent expandRequest(Class<?> type, String filename) throws Exception {
        return expandRequest(type, filename, A1);
    }

    private Intent expandRequest(Class<?> type, String filename, String arrays) throws Exception {
        Intent expand = request(type, "EXPAND");
        Context c = context;
        // The four arrays are found by name, arrays + "_track_files" and so on; getIdentifier
        // gives 0 for one that is missing.
        expand.putExtra(EXTRA + "FILES_RES_ID", c.getResources().getIdentifier(arrays + "_track_files", "array", c.getPackageName()));
        expand.putExtra(EXTRA + "TITLES_RES_ID", c.getResources().getIdentifier(arrays + "_track_titles", "array", c.getPackageName()));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", c.getResources().getIdentifier(arrays + "_track_descriptions", "array", c.getPackageName()));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", c.getResources().getIdentifier(arrays + "_track_types", "array", c.getPackageName()));
        expand.putExtra(EXTRA + "FILENAME", filename);
        // Makes the expand end with a save, so its last broadcast is PLAYLIST_SAVED.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsItsPlaylist() throws Exception {
        // A plainly created AudioService, not Host's bound one; each screen resets its playlist to
        // the template before expanding.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (String screen : SCREENS) {
            Class<? extends IntentService> type = manager(screen);
            listen(type);
            String filename = screen + "_playlist.json";
            callStatic(type, "setCurrentPlaylist", Playlist.class, template());
            player.setPlaylist(template());

            run(type, expandRequest(type, filename));
            assertEquals(screen, "PLAYLIST_SAVED", lastBroadcast());
            // The player's copy reaches four tracks only after the main looper runs, while the
            // manager's own current playlist is read directly below.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, 4, player.getPlaylist().size());
            assertTrue(screen, new File(context.getFilesDir(), filename).exists());
            Playlist expanded = (Playlist) callStatic(type, "getCurrentPlaylist", null, null);
            assertEquals(screen, 4, expanded.size());
            assertEquals(screen, "Remote Song", expanded.getItem(2).title);

            // Cleared so the loaded playlist must come from the saved file rather than from
            // memory.
            callStatic(type, "setCurrentPlaylist", Playlist.class, null);
            Intent load = request(type, "LOAD").putExtra(EXTRA + "FILENAME", filename);
            run(type, load);
            assertEquals(screen, "PLAYLIST_LOADED", lastBroadcast());
            Playlist loaded = (Playlist) callStatic(type, "getCurrentPlaylist", null, null);
            assertTrue(screen, loaded.isEqualTo(expanded));
            // The fourth track comes back typed as a stream after the JSON round trip.
            assertEquals(screen, AudioItem.Type.STREAM, loaded.getItem(3).type);
        }
    }

    @Test
    public void loadReportsMissingAndStaleFilesAndSavedFilesAreFresh() throws Exception {
        Class<? extends IntentService> type = manager(A1);
        listen(type);
        run(type, request(type, "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

        callStatic(type, "setCurrentPlaylist", Playlist.class, template());
        run(type, expandRequest(type, "a1.json"));
        // A file saved just now is within a 60000 ms maximum age, so it loads and the status is
        // FRESH.
        run(type, request(type, "LOAD").putExtra(EXTRA + "FILENAME", "a1.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1580581426_d1eadf635c_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // After at least 5 ms the same file is older than the 1 ms maximum age, so the load
        // refuses it as STALE.
        Thread.sleep(5);
        run(type, request(type, "LOAD").putExtra(EXTRA + "FILENAME", "a1.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        assertEquals("STALE", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void everyManagerReportsACorruptFileAndAnEarlierCancelOnce() throws Exception {
        // A lone opening brace is not a whole JSON document, so every manager fails to parse it
        // and reports ERROR_LOADING.
        Files.write(new File(context.getFilesDir(), "corrupt.json").toPath(), "{".getBytes("UTF-8"));
        for (String screen : SCREENS) {
            Class<? extends IntentService> type = manager(screen);
            listen(type);
            run(type, request(type, "LOAD").putExtra(EXTRA + "FILENAME", "corrupt.json"));
            assertEquals(screen, "PLAYLIST_NOT_LOADED", lastBroadcast());
            assertEquals(screen, "ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS"));

            callStatic(type, "setCurrentPlaylist", Playlist.class, template());
            Intent expand = expandRequest(type, "cancelled.json");
            IntentService service = Robolectric.buildIntentService(type, expand).create().get();
            // The cancel reaches the service before its expand is handled.
            service.onStartCommand(request(type, "CANCEL"), 0, 1);
            // Counted after the cancel, so the checks below show that the cancelled expand sends
            // exactly one broadcast, ERROR, and no save.
            int sent = broadcasts.size();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, expand);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen, sent + 1, broadcasts.size());
            assertEquals(screen, "ERROR", lastBroadcast());
        }
    }

    @Test
    public void cancelEndsARunningExpandAsCancelled() throws Exception {
        String podcast = "Podcast_1579882721_5c7f5ecfa0";
        Class<? extends IntentService> type = manager(podcast);
        listen(type);
        callStatic(type, "setCurrentPlaylist", Playlist.class, template());
        // Uses the podcast's own resource arrays instead of A1's.
        final Intent expand = expandRequest(type, "cancelled.json", podcast);
        final IntentService service = Robolectric.buildIntentService(type, expand).create().get();
        final Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
        LoopbackServer.start();
        // With each chunk held back 300 ms, the 150 ms sleep below lets the cancel arrive while
        // the expand is still waiting on the loopback server.
        LoopbackServer.chunkDelayMillis = 300;
        // onHandleIntent runs on its own thread so this thread stays free to send the cancel.
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        try {
            worker.start();
            Thread.sleep(150);
            service.onStartCommand(request(type, "CANCEL"), 0, 1);
            // Waits for the expand to return, then delivers the broadcasts it sent.
            worker.join();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored even when the test fails, so later tests are not slowed.
            LoopbackServer.chunkDelayMillis = 0;
        }
        assertEquals("ERROR", lastBroadcast());
        // A cancelled expand saves no file and records CANCELLED_EXPANDING as its status.
        assertFalse(new File(context.getFilesDir(), "cancelled.json").exists());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast_1579882721_5c7f5ecfa0_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
