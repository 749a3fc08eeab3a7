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

/**
 * Handles the loading, expanding and saving of playlists to a non-volatile
 * storage medium.
 */
public class Audio548180_PlaylistManager extends IntentService
{

    // +++ REGION Public static methods +++
    /**
     * @return the action prefix used in broadcasts
     */
    public static String getActionPrefix()
    {
        // Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
        // "broadcast.ERROR", so senders and receivers must build names from the same prefix for
        // them to match.
        return "com.dravitix.md.Audio548180.PlaylistManager.";
    }
    // --- REGION Public static methods ---

    // +++ REGION Private objects +++
    /** Sends this manager's broadcasts within the app. */
    private LocalBroadcastManager broadcastManager;
    // --- REGION Private objects ---

    // +++ REGION Private variables +++
    /** The Playlist currently in use. */
    private static Playlist currentPlaylist;
    // --- REGION Private variables ---

    // +++ REGION Volatile variables +++
    /** Set once a cancel has been requested. */
    private volatile boolean cancelled;
    /** A manager runs in this process: a LOADING or EXPANDING status that an ended process
     * stored is no job in progress. */
    private static volatile boolean running;
    /** Tracks the current playlist expansion state. */
    private volatile Playlist.PlaylistBuilder expander;
    /** The file the current playlist is loaded from or saved to. */
    private volatile Playlist.PlaylistLoader loader;
    /** Tracks the current load status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // --- REGION Volatile variables ---


    // +++ REGION Package-private static methods +++
    /**
     * Assembles an Intent with which to load a playlist file.
     * @param context The current context.
     * @param filename the file name to use when loading
     * @return the created Intent
     */
    static Intent createLoadIntent(
        final Context context,
        final String filename)
    {
        // The intent targets this class explicitly, so only this service handles it. The data URI
        // is left null.
        final Intent intent = new Intent(
            getActionPrefix() + "action.LOAD",
            null,
            context,
            Audio548180_PlaylistManager.class);

        intent.putExtra(
            "com.dravitix.md.PlaylistManager.extra.FILENAME",
            filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so any readable file loads
        // as FRESH. Without this extra, onHandleIntent uses 86400000 ms (24 * 60 * 60 * 1000, one
        // day).
        intent.putExtra(
            "com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);

        return (intent);
    }
    // --- REGION Package-private static methods ---

    // +++ REGION Private methods +++
    /**
     * Loads a Playlist from a playlist file.
     * @param filepath the name of the file to load
     * @param maxAge if > 0, the maximum age of the file's timestamp for
     *   the loaded Playlist to count as FRESH
     * @return the loaded Playlist, or null if it could not be loaded or is STALE
     */
    private Playlist loadPlaylist(
            final String filepath,
            final long maxAge)
    {
        // Stays null unless the file loads, parses and is fresh.
        Playlist playlist = null;
        final long now = System.currentTimeMillis();

        // Create the file to load the playlist from
        loader = new Playlist.PlaylistLoader();

        try
        {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first
            // or NOT_FOUND would never be reported.
            loader.load(this, filepath);

            // If the loader reports cancelled, no status is set here, so the status stays
            // whatever the caller set (LOADING from onHandleIntent); failed is ERROR_LOADING.
            if (
                !loader.isCancelled() &&
                !loader.hasFailed())
            {
                // The file was found and parsed successfully

                // Check for fresh
                final long lastSaved = loader.timestamp;
                // A timestamp later than now gives a negative age, which counts as stale
                // whenever maxAge > 0. For example, with maxAge 86400000 a file saved 90000000
                // ms ago has age 90000000 > maxAge and is STALE.
                final long age = (now - lastSaved);
                final boolean fresh =
                    (
                        maxAge <= 0
                            ||
                        (
                            age >= 0
                                &&
                            age <= maxAge
                        )
                    );

                if (fresh)
                {
                    // Build the Playlist from the loaded file
                    playlist = loader.getPlaylist(this);

                    // The status is stored before AudioService receives the playlist.
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded Playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    // Too old to use
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return(playlist);
    }
    // --- REGION Private methods ---

    // +++ REGION Package-private static methods +++
    /**
     * @param context the Context to use to read shared preferences
     * @return the reported load status
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        // Returned unchanged when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Open the manager's shared preferences
        final SharedPreferences tally = context.getSharedPreferences(
            "com.dravitix.md.Audio548180.PlaylistManager",
            Context.MODE_PRIVATE);

        // The preferences name and the "STATUS" key must match setStatus. valueOf throws
        // IllegalArgumentException on text that is not a PlaylistStatus name, so renaming a constant
        // breaks reading a value stored under the old name.
        if (
            tally != null &&
            tally.contains("STATUS"))
        {
            // Read the saved status text and turn it back into an enum
            status = PlaylistStatus.valueOf(
                tally.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return(status);
    }
    // --- REGION Package-private static methods ---

    // +++ REGION Private methods +++
    private void savePlaylist(final Playlist playlistToSave, final String file)
    {
        // A null playlist, a null file or an empty file skips the save and falls through to
        // ERROR_SAVING below.
        if (
            playlistToSave != null &&
            file != null &&
            !"".equals(file))
        {
            // SAVING makes isBusy true and stops onDestroy from cancelling the loader while the
            // save runs.
            setStatus(PlaylistStatus.SAVING);

            // Create the file to save the Playlist to
            loader = new Playlist.PlaylistLoader(playlistToSave);

            try
            {
                loader.save(this, file);

                setStatus(PlaylistStatus.SAVED);

                // Notify of saving complete
                final Intent reply = new Intent();
                reply.setAction(
                    getActionPrefix() +
                        "broadcast.PLAYLIST_SAVED");

                reply.addCategory(Intent.CATEGORY_DEFAULT);

                reply.putExtra(
                        "com.dravitix.md.PlaylistManager.extra.FILENAME",
                        file);

                this.broadcastManager.sendBroadcast(reply);
                // Returning here keeps the error status and broadcast below for invalid input or
                // an IOException only.
                return;
            }
            catch (final IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // file may be null here, and then the error broadcast carries no FILENAME extra.
        broadcastError(file, null);
    }

    /**
     * Sets the current status of this manager and persists it so
     * it can be later retrieved by a new instance
     * @param status_ the status to set
     */
    private void setStatus(final PlaylistStatus status_)
    {
        // Kept in the field for this instance and also persisted, so the static is* methods can
        // read it without a service instance.
        this.status = status_;

        // Open the manager's shared preferences
        final SharedPreferences tally = this.getSharedPreferences(
            "com.dravitix.md.Audio548180.PlaylistManager",
            Context.MODE_PRIVATE);

        if (tally != null)
        {
            final SharedPreferences.Editor editor = tally.edit();

            if (editor != null)
            {
                // Store this latest status
                editor.putString(
                    "STATUS",
                    status_.name());

                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because the STATUS extra is read from the field. FILENAME and
     * PLAYLIST_ID are added only when non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent reply = new Intent();

        reply.setAction(Audio548180_PlaylistManager.getActionPrefix() + "broadcast.ERROR");

        reply.addCategory(Intent.CATEGORY_DEFAULT);

        reply.putExtra(
                "com.dravitix.md.PlaylistManager.extra.STATUS",
                status.name());

        if (filename != null)
        {
            reply.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            reply.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(reply);
    }
    // --- REGION Private methods ---

    // +++ REGION Package-private static methods +++
    /**
     * @return the Playlist that is currently in use
     */
    static Playlist getCurrentPlaylist()
    {
        // Static, so the playlist outlives each service instance and is shared with every caller
        // in the process.
        return(currentPlaylist);
    }

    /**
     * @param context the current context
     * @return whether a playlist is being expanded or not
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // These checks read the persisted status, not the instance field.
        return(readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context the current context
     * @return whether a playlist is being loaded or expanded
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return running && (
            status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * @param context the current context
     * @return whether a playlist is being saved or expanded
     */
    static boolean isBusy(final ContextWrapper context)
    {
        // LOADING does not count as busy here.
        final PlaylistStatus status = readStatus(context);

        return(
            status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Set the given Playlist as the currently "in use" Playlist
     * @param playlist the Playlist to set
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    // --- REGION Package-private static methods ---

    // +++ REGION Constructors +++
    public Audio548180_PlaylistManager()
    {
        // The name given to IntentService is used for its worker thread.
        super(Audio548180_PlaylistManager.class.getSimpleName());
    }
    // --- REGION Constructors ---

    // +++ REGION Override +++
    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;

        // Must be set before any broadcast. onCreate runs before the first onStartCommand or
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During SAVING the loader is left running so the save can finish. The expander is
        // cancelled either way.
        if (status != PlaylistStatus.SAVING)
        {
            // Cancel any ongoing work
            if (
                loader != null &&
                (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (
            expander != null &&
            (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        running = false;
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // IntentService delivers intents to this method one at a time on its worker thread, in
            // arrival order.
            if ((getActionPrefix() + "action.LOAD").equals(action))
            {
                // Set before any work so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");

                // The one-day default applies only when the extra is missing. createLoadIntent
                // always sends 0.
                final long maxAge =
                        intent.getLongExtra(
                                "com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);


                // With a null filename, the error broadcast carries no FILENAME extra.
                if (
                    filename == null ||
                    "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // The Playlist to be returned at the end (null on error)
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation outranks the result. A playlist that loadPlaylist already
                    // handed to AudioService is not made current when cancelled.
                    if (
                            this.cancelled ||
                                    (
                                            this.loader != null &&
                                                    this.loader.isCancelled()
                                    ) ||
                                    (
                                            this.expander != null &&
                                                    this.expander.isCancelled()
                                    ))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Intent reply = new Intent();

                            reply.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_LOADED");

                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            // And publish it "in use"
                            Audio548180_PlaylistManager.setCurrentPlaylist(playlist);

                            reply.putExtra(
                                    "com.dravitix.md.PlaylistManager.extra.FILENAME",
                                    filename);

                            reply.putExtra(
                                    "com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            // Sent after setCurrentPlaylist, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            this.broadcastManager.sendBroadcast(reply);
                        }
                        else
                        {
                            // STATUS is whatever loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            final Intent reply = new Intent();

                            reply.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");

                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            reply.putExtra(
                                "com.dravitix.md.PlaylistManager.extra.STATUS",
                                status.name());

                            reply.putExtra(
                                "com.dravitix.md.PlaylistManager.extra.FILENAME",
                                filename);

                            this.broadcastManager.sendBroadcast(reply);
                        }
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action))
            {
                // EXPAND works on the current playlist, which must have been set by a LOAD or by
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);

                /** The expanded Playlist (null on error) */
                Playlist playlistExpanded;

                final Playlist targetPlaylist = Audio548180_PlaylistManager.getCurrentPlaylist();

                if (targetPlaylist != null)
                {
                    final String playlistId = targetPlaylist.id;

                    // Read extras from the intent
                    final int resIdFiles = intent.getIntExtra(
                        "com.dravitix.md.PlaylistManager.extra.FILES_RES_ID",
                        0);

                    final int resIdTitles = intent.getIntExtra(
                            "com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID",
                            0);

                    final int resIdDescriptions = intent.getIntExtra(
                            "com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);

                    int resIdTrackTypes = intent.getIntExtra(
                            "com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Optionally, the file to save the expanded Playlist to
                    final String filename = intent.getStringExtra(
                        "com.dravitix.md.PlaylistManager.extra.FILENAME");

                    // Whether to save the expanded Playlist again
                    boolean save = "".equals(filename) == false &&
                            intent.getBooleanExtra(
                                    "com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Nothing in this class clears this flag, so once CANCEL arrives, every later
                    // LOAD and EXPAND handled by this instance reports cancelled.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylist.id);
                        playlistExpanded = null;
                    }
                    else
                    {
                        // Read the track arrays from this service's resources
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // All set - ready to expand a Playlist with a PlaylistBuilder

                            // Create the PlaylistBuilder
                            this.expander = new Playlist.PlaylistBuilder(
                                targetPlaylist.id,
                                targetPlaylist.name);

                            // The arrays are passed to addTracks in the same order they are read:
                            // files, titles, descriptions, track types.
                            final String[] files = resources.getStringArray(resIdFiles);
                            final String[] titles = resources.getStringArray(resIdTitles);
                            final String[] descriptions = resources.getStringArray(resIdDescriptions);
                            final String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                            // Pass extras from the targetPlaylist to the PlaylistBuilder
                            this.expander.path = targetPlaylist.folder;
                            this.expander.author = targetPlaylist.author;
                            // The expander is built from only the id and the name, so the
                            // other metadata is copied over here.
                            this.expander.artwork = targetPlaylist.artwork;
                            this.expander.genre = targetPlaylist.genre;
                            this.expander.category = targetPlaylist.category;

                            // Expand the track arrays and build the resulting Playlist
                            playlistExpanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            playlistExpanded = null;
                        }
                    }

                    // After expansion ...

                    if (
                        (this.expander != null) &&
                        this.expander.isCancelled()
                    )
                    {
                        // The PlaylistBuilder has stopped after having
                        // a cancel call made to it
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // A cancel that reaches the expander outranks a built playlist, and
                        // nothing is published.
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (playlistExpanded != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Let the AudioService know about the expansion
                            AudioService.onPlaylistExpanded(playlistExpanded);

                            // Notify of expanding complete
                            final Intent reply = new Intent();

                            reply.setAction(
                                getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");

                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            // And publish it "in use"
                            Audio548180_PlaylistManager.setCurrentPlaylist(playlistExpanded);

                            reply.putExtra(
                                    "com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID",
                                    playlistExpanded.id);

                            // Sent after setCurrentPlaylist, so receivers see the expanded
                            // playlist as current.
                            this.broadcastManager.sendBroadcast(reply);

                            // Optionally, save the Playlist to a file
                            if (save)
                            {
                                // This runs after EXPANDED is broadcast. A null filename passes
                                // the save check, and savePlaylist then ends as ERROR_SAVING,
                                // which replaces EXPANDED.
                                savePlaylist(playlistExpanded, filename);
                            }
                        }
                        else if (!this.cancelled)
                        {
                            // Report that nothing was returned (a cancel seen before building
                            // has been reported above)
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    // There is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist to expand, the broadcast carries neither FILENAME nor
                    // PLAYLIST_ID.
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action))
            {
                // savePlaylist sets SAVING again. Setting it here first covers the lookup of the
                // current playlist.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlistToSave = Audio548180_PlaylistManager.getCurrentPlaylist();

                final String filename = intent.getStringExtra(
                    "com.dravitix.md.PlaylistManager.extra.FILENAME");

                savePlaylist(playlistToSave, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // CANCEL is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent drains its queue on the worker thread. Handling CANCEL here lets it
            // reach the work in progress instead of waiting behind it. This is also why the shared
            // fields are volatile.
            if ((getActionPrefix() + "action.CANCEL").equals(action))
            {
                // User requested the action be cancelled

                // Set a flag that makes onHandleIntent report
                // the current work as cancelled
                this.cancelled = true;

                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.expander != null)
                {
                    this.expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // super still queues the intent, so CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    // --- REGION Override ---
}
