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

// The following class will load, save, and expand playlists in the background.
public class Audio548179_PlaylistManager extends IntentService {
	/** A launch request intent for this class is used to load a playlist */
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/** A launch request intent for this class is used to expand a playlist */
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/** A launch request intent for this class is used to save a playlist */
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/** A launch request intent for this class is used to cancel the current operation */
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/** This broadcast intent for this class is used when a playlist could not be loaded */
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** This broadcast intent for this class is used when a playlist has been loaded from storage */
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** This broadcast intent for this class is used when a playlist has been expanded */
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** This broadcast intent for this class is used when a playlist has been saved */
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** This broadcast intent for this class is used when an error has occurred */
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/** The prefix of the extras used by this class */
	private final static String EXTRA_PREFIX = "com.dravitix.md.PlaylistManager.extra.";
	/** This extra for this class is the file name of the playlist */
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/** This extra for this class is the maximum age of the saved playlist */
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/** This extra for this class is the array resource id for the file names */
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/** This extra for this class is the array resource id for the titles */
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/** This extra for this class is the array resource id for the descriptions */
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/** This extra for this class is the array resource id for the track types */
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** This extra for this class is used to save the expanded playlist after it's expanded */
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/** This extra for this class is used to broadcast the playlist id */
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/** This extra for this class is used to broadcast the status of this instance */
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/** The default max age of a saved playlist in milliseconds */
	final static long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	/** The name of the shared preferences holding the status of this instance */
	private final static String SHARED_PREFS_NAME = "com.dravitix.md.Audio548179.PlaylistManager";
	/** The key to use when storing the status of this instance in shared preferences */
	private final static String SHARED_PREF_STATUS = "STATUS";
	/** The playlist */
	private static Playlist currentPlaylist;
	/** The playlist loader */
	private volatile Playlist.PlaylistLoader loader;
	/** The playlist expander */
	private volatile Playlist.PlaylistBuilder expander;
	/** A flag used to identify when a cancellation has been requested */
	private volatile boolean cancelled;
	/** A manager runs in this process: a LOADING or EXPANDING status that an ended process
	 * stored is no job in progress. */
	private static volatile boolean running;
	/** The broadcast manager for this instance */
	private LocalBroadcastManager broadcaster;
	/** The current status of this instance */
	private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
	
	/**
	 * Initializes an instance of {@link Audio548179_PlaylistManager}.
	 */
	public Audio548179_PlaylistManager() {
		// IntentService uses this name for its worker thread. Intents are handled one at a time on
		// that thread.
		super("Audio548179_PlaylistManager");
	}
	
	/**
	 * Creates and returns an intent that the user of this class can pass to
	 * {@link #startService(Intent)} to load a saved playlist.
	 * @param caller The context that will call {@link #startService(Intent)}
	 * @param filename The name of the saved playlist
	 * @return The intent that the user of this class can pass to {@link #startService(Intent)}
	 */
	static Intent createLoadIntent(final Context caller, final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, caller, Audio548179_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off expiry, so this intent accepts a saved playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * This method loads the playlist referred to by the given filename.
	 * @param filename The name of the saved playlist
	 * @param pendingMaxAgeMilliSecs The max age of the saved playlist
	 * @return The playlist referred to by the given filename
	 */
	private Playlist loadPlaylist(final String filename, final long pendingMaxAgeMilliSecs) {
		Playlist pl = null;
		// This is kept in a volatile field so onStartCommand and onDestroy can cancel it from the
		// main thread while the worker is loading.
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before loading, so the age is measured from the start of the
			// load.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			// An aborted load returns null. A cancelled one leaves the status to the caller; a
			// failed one is ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				/* Load was aborted. */
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return pl;
			} else {
				// A negative age counts as stale unless expiry is off. Example: with a max age
				// of 86,400,000 and a save 7,200,000 ms ago, the playlist is FRESH.
				final long elapsedMillis = (now - loader.timestamp);
				
				/* Don't expire the playlist if the max age is zero or less. */
				if (pendingMaxAgeMilliSecs <= 0 || (elapsedMillis >= 0 && elapsedMillis <= pendingMaxAgeMilliSecs)) {
					pl = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					// A stale playlist returns null before AudioService is told anything.
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException e) {
			// This catch must stay ahead of IOException, because FileNotFoundException is a
			// subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return pl;
	}

	/**
	 * Reads the status from this instance from shared preferences.
	 * @param c The context from which to grab the {@link SharedPreferences}
	 * @return The current status of this instance
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		// The result is UNKNOWN when the key is absent. A stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(SHARED_PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				final String s = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		
		return status;
	}
	
	/**
	 * Returns the action prefix used by this class.
	 * @return The action prefix used by this class
	 */
	public static String getActionPrefix() {
		// Static field initializers call this, so it must not depend on instance state.
		return "com.dravitix.md.Audio548179.PlaylistManager.";
	}
	
	/**
	 * Sets the static current playlist.
	 * @param pl The current playlist
	 */
	static void setCurrentPlaylist(final Playlist pl) {
		// currentPlaylist is static, so it outlives any one service instance. It is the input for
		// both expand and save.
		currentPlaylist = pl;
	}
	
	/**
	 * Saves the given playlist using the given file name.
	 * @param pl The given playlist (contents are saved)
	 * @param filename The given file name (used)
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
		boolean savedOk = false;

		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel during the save targets this loader.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			try {
				loader.save(this, filename);
				savedOk = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent savedPlaylistIntent = new Intent();
				savedPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(savedPlaylistIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// The error broadcast carries ERROR_SAVING, and the filename may be null.
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current status.
	 * @param stat The current status
	 */
	private void setStatus(final PlaylistStatus stat) {
		// commit() writes synchronously. Once this returns, readStatus in any context sees the new
		// value.
		currentStatus = stat;
		
		/* Save the status in permanent storage. */
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME,
			MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(SHARED_PREF_STATUS, stat.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error has occurred.
	 * @param filename The filename related to the error, if any
	 * @param playlistID The playlist id related to the error, if any
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is built, so callers must set it first.
		errorIntent.putExtra(EXTRA_STATUS, currentStatus.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns the current playlist.
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if this instance is expanding a playlist.
	 * @param c The context to use when reading from {@link SharedPreferences}
	 * @return true if this instance is expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper c) {
		// These helpers read the persisted status rather than the instance, so they work without
		// the service and keep the last status after it stops.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if this instance is loading or expanding a playlist.
	 * @param c The context to use when reading from {@link SharedPreferences}
	 * @return true if this instance is loading or expanding a playlist
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		// EXPANDING counts as both loading and saving.
		return running && (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if this instance is saving or expanding a playlist.
	 * @param c The context to use when reading from {@link SharedPreferences}
	 * @return true if this instance is saving or expanding a playlist
	 */
	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus s = readStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		// This must be set here, because every broadcast path in onHandleIntent uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is not cancelled on destroy, but an expansion always is.
		if (currentStatus != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename check, so a missing filename moves it
				// straight to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, which is 86,400,000 ms. createLoadIntent
				// passes 0 instead.
				final long pendingMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist pl = loadPlaylist(filename, pendingMaxAgeMilliSecs);
					// Cancellation wins over a loaded playlist. Nothing in this class clears
					// cancelled, so later loads in the same instance also end as
					// CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (pl != null) {
							/* Notify that the playlist has been loaded. */
							final Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only when a playlist actually loads.
							currentPlaylist = pl;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcaster.sendBroadcast(playlistLoadedIntent);
						} else {
							final Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, currentStatus.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(playlistNotLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Expansion always works from the static currentPlaylist. With no list, it fails with
				// neither a filename nor an id.
				final Playlist expandeePlaylist = currentPlaylist;
				if (expandeePlaylist != null) {
					final String originalPlaylistID = expandeePlaylist.id;
					// A missing id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four ids must be supplied.
					final int expandedFilesArrayResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int expandedTitlesArrayResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int expandedDescriptionsArrayResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int expandedTrackTypeArrayResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename still passes this check. savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandeePlaylist.id);
					} else {
						final Resources r = getResources();
						if (r != null) {
							// The builder reuses the original id and name, so the expanded
							// playlist keeps the same id.
							expander = new Playlist.PlaylistBuilder(expandeePlaylist.id, expandeePlaylist.name);
							final String[] expandedFiles = r.getStringArray(expandedFilesArrayResID);
							final String[] expandedTitles = r.getStringArray(
								expandedTitlesArrayResID);
							final String[] expandedDescriptions = r.getStringArray(
								expandedDescriptionsArrayResID);
							final String[] expandedTrackTypes = r.getStringArray(
								expandedTrackTypeArrayResID);
							expander.path = expandeePlaylist.folder;
							expander.description = expandeePlaylist.description;
							expander.genre = expandeePlaylist.genre;
							expander.category = expandeePlaylist.category;
							expander.artwork = expandeePlaylist.artwork;
							pl = expander.addTracks(expandedFiles, expandedTitles,
								expandedDescriptions, expandedTrackTypes).build();
						}
					}
					// Cancellation is checked after building and takes precedence over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistID);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl);
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the optional save, and the save uses pl
						// directly.
						currentPlaylist = pl;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else if (!cancelled) {
						// A cancel seen before building has been reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds when the intent reaches the worker.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/* In this case, we don't do anything. */
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel is handled here on the main thread because queued intents wait behind the
				// running one. The flags let the running job stop.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The superclass still queues every intent, including cancels, which onHandleIntent then
		// ignores.
		return (super.onStartCommand(intent, flags, startId));
	}
}
