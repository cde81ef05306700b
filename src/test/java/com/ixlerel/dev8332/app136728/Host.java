/*
 * Stands in for the device in a test; each test builds one Host, whose constructor sets static
 * fakes and binds the app's long-lived services. Because the constructor replaces the
 * LocalBroadcastManager instance, it must run before anything registers local receivers. Screens
 * are then created through Robolectric controllers. idle() drains the main looper and every
 * service those screens started, handing each intent to a bound instance or running an
 * IntentService synchronously until nothing is left.
 */
package com.ixlerel.dev8332.app136728;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import loopback.LoopbackServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device under the app, for the tests and the start command: the loopback server, external
 * storage, the media player (every source plays TRACK_MILLIS), the tags its decoder reads from the
 * app's audio assets, and the services that the app starts and binds.
 */
final class Host {

    /**
     * Every media source reports this length in milliseconds, so tests advance looper time past it
     * to end a track.
     */
    static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bound service instances keyed by class, filled by bindable's connection callbacks; idle()
     * routes started intents for these classes to them.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() throws IOException, ReflectiveOperationException {
        LoopbackServer.start();
        // Services are created when bound, and live while someone is bound, as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The second MediaInfo argument is the preparation delay, 0 here, so a prepare completes
        // as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // An asset's file descriptor is told apart by where the asset starts in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Robolectric lists every asset of the package by its whole path.
        for (String asset : app.getAssets().list("")) {
            // Only WAV assets are scanned for tags; other assets get no metadata.
            if (asset.endsWith(".wav")) {
                readTags(asset);
            }
        }
        // What an earlier test in this process left is not this device's: the cache index, and the
        // local broadcasts' receivers, which the support library keeps in a static instance.
        AudioCacheService.registerMap("audio_cache.dat", null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // Bound after the broadcast reset, so any receivers these services register on creation
        // land in the fresh instance.
        bindable(AudioService.class);
        bindable(AudioCacheService.class);
    }

    /** What the decoder reads from a WAV file's INFO chunk. */
    private void readTags(String asset) throws IOException {
        byte[] bytes;
        try (InputStream in = app.getAssets().open(asset)) {
            bytes = in.readAllBytes();
        }
        DataSource source;
        try (AssetFileDescriptor fd = app.getAssets().openFd(asset)) {
            // Keyed through the transform above by the asset's start offset, so a retriever later
            // given a descriptor for the same asset finds these tags.
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
        // ISO-8859-1 maps each byte to one char, so an index found in text is the same index in
        // bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String[][] tags = {{"INAM", "" + MediaMetadataRetriever.METADATA_KEY_TITLE},
                {"IART", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST},
                {"IPRD", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM},
                {"ICRD", "" + MediaMetadataRetriever.METADATA_KEY_YEAR}};
        for (String[] tag : tags) {
            // Takes the first occurrence of the id anywhere in the file; an absent id adds
            // nothing.
            int at = text.indexOf(tag[0]);
            if (at >= 0) {
                // A subchunk is its id, a little-endian size and then the text at at + 8; the low
                // two size bytes are read, e.g. 0x0C 0x00 gives 12 chars.
                int length = (bytes[at + 4] & 0xff) | (bytes[at + 5] & 0xff) << 8;
                // NUL padding and terminators inside the counted length are dropped from the
                // stored value.
                ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(tag[1]),
                        text.substring(at + 8, at + 8 + length).replace("\0", ""));
            }
        }
    }

    /** Binds the service as the system keeps it, to hand it the intents that the app starts it with. */
    private void bindable(Class<? extends Service> type) {
        // With robolectric.bindRealServices set, BIND_AUTO_CREATE creates the real service; its
        // binder must be a ServiceBinder whose serviceRef yields that service, or the cast fails.
        app.bindService(new Intent(app, type), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                services.put(type, (Service) ((ServiceBinder<?>) binder).serviceRef.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the posted connection callback, so the services map holds the instance when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric lists a bind among the started services; this one starts nothing.
        shadowOf(app).clearStartedServices();
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        // Null for any class not bound here; only AudioService and AudioCacheService are.
        return (S) services.get(type);
    }

    /** Lets the main thread run, and the services the app started handle their intents. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // Pops started intents until none remain; handling one can start more, and this loop picks
        // those up too.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type;
            try {
                type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // A bound service takes the intent with startId 1, and an IntentService gets a fresh
            // instance that handles it on this thread; any other started service is dropped.
            if (services.containsKey(type)) {
                services.get(type).onStartCommand(started, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
            }
            // Delivers what handling posted, such as local broadcasts, before the next intent is
            // taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    Activity launch() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity matching MAIN and LAUNCHER in this package; if none matches,
        // get(0) throws.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // setup runs create, start, postCreate, resume and visible, and idle then serves what the
        // screen started.
        Activity home = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        idle();
        return home;
    }

    /** Taps the home screen's entry with the title and returns the screen it opens. */
    Activity open(Activity home, String title) throws ClassNotFoundException {
        tap(home, title);
        return startNext(home);
    }

    private void tap(Activity home, String title) {
        ListView list = home.findViewById(R.id.list);
        // Every entry with an equal title is clicked; the caller's next read takes only the first
        // activity queued.
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /**
     * As open, but the work that the screen starts as it is created (its playlist load) ends and
     * reports before its service connections arrive, as a quick load can on a device.
     */
    Activity openConnectingLast(Activity home, String title) throws Exception {
        tap(home, title);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Only created here; start, postCreate and the rest follow once the work has run.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).create();
        Map<IntentService, Intent> work = new HashMap<>();
        // Collects the IntentServices started during create without handling them; started intents
        // for other services are popped here and never delivered.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                work.put(Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().get(), started);
            }
        }
        // The controllers would let the main thread run, so the work is handed over directly.
        screen.start();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // HashMap order, so several pieces of work run in no fixed order.
        for (Map.Entry<IntentService, Intent> request : work.entrySet()) {
            handle.invoke(request.getKey(), request.getValue());
        }
        // Delivers the broadcasts the work sent while the main looper has not run, so the screen
        // gets its load result before the resume and idle that follow.
        Method deliver = LocalBroadcastManager.class.getDeclaredMethod("executePendingBroadcasts");
        deliver.setAccessible(true);
        deliver.invoke(LocalBroadcastManager.getInstance(app));
        screen.postCreate(null).resume().visible();
        idle();
        return screen.get();
    }

    /** Starts the activity that the given one asked for, as Android does. */
    Activity startNext(Activity from) throws ClassNotFoundException {
        // Throws NullPointerException if the given activity started nothing.
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        idle();
        return screen;
    }
}
