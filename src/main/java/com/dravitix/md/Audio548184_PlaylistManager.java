/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. A successful load or expand replaces the
 * static current playlist, which later EXPAND and SAVE intents work from and other code can read
 * or set. Every step goes through setStatus, which keeps the status in memory and in shared
 * preferences so the static query methods can read it without the service instance. Cancel
 * requests are handled in onStartCommand on the main thread, where they set flags and cancel the
 * loader or builder that the worker thread is using.
 */
package com.dravitix.md;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548184_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so only receivers registered with the same
     * LocalBroadcastManager in this process hear them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; EXPAND builds from it and SAVE writes it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader of the current load or save; the main thread marks it cancelled through this
     * reference.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent and then kept for this instance, so it is checked both before
     * and after the long steps.
     */
    private volatile boolean cancelled;
    /** A manager runs in this process: a LOADING or EXPANDING status that an ended process
     * stored is no job in progress. */
    private static volatile boolean running;
    /**
     * Action and broadcast names share the get_Prefix value; the extra keys below are fixed
     * strings that do not use it.
     */
    static final String ACTION_LOAD = get_Prefix() + "action.LOAD";
    static final String ACTION_EXPAND = get_Prefix() + "action.EXPAND";
    static final String ACTION_SAVE = get_Prefix() + "action.SAVE";
    static final String ACTION_CANCEL = get_Prefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = get_Prefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = get_Prefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = get_Prefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = get_Prefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = get_Prefix() + "broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.dravitix.md.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.dravitix.md.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.dravitix.md.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.dravitix.md.Audio548184.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name.
     */
    private static final String PREF_STATUS = "STATUS";

    public Audio548184_PlaylistManager() {
        super("Audio548184_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when the
     * age limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio548184_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoading reports true from the moment
                // the job starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets 86400000 ms, that is 24 hours, as the age
                // limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name ends as ERROR_LOADING; broadcastError then leaves out the
                // filename extra if it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                } else {
                    Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
                    // Any of the three cancel signals makes the result count as cancelled, even
                    // when loadPlaylist returned a playlist.
                    if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set inside loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING) tells receivers why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during the build cannot
                // change the input halfway.
                final Playlist inPlaylist = currentPlaylist;
                if (inPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                } else {
                    final String inPlaylistId = inPlaylist.id;
                    // All four array ids must name string arrays; the default 0 names none, and
                    // getStringArray throws for such an id.
                    int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING for
                    // it.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,inPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned before the arrays are read, so a cancel on the main thread
                            // can reach this builder during the build.
                            expander = new Playlist.PlaylistBuilder(inPlaylist.id,inPlaylist.name);
                            String[] files = resources.getStringArray(fileArrayId);
                            String[] titles = resources.getStringArray(titleArrayId);
                            String[] descriptions = resources.getStringArray(descriptionArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypeArrayId);
                            expander.author = inPlaylist.author;
                            expander.version = inPlaylist.version;
                            expander.path = inPlaylist.folder;
                            expander.description = inPlaylist.description;
                            expander.artwork = inPlaylist.artwork;
                            playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
                        }
                    }
                    // A cancel that arrives during the build wins even if build returned a
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,inPlaylistId);
                    } else if (playlist != null) {
                        // Order: the status becomes EXPANDED, AudioService is notified, the
                        // current playlist is replaced, the broadcast is sent, and only then does
                        // the optional save move the status on to SAVING and SAVED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist,filename);
                        }
                    } else if (!cancelled) {
                        // A cancel seen before building has been reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,inPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null for a cancel, a failure, a stale file, a missing file or an IOException, and
     * sets a matching status in each case except a plain cancel, which leaves LOADING for the
     * caller to replace with CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStorage = new Playlist.PlaylistLoader();
        try {
            // Taken before the load, so the time spent reading the file does not count toward its
            // age.
            long nowMillisecs = System.currentTimeMillis();
            playlistStorage.load(this,filename);
            if (playlistStorage.isCancelled()||playlistStorage.hasFailed()) {
                if (playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with a limit of 86400000 and a timestamp 90000000 ms before now, fileAge is
            // 90000000, which is above the limit, so the result is STALE; a timestamp later than
            // now gives a negative age and is also STALE.
            long fileAge = nowMillisecs - playlistStorage.timestamp;
            if ((maxAgeMillisecs > 0) && (fileAge < 0 || fileAge > maxAgeMillisecs)) { // if max age set and file is too old or dated later than now...
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistStorage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader that writes it out. Success sends
     * BROADCAST_PLAYLIST_SAVED with the filename, and every failure ends as ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistStorage means a later cancel or onDestroy acts on this saving
            // loader, not on the earlier loading one.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        // Lets isLoading trust a stored LOADING or EXPANDING status only while an instance exists
        // in this process.
        running = true;
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job that is busy
     * on the worker thread. The cancel intent is still passed to super and later reaches
     * onHandleIntent, which ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null && ACTION_CANCEL.equals(intent.getAction()) ) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels whatever is still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress is left to
        // finish.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Cleared before super.onDestroy, so isLoading reports false from here on, whatever status
        // is stored.
        running = false;
        super.onDestroy();
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call made right after this returns
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the stored value, so it works without a reference to the running service. valueOf
     * throws for a name that is not in PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            return PlaylistStatus.UNKNOWN;
        }
    }

    /**
     * Sends the status currently held, so callers set the error or cancel status first. The
     * filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads only the stored status, with no check of running, unlike isLoading.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Counts both LOADING and EXPANDING, and only while an instance is running in this
        // process.
        return running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // Counts EXPANDING as saving too, and it does not check running.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String get_Prefix() {
        return "com.dravitix.md.Audio548184.PlaylistManager.";
    }
}
