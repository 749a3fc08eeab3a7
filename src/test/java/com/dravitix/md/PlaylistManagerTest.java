package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs, run as a screen runs them: startService with its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.dravitix.md.Audio548179.PlaylistManager.";
    private static final String EXTRA = "com.dravitix.md.PlaylistManager.extra.";
    private static final String FILE = "Audio548179_playlist.json";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<Audio548179_PlaylistManager> service;

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the manager with the intent and waits for the given number of broadcasts in all. */
    private Intent run(Intent intent, int expected) throws InterruptedException {
        if (service == null) {
            service = Robolectric.buildService(Audio548179_PlaylistManager.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, broadcasts.size() + 1);
        for (int i = 0; i < 500 && broadcasts.size() < expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, broadcasts.size());
        return broadcasts.get(expected - 1);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, Audio548179_PlaylistManager.class);
    }

    private Intent expand() {
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(app);
        base.id = "com.dravitix.md.Audio548179";
        base.path = "Audio548179/playlist_990661_869516_548179";
        Audio548179_PlaylistManager.setCurrentPlaylist(base.build());
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio548179_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio548179_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio548179_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio548179_track_types)
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void aMissingFileIsNotLoaded() throws Exception {
        Intent result = run(Audio548179_PlaylistManager.createLoadIntent(app, FILE), 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio548179_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpandedPlaylistIsSavedAndLoadsAgain() throws Exception {
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(expand(), 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertTrue(app.getFileStreamPath(FILE).delete());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE), 3).getAction());
        assertTrue(app.getFileStreamPath(FILE).exists());
        Playlist expanded = Audio548179_PlaylistManager.getCurrentPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio548179_track_files);
        assertEquals(files.length, expanded.size());

        Audio548179_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), 4);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("com.dravitix.md.Audio548179", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio548179_PlaylistManager.readStatus(app));
        Playlist reloaded = Audio548179_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, reloaded.size());
        for (int i = 0; i < files.length; i++) {
            assertTrue(reloaded.getItem(i).isSameAs(expanded.getItem(i)));
            assertEquals(files[i], reloaded.getItem(i).uri);
        }
        assertEquals("Audio548179/playlist_990661_869516_548179", reloaded.folder);
        assertTrue(reloaded.getItem(files.length - 1).streamInfo.isLiveStream());
    }

    @Test
    public void aStaleFileIsRefused() throws Exception {
        run(expand(), 2);
        Thread.sleep(20);
        Intent result = run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 3);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("STALE", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aLoadWithoutFilenameIsAnError() throws Exception {
        Intent result = run(action("LOAD"), 1);
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals("ERROR_LOADING", result.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerExpandsNothing() throws Exception {
        service = Robolectric.buildService(Audio548179_PlaylistManager.class).create();
        service.withIntent(action("CANCEL")).startCommand(0, 1);
        run(expand(), 2);
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(!app.getFileStreamPath(FILE).exists());
    }
}
