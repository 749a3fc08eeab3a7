/*
 * An IntentService that runs load, expand and save requests for playlists one at a time on its
 * worker thread and reports each outcome as a local broadcast. A load reads a saved playlist
 * through a PlaylistLoader, checks its age and hands it to AudioService. An expand builds a fuller
 * playlist from four string-array resources on top of the current one, then may save it. A save
 * writes the current playlist. The static currentPlaylist carries the result of one request into
 * the next, and each status change is stored in shared preferences for readStatus; a CANCEL intent
 * is acted on at once in onStartCommand.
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

/** Playlist loading, expanding and saving
  */
public class Audio548185_PlaylistManager extends IntentService {

	/**
	 * Copy of the last status passed to setStatus; broadcasts take their STATUS extra from it. It
	 * is volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status;
    /**
     * Holds the loader for a load or the wrapper for a save; onStartCommand and onDestroy mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

	
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	/** A manager runs in this process: a LOADING or EXPANDING status that an ended process
	 * stored is no job in progress. */
	private static volatile boolean running;
	
	/**
	 * The playlist that EXPAND and SAVE work on; it is replaced after a successful load or expand,
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, which applies only above 0; without
	 * the extra, onHandleIntent uses a 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent theIntent = new Intent(getActionPrefix()+"action.LOAD", null, context, Audio548185_PlaylistManager.class);
		theIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
		theIntent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return theIntent;
	}

	/**
	 * Returns null on not found, read error, failure, cancel or stale data. Each case sets its own
	 * status except cancel, which leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist thePlaylist = null;
		playlistFile = new Playlist.PlaylistLoader();

		try {
			
			// Time is taken before the read, so time spent reading does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			
			// A cancelled or failed read gives null; onHandleIntent then reports it as cancelled
			// or not loaded (ERROR_LOADING).
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return thePlaylist;
			}
			
			// For example, a timestamp 1,000 ms before now with a max age of 86,400,000 is fresh;
			// a timestamp later than now gives a negative age and is treated as stale.
			long age = now - playlistFile.timestamp;
			
			// A saved playlist older than the allowed age is not used
			if (maxAgeMillisecs > 0) {
				if (age < 0 || age > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			
			// AudioService is told on the worker thread, before onHandleIntent sends
			// PLAYLIST_LOADED.
			thePlaylist = playlistFile.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(thePlaylist);

		} catch (FileNotFoundException e) {
			// thePlaylist stays null, so the caller sends PLAYLIST_NOT_LOADED with NOT_FOUND.
			setStatus(PlaylistStatus.NOT_FOUND);
		
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return thePlaylist;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref;
		
		sharedPref = context.getSharedPreferences("com.dravitix.md.Audio548185.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.dravitix.md.Audio548185.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Nothing is written when there is no playlist or file name; the failure is reported
		// straight away.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the write, so onDestroy leaves this loader uncancelled while it
		// writes.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
	
		try {
		
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(Audio548185_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);

			return;
		
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// The status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences("com.dravitix.md.Audio548185.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(Audio548185_PlaylistManager.getActionPrefix()+"broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dravitix.md.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Unlike isLoadingOrExpanding, this and isSavingOrExpanding go by the stored status alone,
	 * without the running flag.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// During a save the loader is left running so the write is not interrupted.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		running = false;
		super.onDestroy();
	}

	public Audio548185_PlaylistManager() {
		super("Audio548185_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored value is left as it was.
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		boolean saveAfterExpanding;
		
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ((getActionPrefix()+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
			// Default when the extra is missing: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
			long maxAgeMillisecs = intent.getLongExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

			if (filename != null && !"".equals(filename)) {
				Playlist thePlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even if
				// a playlist was read.
				if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {

					if (thePlaylist != null) {

						Intent intent2 = new Intent();
						intent2.setAction(Audio548185_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = thePlaylist;
						intent2.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
						intent2.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);

						broadcastManager.sendBroadcast(intent2);
					
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(Audio548185_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed, for example NOT_FOUND,
						// STALE or ERROR_LOADING.
						intent2.putExtra("com.dravitix.md.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent2);
					}
				
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist thePlaylist = currentPlaylist;
			
			if (thePlaylist != null) {
		
				Playlist expPlaylist;
				String thePlaylistId = thePlaylist.id;
				// All four resource ids default to 0, so the sender must supply each one for
				// getStringArray to find an array.
				int filesResID = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
				// An empty file name turns saving off here; a missing name passes, and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
				if (cancelled) {
		
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, thePlaylist.id);
					expPlaylist = null;
			
					
				} else {
					
					Resources res;
				
					if ((res = getResources()) == null) {
						expPlaylist = null;
					
					} else {
						// The builder keeps the current playlist's id and name, and the metadata
						// below is copied from it, so the expanded playlist stands in for the same
						// playlist.
						expander = new Playlist.PlaylistBuilder(thePlaylist.id, thePlaylist.name);
					
						String[] files = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);
						expander.author = thePlaylist.author;
						expander.artwork = thePlaylist.artwork;
						expander.path = thePlaylist.folder;
						expander.description = thePlaylist.description;
						expander.version = thePlaylist.version;
	
						expPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				
				}
				
				// A cancel during the build is reported and returns before anything is published,
				// so currentPlaylist stays unchanged.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, thePlaylistId);
					return;
				}
		
				if (expPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expPlaylist);
					Intent intent2 = new Intent();
					intent2.setAction(Audio548185_PlaylistManager.getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);

					// The expanded playlist becomes current, so a later SAVE writes it.
					currentPlaylist = expPlaylist;
					intent2.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", expPlaylist.id);
			
					broadcastManager.sendBroadcast(intent2);

					if (saveAfterExpanding) {
						savePlaylist(expPlaylist, filename);
					}
					
				} else if (!cancelled) {
					// A cancel seen before building has been reported above.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Reached when getResources gave null or the build gave no playlist.
					broadcastError(null, thePlaylistId);
				}

			} else {
				// There is nothing to expand until a load or setCurrentPlaylist has set a
				// playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		
		} else if ((getActionPrefix()+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist thePlaylist = currentPlaylist;
			String filename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
			savePlaylist(thePlaylist, filename);
	
		} else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread, so a CANCEL takes effect while onHandleIntent is
		// still busy with an earlier request.
		if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {

			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which clears running.
			this.stopSelf();

		}

		// The CANCEL intent still goes to super and is queued, and onHandleIntent later ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
