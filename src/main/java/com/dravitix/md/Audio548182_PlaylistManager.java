/*
 * Runs playlist jobs on a background worker thread: LOAD reads a playlist file and checks its age,
 * EXPAND builds a larger playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist to a file. Each job records a PlaylistStatus through setStatus, in a
 * field and in shared preferences, so the static helpers can read it from any Context. Each job
 * ends with a local broadcast of its result or an error. The loaded or expanded playlist lives in
 * a static field. CANCEL is caught in onStartCommand, which marks the loader and builder held in
 * fields as cancelled.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists in the background.
 */
public class Audio548182_PlaylistManager extends IntentService {
	/**
	 * Action strings below begin with this prefix, but the extra keys use
	 * "com.dravitix.md.PlaylistManager.extra." and do not share it.
	 */
	private static final String ACTION_PREFIX = "com.dravitix.md.Audio548182.PlaylistManager.";
	/** Whether the command was cancelled or not */
	private volatile boolean cancelled;
	/** A manager runs in this process: a LOADING or EXPANDING status that an ended process
	 * stored is no job in progress. */
	private static volatile boolean running;
	/**
	 * Set in onCreate; every result and error broadcast goes out through it, so only receivers
	 * registered with the local manager in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its
	 * name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the running job, kept in a field so onStartCommand and onDestroy on the main
	 * thread can mark it CANCELLED; loadPlaylist and savePlaylist each replace it.
	 */
	private volatile Playlist.PlaylistLoader playlistFileStore;
	/**
	 * Builder of the current EXPAND job, kept so a CANCEL or onDestroy can call cancel on it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Playlist from the last successful LOAD or EXPAND, or from setCurrentPlaylist; EXPAND starts
	 * from it and SAVE writes it.
	 */
	private static Playlist currentPlaylist;

	public Audio548182_PlaylistManager() {
		super("Audio548182_PlaylistManager");
	}

	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so a file of any age is used.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.dravitix.md.Audio548182.PlaylistManager.action.LOAD", null, context, Audio548182_PlaylistManager.class);
		intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return (intent);
	}

	/**
	 * @return the loaded playlist, or null if it could not be loaded or is too old
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader for each call, stored in the field so a CANCEL arriving during the read can
		// mark it.
		playlistFileStore = new Playlist.PlaylistLoader();
		try {
			// Taken before the read, so the time spent reading does not add to the age.
			final long nowMs = System.currentTimeMillis();
			playlistFileStore.load(this, filename);
			// A cancelled read leaves the status unchanged (LOADING from onHandleIntent), a failed
			// one sets ERROR_LOADING, and both return null.
			if (!playlistFileStore.isCancelled() && !playlistFileStore.hasFailed()) {
				final long lastModifiedMs = playlistFileStore.timestamp;
				final long ageOfPlaylistMs = (nowMs - lastModifiedMs);
				// Example with the default limit of 86400000 ms: a file saved 172800000 ms ago is
				// STALE, one saved 3600000 ms ago loads, and a timestamp later than nowMs gives a
				// negative age and is also STALE. A limit of 0 or less skips the check.
				if ((maxAgeMillis > 0) && ((ageOfPlaylistMs < 0) || (ageOfPlaylistMs > maxAgeMillis))) {
					// too old or of unknown age
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistFileStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it and sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistFileStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return (playlist);
	}

	public static String getActionPrefix() {
		return(ACTION_PREFIX);
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist to the specified filename
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Both SAVE and EXPAND with saving reach this check; a null playlist or a null or empty
		// filename ends as ERROR_SAVING with an error broadcast and no write.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader held in the field; onDestroy leaves this loader alone
		// while the status is SAVING.
		playlistFileStore = new Playlist.PlaylistLoader(playlist);
		try {
			playlistFileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			final Intent intent = new Intent();
			intent.setAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so a readStatus call right after sees the new value.
		final SharedPreferences sharedPref = getSharedPreferences("com.dravitix.md.Audio548182.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			final SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the name of the current status, so each caller sets the failing status
	 * first; filename and playlist id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dravitix.md.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	/**
	 * Reads what setStatus stored, from any Context; with nothing stored it returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.dravitix.md.Audio548182.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
			// A stored string that names no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (status);
	}
	
	/**
	 * @return true if a playlist is being expanded, otherwise false
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads only the stored status, without the running check that isLoading adds.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if a playlist is being loaded from disk or expanded, otherwise false
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return running && ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @return true if a playlist is being saved or expanded, otherwise false
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader holds a save and is not marked; a load still pending or running
		// is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileStore != null) {
				if (playlistFileStore.isPending() || playlistFileStore.isRunning()) {
					playlistFileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if ((playlistExpander.isPending() || playlistExpander.isRunning())) {
				playlistExpander.cancel();
			}
		}
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) return;
		String filename;
		String action = intent.getAction();
		if ("com.dravitix.md.Audio548182.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename is checked, so even a request without a
			// filename passes through it.
			setStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 86400000 ms, which is 24 hours; createLoadIntent
			// passes 0 instead.
			final long maxAgeMillis = intent.getLongExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the read: a CANCEL seen in onStartCommand, a loader marked
				// cancelled or a cancelled builder each turn the outcome into CANCELLED_LOADING,
				// even when a playlist was read.
				if (cancelled || ((playlistFileStore != null) && playlistFileStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before the broadcast so a receiver that calls getCurrentPlaylist sees
					// the new playlist.
					setCurrentPlaylist(playlist);

					broadcastIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.dravitix.md.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		} else if ("com.dravitix.md.Audio548182.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// A local copy, so a later setCurrentPlaylist does not change the playlist being
			// expanded.
			final Playlist cur = currentPlaylist;
			if (cur != null) {
				final String id = cur.id;
				final int filesResId = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descsResId = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null one still reads the flag, and
				// savePlaylist then ends as ERROR_SAVING.
				final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, cur.id);
				} else {
					final Resources res = getResources();
					if (res != null) {
						// The builder keeps the id and name of the current playlist, takes its
						// folder, metadata, properties, extras and options, then adds tracks from
						// the four string arrays.
						playlistExpander = new Playlist.PlaylistBuilder(cur.id, cur.name);
						final String files[] = res.getStringArray(filesResId);
						final String titles[] = res.getStringArray(titlesResId);
						final String descriptions[] = res.getStringArray(descsResId);
						final String trackTypes[] = res.getStringArray(trackTypesResId);
						playlistExpander.path = cur.folder;
						playlistExpander.metadata = cur.metadata;
						playlistExpander.properties = cur.properties;
						playlistExpander.extras = cur.extras;
						playlistExpander.options = cur.options;
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				
				// A cancel that reaches the builder while it builds wins over a built result.
				if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Called before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Replaced before the broadcast so receivers read the expanded playlist.
					setCurrentPlaylist(expandedPlaylist);
					
					broadcastIntent.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					
					// Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, with
					// its own broadcast.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else if (!cancelled) {
					// A cancel seen before building has been reported above.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.dravitix.md.Audio548182.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
			// Writes whatever currentPlaylist holds; null ends as ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.dravitix.md.Audio548182.PlaylistManager.action.CANCEL".equals(action)) {
			// handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent == null) return(super.onStartCommand(intent, flags, startId));
		final String action = intent.getAction();
		// Handled here because onStartCommand runs on the main thread while onHandleIntent may
		// still be busy with an earlier intent on the worker thread.
		if ("com.dravitix.md.Audio548182.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (playlistFileStore != null) {
				playlistFileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
		return(super.onStartCommand(intent, flags, startId));
	}
}
