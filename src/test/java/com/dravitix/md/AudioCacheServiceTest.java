/*
 * Drives AudioCacheService end to end under Robolectric, as a bound screen does, with tracks
 * fetched over HTTP from StubServer. setUp clears the process-wide index registry, starts the
 * server, listens for the cache and downloader broadcasts, and binds the service to the index
 * file. await serves as the clock: it delivers any services the app started, idles the main
 * looper, and scans the broadcasts received so far for a matching action. Because await consumes
 * broadcasts in order, each later await sees only newer ones. Tests then check broadcast extras,
 * the files under audio_cache, and the index re-read from disk.
 */
package com.dravitix.md;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache of remote tracks, driven as a screen drives the bound cache service; the services it
 * starts are delivered as the system would, and the track comes from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.dravitix.md.extra.";
    /**
     * Downloaded bytes are compared with TRACK, the file this URL serves; TRACK's path is
     * relative, so it resolves against the working directory.
     */
    private static final String URL = "http://127.0.0.1:8765/media/548179_remote.wav";
    private static final File TRACK = new File("stubs/media/548179_remote.wav");
    /**
     * Index file name in the app's files directory; savedIndex reads it from there.
     */
    private static final String INDEX = "audio_cache.dat";

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, so later start intents reach the same running
     * instance, as the system delivers them.
     */
    private final Map<String, ServiceController<? extends Service>> started = new HashMap<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Index of the next unread broadcast; it is never reset within a test, so await can match only
     * broadcasts after the last one it returned.
     */
    private int awaited;
    private StubServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The registry of cache indexes is the process's; an earlier test's maps point at its own files.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // The second index, used by the index-switch tests, is cleared too.
        AudioCacheService.registerMap("other_cache.dat", null);
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.ALREADY_IN_CACHE" }) {
            filter.addAction("com.dravitix.md." + b);
        }
        // An intent that carries the default category matches a filter only if the filter lists
        // that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // A new process starts with an empty registry; a fresh install has no saved index, which
        // the service reports as an error.
        AudioCacheService.registerMap(INDEX, null);
        // With no saved index the first load ends in ERROR rather than LOADED.
        bind("AudioCache.broadcast.ERROR");
    }

    /** The broadcast manager outlives a test, so its receivers are let go. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop();
    }

    /** Starts the cache service and binds it as a screen does, then waits for its index to load. */
    private void bind(String loaded) throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly on the created service, and the service instance is taken from
        // the returned binder's serviceReference.
        cache = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceReference.get();
        cache.setCurrentFile(INDEX);
        // The index loads only after setCurrentFile, and its outcome arrives as a broadcast, so
        // bind blocks until it does.
        await(loaded);
    }

    /**
     * Lets time pass, delivering the services that the app starts as the system would, until the
     * next broadcast of the action arrives.
     */
    private Intent await(String action) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, about ten seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            // Empties the queue of started services: each intent's class is instantiated once by
            // name, and the intent is delivered as a start command.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!started.containsKey(name)) {
                    started.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                started.get(name).withIntent(intent).startCommand(0, 1);
            }
            // Runs posted main-thread work, including queued local broadcasts, so they reach the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (; awaited < broadcasts.size(); awaited++) {
                // Actions carry the package prefix, so they are matched by suffix; broadcasts that
                // do not match are skipped for good.
                if (broadcasts.get(awaited).getAction().endsWith(action)) {
                    // The post-increment leaves the cursor just past the returned broadcast.
                    return broadcasts.get(awaited++);
                }
            }
            // Gives background work, such as the download, time to progress.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    private AudioCacheMap savedIndex() throws Exception {
        // Re-reads the file on each call, so it shows what was written to disk, not the service's
        // in-memory map.
        return AudioCacheMap.read(app.getFileStreamPath(INDEX));
    }

    @Test
    public void aDownloadShowsProgressEndsInTheCacheAndSavesTheIndex() throws Exception {
        assertTrue(cache.queueDownload(URL));
        Intent done = await("AudioCache.broadcast.DOWNLOADED");
        // After await, awaited - 1 is the DOWNLOADED broadcast, so awaited - 2 is the one just
        // before it: the final progress, whose bytes equal the whole track.
        Intent progress = broadcasts.get(awaited - 2);
        assertTrue(progress.getAction().endsWith("PROGRESS"));
        assertEquals(TRACK.length(), progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(TRACK.length(), progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        // The cached file sits in files/audio_cache and is named after the URL's last segment.
        assertEquals(new File(app.getFilesDir(), "audio_cache/548179_remote.wav").getPath(), path);
        assertArrayEquals(Files.readAllBytes(TRACK.toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.getItem(URL).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).state);

        // The index is saved after the download completes, and the saved copy already holds the
        // path and the download flag.
        await("AudioCache.broadcast.SAVED");
        assertEquals(path, savedIndex().getPath(URL));
        assertTrue(savedIndex().isAvailable(URL));
    }

    /** The audio service that a play request reaches, with 548179's list as a screen gives it. */
    private ServiceController<AudioService> startAudio() {
        // Makes Robolectric's player take lengths and tags from the real WAV files.
        MediaHost.install();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Registered in started, so the PLAY intent that the PendingIntent starts during await
        // reaches this instance rather than a new one.
        started.put(AudioService.class.getName(), audio);
        audio.get().setPlaylist(new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio548179_track_files,
            R.array.Audio548179_track_titles, R.array.Audio548179_track_descriptions, R.array.Audio548179_track_types).build());
        return audio;
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() throws Exception {
        ServiceController<AudioService> audio = startAudio();
        Intent play = new Intent("com.dravitix.md.audio.action.PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 3);

        assertTrue(cache.download(URL, false, true, PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        await("AudioCache.broadcast.SAVED");
        assertTrue(audio.get().isPlaying());
        assertFalse(audio.get().isStreaming());
        // The player's source is the cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getCachePath(URL)), shadowOf(audio.get().playerControl.player).getDataSource());
    }

    @Test
    public void downloadAndPlayOfACachedTrackPlaysItAndLeavesTheForeground() throws Exception {
        ServiceController<AudioService> audio = startAudio();
        Intent play = new Intent("com.dravitix.md.audio.action.PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 3);
        cache.queueDownload(URL);
        // The first download makes the track cached; the second request below then finds it
        // already there.
        await("AudioCache.broadcast.SAVED");

        assertTrue(cache.download(URL, false, true, PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE)));
        await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(audio.get().isPlaying());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadWithNoNetworkReturnsFalseAndLeavesTheForeground() throws Exception {
        // With no active network info, download returns false at once and ends the foreground
        // state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(URL, false, true, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void stopDuringASlowDownloadCancelsIt() throws Exception {
        // Throttling keeps the download running after its first PROGRESS broadcast, leaving time
        // to cancel it.
        server.setBytesPerSecond(4000);
        cache.queueDownload(URL);
        await("FileDownloader.broadcast.PROGRESS");
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(URL).state);
        cache.cancelDownload(URL);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(URL).state);
        assertFalse(cache.isAvailable(URL));
        // Cancelling leaves no partial file in the cache directory.
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        cache.queueDownload(URL);
        await("AudioCache.broadcast.DOWNLOADED");
        String path = cache.getCachePath(URL);
        assertTrue(cache.deleteCachedFile(URL));
        assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(URL).downloaded);
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URL).state);

        // A delete whose result comes after the service has stopped.
        cache.queueDownload(URL);
        await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(cache.deleteCachedFile(URL));
        // Destroyed before the DELETED result is delivered; the result must still update the
        // registered map, which outlives the service.
        controller.destroy();
        await("AudioCache.broadcast.DELETED");
        assertFalse(AudioCacheService.getMap(INDEX).getItem(URL).downloaded);
        // A live controller again, for tearDown to destroy.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @Test
    public void resetSetsTheSavedPositionToZero() throws Exception {
        // Every save below asks to write only if something changed since the last save.
        Intent save = new Intent("com.dravitix.md.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        cache.setItemProgress(URL, 1500);
        controller.withIntent(save).startCommand(0, 2);
        await("AudioCache.broadcast.SAVED");
        assertEquals(1500, savedIndex().getItem(URL).progress);

        Thread.sleep(5); // a change counts as unsaved only when it is later than the last save
        cache.setItemProgress(URL, 0);
        controller.withIntent(save).startCommand(0, 3);
        await("AudioCache.broadcast.SAVED");
        assertEquals(0, savedIndex().getItem(URL).progress);

        // A change made after the saver wrote, before its result arrives, is saved next time.
        Thread.sleep(5);
        cache.setItemProgress(URL, 700);
        controller.withIntent(save).startCommand(0, 4);
        // The saver is built and started by hand instead of by await, so the test can act between
        // its write and the delivery of its result.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create()
            .withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1).get();
        // The saver stopping itself marks that it has finished; the wait is capped at about one
        // second.
        for (int i = 0; i < 100 && !shadowOf(saver).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(5);
        // This change comes after the write but before SAVED is delivered, since the main looper
        // has not been idled.
        cache.setItemProgress(URL, 900);
        await("AudioCache.broadcast.SAVED");
        controller.withIntent(save).startCommand(0, 5);
        await("AudioCache.broadcast.SAVED");
        // The last save still writes 900, so a change made while a save is in flight is not
        // counted as saved.
        assertEquals(900, savedIndex().getItem(URL).progress);
    }

    @Test
    public void theIndexSurvivesARestart() throws Exception {
        cache.queueDownload(URL);
        await("AudioCache.broadcast.SAVED");
        String path = cache.getCachePath(URL);
        controller.destroy();
        // Clearing the registry after destroy makes the next bind load the index from disk, as a
        // new process would; the file now exists, so it reports LOADED.
        AudioCacheService.registerMap(INDEX, null);

        bind("AudioCache.broadcast.LOADED");
        assertTrue(cache.isAvailable(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(URL).state);
        assertEquals(path, cache.getCachePath(URL));
    }

    @Test
    public void aDownloadThatEndsAfterASwitchOfIndexIsMarkedInItsOwnIndex() throws Exception {
        cache.queueDownload(URL);
        cache.setCurrentFile("other_cache.dat");
        await("AudioCache.broadcast.DOWNLOADED");
        // Switching the index mid-download leaves the new current index without the URL, while the
        // result is written to the index that queued it.
        assertFalse(cache.isCached(URL));
        assertTrue(savedIndex().isAvailable(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, savedIndex().getState(URL));
    }

    @Test
    public void aDownloadThatFailsAfterASwitchOfIndexIsLetGo() throws Exception {
        // With the server stopped, the download fails.
        server.stop();
        cache.queueDownload(URL);
        cache.setCurrentFile("other_cache.dat");
        await("AudioCache.broadcast.ERROR"); // the new index has no file yet
        // The second ERROR is the download's own failure, which must clear the pending state and
        // end the foreground state.
        await("AudioCache.broadcast.ERROR");
        assertFalse(cache.isPending(URL));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadFromAStoppedServerEndsWithTheError() throws Exception {
        server.stop();
        cache.queueDownload(URL);
        Intent error = await("AudioCache.broadcast.ERROR");
        assertEquals(URL, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to download " + URL));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(URL).state);
        // A failed download leaves no file behind.
        assertEquals(0, new File(app.getFilesDir(), "audio_cache").list().length);
    }
}
