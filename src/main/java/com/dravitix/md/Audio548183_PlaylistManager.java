/*
 * Runs playlist jobs (load, expand and save) one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each phase is written by setStatus to
 * private shared preferences, so other components can read it through the static getStatus and the
 * is… helpers even after the process ends. A load stores its result in the static loadedPlaylist.
 * An EXPAND builds a new playlist from that one plus four string-array resources, so it needs a
 * prior successful load or setLoadedPlaylist, and SAVE writes loadedPlaylist. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it sets flags that the worker checks after
 * each step.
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

public class Audio548183_PlaylistManager extends IntentService {

	private static final String BROADCAST_PREPEND = "com.dravitix.md.Audio548183.PlaylistManager.broadcast.";
	private static final String PM_PREFS = "com.dravitix.md.Audio548183.PlaylistManager";
	private static final String ACTION_PREPEND = "com.dravitix.md.Audio548183.PlaylistManager.action.";
	/**
	 * Most recently loaded or expanded Playlist object
	 */
	static private Playlist loadedPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus, so that the STATUS extra in broadcasts matches
	 * the stored status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy cancel this loader from the main thread while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set by a CANCEL intent and never reset in this instance, so every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled = false;
	/** A manager runs in this process: a LOADING or EXPANDING status that an ended process
	 * stored is no job in progress. */
	private static volatile boolean running;
	private LocalBroadcastManager broadcastManager = null;

	public Audio548183_PlaylistManager() {
		super("Audio548183_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_PREPEND + "LOAD", null, context, Audio548183_PlaylistManager.class);
		loadIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.dravitix.md.Audio548183.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio548183_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Needs running, because a LOADING or EXPANDING value left behind by an ended process
		// would otherwise read as a live job; isExpanding and isSavingOrExpanding do not check it.
		return running && (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy with a save is left alone so the write is not marked cancelled; a load is
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		running = false;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		if ((ACTION_PREPEND + "LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			// A null or empty filename fails at once with ERROR_LOADING and an ERROR broadcast,
			// without creating a loader.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// was loading or expanding cancelled meanwhile?
			if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else if (playlist != null) {
				Intent message = new Intent();
				message.setAction(BROADCAST_PREPEND + "PLAYLIST_LOADED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before the broadcast, so receivers that call getLoadedPlaylist already
				// see the new playlist.
				loadedPlaylist = playlist;
				message.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
				message.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(message);
			} else {
				Intent message = new Intent();
				message.setAction(BROADCAST_PREPEND + "PLAYLIST_NOT_LOADED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status set by loadPlaylist, such as NOT_FOUND, STALE or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				message.putExtra("com.dravitix.md.PlaylistManager.extra.STATUS", status.name());
				message.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(message);
			}

		} else if ((ACTION_PREPEND + "EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// A local copy keeps the source fixed even if setLoadedPlaylist is called during the
			// expansion.
			Playlist sourcePlaylist = loadedPlaylist;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = sourcePlaylist.id;

			// A missing extra leaves 0, which is not a valid resource id, so getStringArray would
			// throw Resources.NotFoundException.
			int filesResId = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveToFilename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
			// A null filename is not "" and can still give true; savePlaylist then reports
			// ERROR_SAVING.
			boolean saveAfter = !"".equals(saveToFilename)
					&& intent.getBooleanExtra(
							"com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);

			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
					String[] audioFiles = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.path = sourcePlaylist.folder;
					expander.description = sourcePlaylist.description;
					expander.version = sourcePlaylist.version;
					expander.author = sourcePlaylist.author;
					expander.artwork = sourcePlaylist.artwork;
					playlist = expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
				}
			}
			// A cancel made while the tracks were being built overrides a playlist that was built
			// anyway.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);

			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out and before loadedPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(playlist);
				Intent message = new Intent();
				message.setAction(BROADCAST_PREPEND + "PLAYLIST_EXPANDED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				message.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(message);
				// Saving runs in the same handler call, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(playlist, saveToFilename);
				}
			} else if (!cancelled) {
				// A cancel seen before building has been reported above.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		} else if ((ACTION_PREPEND + "SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String saveToFilename = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.FILENAME");
			// A null loadedPlaylist gives ERROR_SAVING and an ERROR broadcast.
			savePlaylist(loadedPlaylist, saveToFilename);
		} else if ((ACTION_PREPEND + "CANCEL").equals(action)) {
			// onStartCommand() handles this though
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, so the cancel reaches a job that is
		// still running on the worker thread; super still queues the intent, and onHandleIntent
		// then ignores it.
		if (intent != null && (ACTION_PREPEND + "CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		try {
			// The time is taken before load, so the time the load takes does not count toward the
			// age.
			long timeNow = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load keeps status LOADING here; onHandleIntent then sees the cancel and
			// sets CANCELLED_LOADING.
			if (storage.isCancelled() || storage.hasFailed()) {
				// cancelled or failed: nothing loaded
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				long age = timeNow - storage.timestamp;
				// Example: with the one-day maximum and a timestamp 30 hours old, age = 108000000
				// > 86400000, so the status is STALE and null is returned. A timestamp in the
				// future gives a negative age and is also STALE.
				if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException notFound) {
			// Caught before IOException because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist toSave, String saveToFilename) {
		if (toSave == null || saveToFilename == null || "".equals(saveToFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveToFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing storage points later cancels at the saver, but onDestroy skips it while
			// the status is SAVING.
			storage = new Playlist.PlaylistLoader(toSave);
			try {
				storage.save(this, saveToFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent message = new Intent();
				message.setAction(BROADCAST_PREPEND + "PLAYLIST_SAVED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", saveToFilename);
				broadcastManager.sendBroadcast(message);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveToFilename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus elsewhere sees the new value as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString("STATUS", status.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always present; FILENAME and PLAYLIST_ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(BROADCAST_PREPEND + "ERROR");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		message.putExtra("com.dravitix.md.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			message.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			message.putExtra("com.dravitix.md.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(message);
	}

}
