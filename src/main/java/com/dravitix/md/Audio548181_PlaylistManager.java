/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each result through local broadcasts. The static currentPlaylist ties the jobs
 * together: a load sets it, an expand reads it, builds a larger playlist from four string-array
 * resources and replaces it, and a save writes it to a file. Each status change is also written to
 * private shared preferences, so the static queries such as getStatus can read it from other
 * components. A cancel intent is caught in onStartCommand on the main thread and marks the loader
 * and expander through volatile fields, which the worker checks after its work.
 */
package com.dravitix.md;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dravitix.md.Playlist.PlaylistBuilder;
import com.dravitix.md.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548181_PlaylistManager extends IntentService {

    /**
     * The prefix ends with a dot; setStatus and getStatus both strip that last character to name
     * the preferences file, so they must keep using the same substring.
     */
    private static final String PREFIX = "com.dravitix.md.Audio548181.PlaylistManager.";

    /* extras use a prefix without the "Audio548181." part */
    private static final String EXTRA_PREFIX = "com.dravitix.md.PlaylistManager.";

    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread assigns this while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile PlaylistLoader mLoader;

    private volatile PlaylistBuilder mExpander;

    private LocalBroadcastManager mBroadcaster;

    /**
     * Static, so it outlives a single service instance for as long as the process lives; load and
     * expand replace it, and save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last persisted status; the error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /* set from onStartCommand when a cancel action arrives */
    private volatile boolean mCancelled;
    /** A manager runs in this process: a LOADING or EXPANDING status that an ended process
     * stored is no job in progress. */
    private static volatile boolean running;

    public Audio548181_PlaylistManager() {
        super("Audio548181_PlaylistManager");
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must treat a missing
     * extra as unknown.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcaster.sendBroadcast(intent);
    }

    /**
     * Memory is updated before preferences. commit writes synchronously, so once this returns,
     * getStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {

        mStatus = status;

        SharedPreferences prefs = getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(PREF_KEY_STATUS, status.name());
            editor.commit();
        }
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING without creating a loader.
     * Otherwise the playlist is wrapped in a new loader that writes it.
     */
    private void savePlaylist(Playlist p, String fileName) {

        if (p == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Storing it in mLoader lets a cancel reach it, while onDestroy leaves it alone as long as
        // mStatus is SAVING.
        mLoader = new PlaylistLoader(p);

        try {

            mLoader.save(this, fileName);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);

            mBroadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns a playlist only when the load finished without cancel or failure and the file is
     * fresh enough. Otherwise it returns null and leaves the reason in the status: ERROR_LOADING,
     * STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        mLoader = new PlaylistLoader();

        try {

            Playlist playlist = null;

            // The time is taken before loading, so the time spent reading the file is not added to
            // its age.
            long now = System.currentTimeMillis();

            mLoader.load(this, filename);

            // Status stays LOADING when cancelled: the caller checks for cancellation afterwards.
            if (mLoader.isCancelled() || mLoader.hasFailed()) {
                /* cancelled or failed: nothing to return */
                if (mLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // With maxAgeMillis 86400000 and a file stamped 25 hours ago, the age is 90000000,
            // which is over the limit, so STALE. A future timestamp gives a negative age and is
            // also stale; maxAgeMillis 0 accepts both.
            long ageMillis = now - mLoader.timestamp;

            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {

                /* file too old to use automatically */

                setStatus(PlaylistStatus.STALE);

                return null;

            } else {

                // Only this fresh path notifies AudioService, and it does so before any broadcast
                // is sent.
                playlist = mLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }

        } catch (FileNotFoundException e) {

            setStatus(PlaylistStatus.NOT_FOUND);

            return null;

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);

            return null;
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored in this preferences file.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs == null || !prefs.contains(PREF_KEY_STATUS)) {
            return result;
        }

        String value = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        return PlaylistStatus.valueOf(value);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * After a process restart, running is false, so a LOADING or EXPANDING left in preferences
     * does not count. isExpanding and isSavingOrExpanding do not check this flag.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Max age 0 overrides the 24-hour default that onHandleIntent applies when EXTRA_MAX_AGE is
     * absent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548181_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        /* maxAgeMillis = 0 => accept a saved playlist of any age */
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        running = true;

        /* create v4's local broadcast manager */
        mBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If the service is destroyed while a load or expand is pending or running, this marks it
        // cancelled so the worker's later checks report a cancellation. A save in progress is not
        // marked.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        running = false;
        super.onDestroy();
    }

    /**
     * IntentService handles intents in arrival order on one thread, so a SAVE queued after a LOAD
     * sees the playlist that the load stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Set before the filename is checked, so isLoadingOrExpanding is true from the start
            // of the job.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            /* default max file age => 24 hours */
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            /* if task cancelled while loading, don't do anything further */
            if (mCancelled || (mLoader != null && mLoader.isCancelled()) ||
                    (mExpander != null && mExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set only on success, so a failed or stale load keeps the previous playlist.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                mBroadcaster.sendBroadcast(broadcastIntent);

            } else {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                mBroadcaster.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            boolean savePlaylistAfterExpanding = false;

            // The playlist is read once here; a later change to currentPlaylist does not affect
            // this job.
            Playlist sourcePlaylist = currentPlaylist, expandedPlaylist = null;

            if (sourcePlaylist != null) {

                String id = sourcePlaylist.id;

                Resources res = getResources();

                // The four ids select parallel arrays that are passed together to addTracks.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A save is requested only for a non-empty filename; savePlaylist still rejects a
                // null one.
                if (!"".equals(filename)) {
                    savePlaylistAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel seen before building is reported here, and the build is skipped.
                if (mCancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);

                } else if (res != null) {

                    // The id, name, folder, description, author, version and artwork come from the
                    // source playlist; only the tracks come from resources.
                    mExpander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                    String[] filenames = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descripts = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    mExpander.path = sourcePlaylist.folder;
                    mExpander.description = sourcePlaylist.description;
                    mExpander.author = sourcePlaylist.author;
                    mExpander.version = sourcePlaylist.version;
                    mExpander.artwork = sourcePlaylist.artwork;

                    expandedPlaylist = mExpander.addTracks(filenames, titles, descripts, trackTypes).build();
                }

                // Checked after building because a cancel from the main thread can arrive during
                // addTracks or build. It is reported even if a playlist was built, and
                // currentPlaylist is not replaced.
                if (mExpander != null && mExpander.isCancelled()) {

                    /* task cancelled */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);

                } else {

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the new playlist before the broadcast and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        mBroadcaster.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else if (!mCancelled) {
                        // A cancel seen before building has been reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }

            } else {
                // Reached when no playlist has been loaded in this process, so the error carries
                // no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING on bad input.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {

            /* cancelling is handled in onStartCommand */
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy. The cancel intent is still passed to super and reaches onHandleIntent,
     * which ignores it. Once set, mCancelled stays true for this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mLoader != null) {
                mLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // expander that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
