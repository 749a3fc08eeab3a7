/*
 * Runs playlist jobs (load, expand, save and cancel) one intent at a time on an IntentService
 * worker thread. Results reach listeners as local broadcasts. The static currentPlaylist holds the
 * playlist that a load or expand produced and that a save writes, so a load or expand must come
 * first. Every step writes its PlaylistStatus to private SharedPreferences, and the static queries
 * read it back from there, so a status can outlive the process that wrote it. Cancel requests
 * arrive through onStartCommand on the main thread and set flags that the worker thread checks.
 */
package com.dravitix.md;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599919_PlaylistManager extends IntentService {
    /**
     * Extra keys. The same key names are used both in request intents and in the broadcasts sent
     * back.
     */
    public static final String EXTRA_FILENAME = "com.dravitix.md.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.dravitix.md.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dravitix.md.PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions, sent only through LocalBroadcastManager, so only receivers in this
     * process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR_PLAYLIST = "com.dravitix.md.Audio599919.PlaylistManager.broadcast.ERROR";
    /**
     * The action strings are private. Of the four, only ACTION_LOAD gets a factory here
     * (createLoadIntent).
     */
    private static final String ACTION_SAVE = "com.dravitix.md.Audio599919.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.dravitix.md.Audio599919.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dravitix.md.Audio599919.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.dravitix.md.Audio599919.PlaylistManager.action.CANCEL";
    /**
     * Static, so the playlist stays in memory after this service instance is destroyed and is
     * shared with the static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is not reset, so it lasts for the rest of this instance.
     */
    private volatile boolean cancelled;
    /** A manager runs in this process: a LOADING or EXPANDING status that an ended process
     * stored is no job in progress. */
    private static volatile boolean running;
    /**
     * The in-memory copy of the last setStatus value. broadcastError reads it, so setStatus must
     * run before each error broadcast.
     */
    private volatile PlaylistStatus status;
    /**
     * The same field holds the loader for a load and the one for a save. onDestroy and
     * onStartCommand reach whichever is current through it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the worker thread. The status stays UNKNOWN until the first setStatus.
     */
    public Audio599919_PlaylistManager() {
        super("Audio599919_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Reads the persisted status, which may come from an earlier process. It returns UNKNOWN when
     * no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.dravitix.md.Audio599919.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // valueOf expects an exact enum constant name. setStatus always stores status.name(),
            // so the round trip matches.
            retStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return retStatus;
    }

    public static String getKeyPrefix() {
        return "com.dravitix.md.Audio599919.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio599919_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in load, so a saved file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio599919_PlaylistManager.ACTION_LOAD, null, context, Audio599919_PlaylistManager.class);
        intent.putExtra(Audio599919_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio599919_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio599919_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Also requires running, so a LOADING or EXPANDING status left by a dead process counts as not
     * loading. isExpanding and isSavingOrExpanding do not check running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio599919_PlaylistManager.getStatus(context);

        return running && ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio599919_PlaylistManager.getStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy, so it is true only while an instance exists.
        running = true;

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load, but never interrupt a save
        if (status != PlaylistStatus.SAVING) {
            // The state is set directly to CANCELLED, and load checks isCancelled after
            // loader.load returns.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Unlike the loader, the expander is cancelled even during a save.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        running = false;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Do work in a separate thread
        if (intent != null) {
            // IntentService calls this on its single worker thread, so intents are handled in
            // order and never overlap.
            final String action = intent.getAction();
            Playlist playlist;
            Intent broadcastIntent;
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Used only when the extra is absent: 86,400,000 ms is one day. createLoadIntent
                // always sends 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ((filename != null) && !"".equals(filename)) {
                    playlist = load(filename, maxAgeMilliSecs);

                    // Any of three signals counts as a cancel: the service-wide flag, a cancelled
                    // loader, or a cancelled expander. A cancel overrides even a playlist that
                    // load returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                        return;
                    }
                    else if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio599919_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }

                    // Reached when load returned null without being cancelled. EXTRA_STATUS then
                    // carries the reason load set: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(Audio599919_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else {
                    // A null or empty filename is reported as ERROR_LOADING without trying to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlist = null;
                // A local snapshot. The builder reads only this copy, while currentPlaylist is
                // replaced later on success.
                Playlist fromPlaylist = currentPlaylist;

                if (fromPlaylist != null) {
                    String oldID = fromPlaylist.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. save then rejects it and
                    // broadcasts ERROR_SAVING after the expand succeeds.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel already seen leaves playlist null and expander unset, so the checks
                    // below send no second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, fromPlaylist.id);
                    }
                    else {
                        final Resources res = getResources();

                        if (res != null) {
                            // Create a new playlist and add tracks to it from each new resource
                            expander = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.name);

                            // Each array comes from the resource id passed in the matching extra.
                            // All four are handed to addTracks together.
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypeRes);

                            // The new playlist keeps the old id, name, folder, metadata, settings,
                            // options and extras, and only gets the extra tracks.
                            expander.path = fromPlaylist.folder;
                            expander.metadata = fromPlaylist.metadata;
                            expander.settings = fromPlaylist.settings;
                            expander.options = fromPlaylist.options;
                            expander.extras = fromPlaylist.extras;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel that arrives while addTracks or build is running is caught here,
                    // after building.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldID);

                        return;
                    }
                    else if (playlist != null) {
                        // The status is EXPANDED before the broadcast. A save that follows then
                        // changes it to SAVING, then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called before currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio599919_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        if (save) {
                            save(playlist, filename);
                        }
                    }
                    else if (!cancelled) {
                        // A cancel seen before building has been reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, oldID);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again itself. This earlier call also covers the case where save
                // rejects its input at once.
                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // When no load or expand has run, currentPlaylist is null, and save reports
                // ERROR_SAVING.
                save(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Ends the service once the queue is handled. onDestroy then cancels any loader or
            // expander still running.
            stopSelf();
        }

        // The cancel intent is still queued through super, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist load(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // A new loader for each load, so no cancelled or failed state carries over from an earlier
        // job.
        loader = new Playlist.PlaylistLoader();

        try {
            // Taken before loading, so the time spent reading the file does not count toward the
            // age.
            long currentTime = System.currentTimeMillis();

            loader.load(this, filename);

            // Check if loader was stopped
            if (loader.isCancelled() || loader.hasFailed()) {
                // A cancel returns null without setting a status. onHandleIntent then reports
                // CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            long savedTime = loader.timestamp;
            long loadAge = currentTime - savedTime;

            // A negative age means a timestamp in the future, which is also treated as stale. For
            // example, with maxAge 86,400,000 and a file saved 90,000,000 ms ago, loadAge exceeds
            // maxAge, so the status is STALE.
            if ((maxAgeMilliSecs > 0) && ((loadAge < 0L) || (loadAge > maxAgeMilliSecs))) {
                setStatus(PlaylistStatus.STALE);

                return null;
            }
            else {
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // Called before currentPlaylist is replaced in onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void save(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field. A cancel request then marks this save loader, but
            // onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            try {
                loader.save(this, filename);

                // Confirm save
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio599919_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Returns so that the error path below runs only on rejected input or an
                // IOException.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The status has to be set before broadcastError, which copies it into EXTRA_STATUS.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends one ERROR broadcast. EXTRA_STATUS always carries the current status; the filename and
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio599919_PlaylistManager.BROADCAST_ERROR_PLAYLIST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the field and the stored value together, so the in-process broadcasts and the
     * cross-process queries agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences("com.dravitix.md.Audio599919.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }
}
