/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a file
 * through Playlist.PlaylistLoader and rejects it if it is older than a max age. EXPAND rebuilds
 * the current playlist from four resource string arrays with Playlist.PlaylistBuilder, and SAVE
 * writes the current playlist through a loader. Each step records a PlaylistStatus in the
 * loadStatus field and in shared preferences, so the static is* helpers can query it from other
 * components. Outcomes go out as local broadcasts, and CANCEL is handled on the main thread by
 * flagging and cancelling the loader and builder the worker is using.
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
 * A service to load, expand and save playlists in the background.
 * Results and errors are sent as local broadcasts, and the current status
 * is kept in shared preferences.
 *
 * Supported actions:
 * - LOAD: --> PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
 * - EXPAND: expands the current playlist --> PLAYLIST_EXPANDED or ERROR
 * - SAVE: saves the current playlist --> PLAYLIST_SAVED or ERROR
 * - CANCEL: cancels the work in progress
 */
public class Audio592267_PlaylistManager extends IntentService {
	/**
	 * Status is stored under the key "STATUS" in this preferences file; setStatus writes it and
	 * getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.dravitix.md.Audio592267.PlaylistManager";
	private static final String PREFIX = "com.dravitix.md.Audio592267.PlaylistManager.";
	/**
	 * Extra keys are built from EXTRA_PREFIX, not PREFIX, so receivers must use the EXTRA_
	 * constants rather than derive names from getPrefix.
	 */
	private static final String EXTRA_PREFIX = "com.dravitix.md.PlaylistManager.";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static so the playlist outlives a service instance and getCurrentPlaylist works without one;
	 * LOAD and EXPAND replace it on success, and SAVE writes it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;

	/**
	 * Mirror of the stored status; broadcastError and the NOT_LOADED broadcast read it, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelRequested;
	/** A manager runs in this process: a LOADING or EXPANDING status that an ended process
	 * stored is no job in progress. */
	private static volatile boolean running;
	/**
	 * Loader and builder for the job in progress are kept in fields so onStartCommand and
	 * onDestroy can cancel them from the main thread; savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	// --- Service lifecycle methods --------------------------------------

  	@Override
  	public void onCreate() {
		super.onCreate();
		running = true;
		broadcaster = LocalBroadcastManager.getInstance(this);
  	}

  	@Override
  	public void onDestroy() {
  		// Cancel pending work, unless a save is in progress
  		if (loadStatus != PlaylistStatus.SAVING && loader != null
  				&& (loader.isRunning() || loader.isPending())) {
  			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  		}
  		// The builder is cancelled whatever the status, since savePlaylist never uses it.
  		if (builder != null && (builder.isRunning() || builder.isPending())) {
  			builder.cancel();
  		}
  		running = false;
  		super.onDestroy();
  	}
	
  	// --- IntentService overrides ----------------------------------------
	
	public Audio592267_PlaylistManager() {
		super("Audio592267_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while onHandleIntent is still busy with an earlier job.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}
        // The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename check, so isLoadingOrExpanding reports
				// true for the whole job.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				// A missing or empty filename is reported through BROADCAST_ERROR with
				// ERROR_LOADING, not through PLAYLIST_NOT_LOADED.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
				
					// Cancellation is checked first because a cancelled loader returns null
					// without setting a status; builder is tested too, since it may remain from an
					// earlier EXPAND.
					if (cancelRequested
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						// Playlist loaded was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Error loading playlist
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						errorIntent.putExtra(EXTRA_STATUS, loadStatus.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(errorIntent);
					} else {
						// Playlist loaded successfully
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see it.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
							
                // This local shadows the static field of the same name for the rest of the EXPAND
                // branch.
                Playlist currentPlaylist = Audio592267_PlaylistManager.getCurrentPlaylist();
                
                if (currentPlaylist != null) {
	        		String currentPlaylistId = currentPlaylist.id;

	        		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename still passes this test; savePlaylist then reports
	        		// ERROR_SAVING instead of saving.
	        		boolean saveAfterExpanding = !"".equals(filename)
	                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	                if (cancelRequested) {
	                	// Playlist expansion was cancelled
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, currentPlaylist.id);
	    				playlist = null;
	                } else {
						resources = getResources();
	                	
						if (resources != null) {
							// Build the expanded playlist from the resource arrays
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.name);
							
							// Each array comes from a resource id sent with the intent, and the
							// metadata below is copied from the current playlist, so the expanded
							// one keeps its id, name, folder and other details.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							builder.path = currentPlaylist.folder;
							builder.description = currentPlaylist.description;
							builder.artwork = currentPlaylist.artwork;
							builder.author = currentPlaylist.author;
							builder.version = currentPlaylist.version;
							playlist = builder.addTracks(files, titles, descriptions, trackTypes)
											.build();
						}
					}
	                
	                // A builder cancelled during addTracks or build ends the job here, so no
	                // partial playlist becomes current and no save is attempted.
	                if (builder != null && builder.isCancelled()) {
	                	// Playlist expansion was cancelled
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, currentPlaylistId);
	                	return;
	                }

	                if (playlist != null) {
	                	// Playlist expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
		                
						// Called before setCurrentPlaylist makes the expanded playlist current.
						AudioService.onPlaylistExpanded(playlist);

						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);		// Expanded becomes current

						notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(notifyIntent);
	                	
                        // Saving runs on this same worker thread after the EXPANDED broadcast and
                        // moves the status to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
                        }
	                } else if (!cancelRequested) {
	                	// Playlist expansion failed (a cancel seen before building has been
	                	// reported above). Keep currentPlaylist as is
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
	                }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; a null playlist or a missing filename ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// --- Static helper methods ------------------------------------------
	
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	// The status is read from preferences so callers outside the service can query it. It is
    	// UNKNOWN if never written, and valueOf throws if the stored name is not a PlaylistStatus
    	// constant.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	// Unlike isExpanding and isSavingOrExpanding, this also requires running, so a LOADING or
    	// EXPANDING left by an ended process reads as false.
    	return running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    public static String getPrefix() { return PREFIX; }
	
	// --- Intent helper methods ------------------------------------------

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio592267_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a load started this way
        // accepts a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Get the current playlist
	 * @return Current playlist, or null if none has been set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist.
	 */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}
    
	// --- Internal methods -----------------------------------------------

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
        // Have the playlist loader load the playlist
		loader = new Playlist.PlaylistLoader();

	    try {
	    	// The time is taken before load, so the age is measured from when the request started.
	    	long currentTimeMillis = System.currentTimeMillis();
	    	loader.load(this, filename);
	    	
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long savedTimeMillis = loader.timestamp;
				long deltaMillis = currentTimeMillis - savedTimeMillis;
				
				// For example, with maxAge 86400000 and a file saved 90000000 ms before, delta is
				// 90000000, which exceeds the limit; a timestamp later than now gives a negative
				// delta and also counts as too old.
				boolean isTooOld = deltaMillis < 0 || deltaMillis > maxAgeMillis;
				
				if (maxAgeMillis > 0 && isTooOld) {
					setStatus(PlaylistStatus.STALE);
				    return null;
				} else {
			    	playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
			    	// AudioService is told of the loaded playlist here, before onHandleIntent
			    	// makes it current.
			    	AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    } catch (FileNotFoundException fnfe) {
	    	// FileNotFoundException is caught before its parent IOException, so a missing file
	    	// gets NOT_FOUND rather than ERROR_LOADING.
	    	setStatus(PlaylistStatus.NOT_FOUND);
	    } catch (IOException ioe) {
    		ioe.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_LOADING);
	    }

		return playlist;
	}
	
	/**
	 * Sends PLAYLIST_SAVED on success, and BROADCAST_ERROR with ERROR_SAVING on bad input or an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// While this loader saves, the status is SAVING, which onDestroy checks so that it does
		// not cancel the write.
		loader = new Playlist.PlaylistLoader(playlist);

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(notifyIntent);
		} catch (IOException ioe) {
    		ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus in other components sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus loadStatus) {
		this.loadStatus = loadStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("STATUS", loadStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is always attached, but filename and playlist id only when non-null, so
	 * receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, loadStatus.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
}
