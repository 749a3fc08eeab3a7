/*
 * Drives each screen's playlist manager service under Robolectric the way a screen does, by
 * sending action intents through startService. Each test checks the local broadcasts that come
 * back, the saved file, the stored status and the static playlist the manager class holds.
 * listen() registers one receiver for every broadcast kind of every screen in home_screens and
 * records them in arrival order. run() starts a command and waits until that running count reaches
 * the number it is given, so the counts passed to run() add up across a test. use() switches to
 * another screen's manager class, and expand() seeds that class's playlist before it builds the
 * EXPAND intent.
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's jobs, run as a screen runs them: startService with its own intents. The
 * nine screens' managers share these jobs; Audio548179's runs them all, and each runs the expand.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are keyed by this prefix for every screen, with no screen name in it, while actions
     * and broadcasts go through prefix(), which does carry the screen name.
     */
    private static final String EXTRA = "com.dravitix.md.PlaylistManager.extra.";
    /**
     * This matches the file name expand() asks for only while screen is still Audio548179.
     */
    private static final String FILE = "Audio548179_playlist.json";

    /**
     * Holds every broadcast from every screen in arrival order; run() uses its size as the running
     * count and reads its last entry.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    /** The screen whose manager the runs go to. */
    private String screen = "Audio548179";
    /**
     * The first run() creates this and later commands reuse it, so a LOAD after an EXPAND reaches
     * the same service instance; end() and use() tear it down.
     */
    private ServiceController<? extends Service> service;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Builds each screen's action for each kind, e.g.
        // "com.dravitix.md.Audio548179.PlaylistManager.broadcast.ERROR", so one receiver sees
        // every screen's results.
        for (String n : screens()) {
            for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
                filter.addAction("com.dravitix.md." + n + ".PlaylistManager.broadcast." + b);
            }
        }
        // An intent matches a filter only if all of its categories are in the filter, so
        // broadcasts that carry the default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void end() {
        // This stays null when a test never started a service, or when use() has just cleared it.
        if (service != null) {
            service.destroy();
        }
    }

    /** Starts the manager with the intent and waits for the given number of broadcasts in all. */
    private Intent run(Intent intent, int expected) throws InterruptedException {
        // The first call builds and creates the service with this intent, and later calls only
        // send the new command.
        if (service == null) {
            service = Robolectric.buildService(manager(), intent).create();
        }
        // The startId is one more than the broadcast count so far, e.g. after two broadcasts the
        // next command gets 3.
        service.withIntent(intent).startCommand(0, broadcasts.size() + 1);
        // Polls at most 500 times, 10 ms apart (about 5 s), and idles the main looper each round
        // so that broadcasts posted to the main thread get delivered.
        for (int i = 0; i < 500 && broadcasts.size() < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exact equality fails both on a timeout and on extra broadcasts; the one returned is the
        // last, which is this command's own result when the command broadcasts once.
        assertEquals(expected, broadcasts.size());
        return broadcasts.get(expected - 1);
    }

    private String[] screens() {
        // Each name here becomes part of class, action, broadcast and resource names.
        return app.getResources().getStringArray(R.array.home_screens);
    }

    private String prefix() {
        return "com.dravitix.md." + screen + ".PlaylistManager.";
    }

    /** The next runs go to this screen's manager, as a new service. */
    private void use(String n) {
        // end() must run while service still points at the old screen's service; nulling it
        // afterwards makes the next run() build the new screen's class, and clearing broadcasts
        // restarts the counts at 0.
        screen = n;
        end();
        service = null;
        broadcasts.clear();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> manager() {
        try {
            // For example, screen Audio548179 gives class
            // com.dravitix.md.Audio548179_PlaylistManager; a missing class becomes an
            // AssertionError that fails the test.
            return (Class<? extends Service>) Class.forName("com.dravitix.md." + screen + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Intent action(String name) {
        // An explicit intent to the manager class with no data URI, e.g. action
        // "com.dravitix.md.Audio548179.PlaylistManager.action.LOAD".
        return new Intent(prefix() + "action." + name, null, app, manager());
    }

    private int array(String name) {
        // Looks up arrays such as Audio548179_track_files by name; getIdentifier returns 0 when
        // there is none.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    /** An EXPAND of the screen's playlist, which the manager holds with no tracks yet. */
    private Intent expand() throws Exception {
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(app);
        base.id = "com.dravitix.md." + screen;
        base.path = "Audio548179/playlist_990661_869516_548179";
        // Audio548183's manager names its accessor setLoadedPlaylist; the method is static and
        // invoked with a null target, so the playlist is set on the class before any service
        // exists.
        manager().getDeclaredMethod("Audio548183".equals(screen) ? "setLoadedPlaylist" : "setCurrentPlaylist", Playlist.class)
            .invoke(null, base.build());
        // With SAVE_AFTER_EXPANDING set, one EXPAND yields two broadcasts, PLAYLIST_EXPANDED then
        // PLAYLIST_SAVED, as the tests below expect.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
            .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
            .putExtra(EXTRA + "FILENAME", screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void aMissingFileIsNotLoaded() throws Exception {
        // Nothing has been saved in this test, so the file is absent and the single broadcast
        // carries NOT_FOUND, which readStatus also reports from storage.
        Intent result = run(Audio548179_PlaylistManager.createLoadIntent(app, FILE), 1);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio548179_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpandedPlaylistIsSavedAndLoadsAgain() throws Exception {
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", run(expand(), 2).getAction());
        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        // Deleting the file the expand saved shows that the SAVE below, the third broadcast,
        // writes it again by itself.
        assertTrue(app.getFileStreamPath(FILE).delete());
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE), 3).getAction());
        assertTrue(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio548179_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio548179_track_files);
        assertEquals(files.length, expanded.size());

        // Clearing the playlist makes the LOAD rebuild it from the file instead of finding the
        // expanded object still in place.
        Audio548179_PlaylistManager.setCurrentPlaylist(null);
        // A maximum age of a day (86400000 ms) accepts a file written moments ago, hence FRESH;
        // this is the fourth broadcast in all.
        Intent loaded = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 4);
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.dravitix.md.Audio548179", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio548179_PlaylistManager.readStatus(app));
        Playlist reloaded = Audio548179_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, reloaded.size());
        // Every reloaded item matches the expanded one at the same index and keeps its file URI,
        // so both order and content survive the file.
        for (int i = 0; i < files.length; i++) {
            assertTrue(reloaded.getItem(i).isSameAs(expanded.getItem(i)));
            assertEquals(files[i], reloaded.getItem(i).uri);
        }
        assertEquals("Audio548179/playlist_990661_869516_548179", reloaded.folder);
        // The last track's live-stream flag is also restored from the file.
        assertTrue(reloaded.getItem(files.length - 1).streamInfo.isLiveStream());
    }

    @Test
    public void aStaleFileIsRefused() throws Exception {
        run(expand(), 2);
        // Sleeping 20 ms makes the saved file older than the 1 ms maximum age, so the LOAD refuses
        // it as STALE.
        Thread.sleep(20);
        Intent result = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 3);
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aLoadWithoutFilenameIsAnError() throws Exception {
        // A LOAD with no FILENAME extra gives exactly one ERROR broadcast with status
        // ERROR_LOADING.
        Intent result = run(action("LOAD"), 1);
        assertEquals(prefix() + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerExpandsNothingAndSaysSoOnce() throws Exception {
        for (String n : screens()) {
            use(n);
            // use() has nulled service, so run() below reuses this instance, which received CANCEL
            // first.
            service = Robolectric.buildService(manager()).create();
            service.withIntent(action("CANCEL")).startCommand(0, 1);
            // An expected total of 1 means CANCEL broadcast nothing and the expand broadcast only
            // the ERROR.
            run(expand(), 1);
            // Waiting and idling once more catches any late broadcast, so the count of 1 also
            // rules out a later EXPANDED or SAVED.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(n, 1, broadcasts.size());
            assertEquals(n, prefix() + "broadcast.ERROR", broadcasts.get(0).getAction());
            assertEquals(n, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(n, "CANCELLED_EXPANDING", app.getSharedPreferences("com.dravitix.md." + n + ".PlaylistManager", 0).getString("STATUS", null));
            assertTrue(n, !app.getFileStreamPath(n + "_playlist.json").exists());
        }
    }

    @Test
    public void theServicePlayingAPlaylistTakesItsExpandedCopy() throws Exception {
        // One AudioService instance is kept across all screens and destroyed only after the loop.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService audio = controller.get();
        for (String n : screens()) {
            use(n);
            Intent expand = expand();
            // Fetches the empty playlist object that expand() just set, and hands it to the audio
            // service before the expand runs.
            Playlist base = (Playlist) manager().getDeclaredMethod("Audio548183".equals(n) ? "getLoadedPlaylist" : "getCurrentPlaylist").invoke(null);
            audio.setPlaylist(base);
            run(expand, 2);
            assertEquals(n, prefix() + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
            // The audio service's playlist now has one item per track file, though the object it
            // was given had none.
            assertEquals(n, app.getResources().getStringArray(array("files")).length, audio.getPlaylist().size());
        }
        controller.destroy();
    }
}
