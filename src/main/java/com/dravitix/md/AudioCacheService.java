/*
 * Keeps maps of cached audio items, one per cache file name, and drives downloads, saves and loads
 * of those maps by starting separate downloader, saver, loader and updater services that report
 * back through local broadcasts. Requests arrive either as intents to onStartCommand or as
 * AudioCacheApi calls on a bound instance, and each records what it waits for in savingFilename,
 * loadingFilename, downloadingSet and pendingDownloads. Four inner receivers, registered in
 * onCreate and unregistered in onDestroy, match each result against those fields, update the
 * active cacheMap and rebroadcast the outcome under this service's own actions. A static registry
 * hands maps between the service and the saver and loader by file name. The service stays in the
 * foreground while pendingDownloads is above zero, and when the count falls back to zero it saves
 * the active map if a status change came after the last completed save.
 */
package com.dravitix.md;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it is shared by every instance and by other classes through registerMap and
     * getMap; it stays null until the first registration with a non-empty name, and getMap treats
     * null as an empty registry.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Set in onCreate; every result and status broadcast goes through it, so they reach only
     * receivers registered with the local manager in this process.
     */
    LocalBroadcastManager broadcaster;
    /**
     * When non-null it is told of each item status change after the local STATUS_CHANGE broadcast
     * has been sent.
     */
    private AudioCacheApi.AudioCacheListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running, or "" when none; startSaver refuses a second
     * save under the same name, and saver results for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of download requests holding the foreground notification; each request raises it and
     * each outcome lowers it, clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int pendingDownloads;
    /**
     * Set only from saveStartTime when the saver reports SAVED for the running save; compared with
     * lastChangeTime in hasChanged.
     */
    private long lastSaveTime;
    /** When the running save started: changes after it are not in that save. */
    private long saveStartTime;
    /**
     * Stamped on every item status change and after each applied load, so the next saveIfChanged
     * writes the map.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file whose map is active, "" before any is chosen; it is the default for
     * SAVE_CACHE and LOAD_CACHE intents and is tagged on every download request so results can be
     * matched to it.
     */
    private String currentFile = "";
    /**
     * Name of the cache file being loaded, "" when none; startLoader skips a request for this same
     * name, and loader results for other names are ignored, except for merge loads.
     */
    private String loadingFilename;
    /**
     * A cache file whose load waits for the running save; any saver outcome starts its loader and
     * clears it, and startLoader clears it if that file's load starts first.
     */
    private String pendingFile = "";
    /**
     * Keys of downloads this service started or saw start; null when empty, and set back to null
     * whenever a removal empties it, which isPending handles.
     */
    private Set<String> downloadingSet;

    /**
     * Each map the service creates or adopts reports deletions here; success becomes a DELETED
     * broadcast and failure an ERROR broadcast with a localized message naming the path. onDestroy
     * detaches it from the active map.
     */
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance and replaced whenever the active cache file switches; only
     * onDestroy sets it to null, which the API methods check before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Attached as the listener of each active map; stamping lastChangeTime makes hasChanged true,
     * and the broadcast carries the state's enum name and the item key.
     */
    private AudioCacheApi.AudioCacheListener itemListener = new AudioCacheListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.dravitix.md.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.dravitix.md.extra.STATUS", status.name());
            broadcast.putExtra("com.dravitix.md.extra.FILE", key);
            broadcaster.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // =====================================================
    // Service binder
    // =====================================================

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // =====================================================
    // Cache registry
    // =====================================================

    public static void registerMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so no map is kept under ""; a null map removes the
        // entry, since ConcurrentHashMap does not accept null values.
        if (filename == null || filename.length() <= 0)
            return;
        // Created on first use; until then getMap returns null for every name.
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        if (map != null)
            cacheRegistry.put(filename, map);
        else
            cacheRegistry.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name; switchCache takes null as the cue to create a fresh map and start
     * its load.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheRegistry == null)
            return null;
        return cacheRegistry.get(filename);
    }

    // =====================================================
    // Service start and stop
    // =====================================================

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any map listener fires,
        // since itemListener sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //Create notification channel for downloads
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26, hence the guard; the id matches the one used by
            // getNotificationBuilder, and the channel is low importance, hidden on the lock
            // screen, with no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY instance with a private one before attaching
        // itemListener, so status changes on the active map are stamped and broadcast.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.listener = itemListener;

        // Each receiver is registered only if none is held; onDestroy unregisters and nulls them,
        // so a recreated instance registers fresh ones. This one takes every downloader outcome:
        // started, progress, finished, cancelled and failed.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dravitix.md.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dravitix.md.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dravitix.md.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dravitix.md.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dravitix.md.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dravitix.md.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dravitix.md.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dravitix.md.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            // Starting with "" lets startSaver accept any file name for the first save.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dravitix.md.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dravitix.md.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dravitix.md.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dravitix.md.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            // Starting with "" lets startLoader accept any file name for the first load.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            // Takes the updater's outcome for downloads recorded into a cache file other than the
            // active one.
            IntentFilter updaterFilter = new IntentFilter("com.dravitix.md.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dravitix.md.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dravitix.md.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no result reaches the service while its state is torn down below.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets the saveIfChanged call below start a save of the
            // current file even while a save of that same name was still running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under currentFile before starting the saver, so the saver
        // can still reach it after cacheMap is dropped below; with the saver receiver gone, its
        // SAVED result no longer updates lastSaveTime.
        saveIfChanged();
        // The map may stay in the registry, so its listener and callback are detached to stop it
        // calling into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.listener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with a non-null action; returning START_NOT_STICKY means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.dravitix.md.AudioCache.action.START")) {
            //Do nothing
        } else if (action.equals("com.dravitix.md.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
            // An empty or missing name falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save runs unconditionally; with it, only when a status
            // change is newer than the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.dravitix.md.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dravitix.md.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoader ignores an empty name and a file already being loaded.
            startLoader(filename);
        } else if (action.equals("com.dravitix.md.AudioCache.action.SET_ITEM")) {
            //Do nothing
        } else if (action.equals("com.dravitix.md.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dravitix.md.extra.FROM_URI");
            // overWrite, when true, skips the already-in-cache check in download; a missing
            // AUTOPLAY_INTENT arrives as null.
            boolean overWrite = intent.getBooleanExtra("com.dravitix.md.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dravitix.md.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravitix.md.extra.AUTOPLAY_INTENT");
            download(fromUri, overWrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dravitix.md.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dravitix.md.extra.FROM_URI");
            // Same path as the AudioCacheApi call; the boolean result is dropped here.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a new client binds after
        // all had unbound.
        return true;
    }

    // =====================================================
    // Cache methods
    // =====================================================

    private void switchCache(String filename, boolean updateCacheStatus) {
        // Two paths: with no registered map an empty one becomes active at once and its load
        // starts; with one registered, that map is adopted. When the loader's LOADED arrives for
        // currentFile, the loader receiver calls this again and takes whatever map is then
        // registered under the name.
        AudioCacheMap newCacheMap = getMap(filename);

        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(mapCallback);
            cacheMap.listener = itemListener;
            // Registered before the loader starts, so the name already resolves to a map while the
            // load runs.
            registerMap(filename, cacheMap);

            //load cache map from disk
            startLoader(filename);
        } else {
            // An adopted map may still point at callbacks from an earlier owner, so both are
            // re-pointed at this service.
            newCacheMap.deleteCallback = mapCallback;
            newCacheMap.listener = itemListener;
            if (updateCacheStatus && cacheMap != null && newCacheMap != cacheMap)
                newCacheMap.mergeFrom(cacheMap);
            cacheMap = newCacheMap;
        }
        // Set last in both branches; download requests and downloader results are matched against
        // this name.
        currentFile = filename;
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change arrives. Only a
     * SAVED result for the running save advances lastSaveTime, to the time that save started.
     */
    private boolean hasChanged() {
        // Example: a change stamped at 1000 after a save that started at 900 and reported SAVED
        // leaves 1000 > 900, so the change still counts.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so values set later persist on it; download resets only the
        // content text, so a notification it builds keeps the last progress set by a PROGRESS
        // broadcast.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the active map under currentFile; startSaver does nothing when currentFile is empty or
     * the map is null.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Unlike saveIfChanged this ignores hasChanged; it still skips a file whose save is already
     * running.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap dataMap) {
        // A save of a different file may start while one runs; savingFilename then names the newer
        // one, and results for the earlier file are ignored by the saver receiver.
        if (filename != null && filename.length() > 0 && dataMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map must be reachable in the registry
            // under that name before the saver starts.
            AudioCacheService.registerMap(filename, dataMap);
            intent.putExtra("com.dravitix.md.extra.FILENAME", filename);
            savingFilename = filename;
            // SAVED sets lastSaveTime to this start time rather than the finish time, so changes
            // made while the save ran still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service, so it must itself enter the foreground
            // soon after starting; ContextCompat uses a plain start below API 26.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The set is created lazily and adding an existing key changes nothing; pendingDownloads is
     * not touched here.
     */
    private void addDownloading(String key) {
        if (downloadingSet == null)
            downloadingSet = new ArraySet<>();
        downloadingSet.add(key);
    }

    /**
     * Generic failure with an empty FILE extra and no message; used for save and load failures and
     * for downloader errors that carry no message.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dravitix.md.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravitix.md.extra.FILE", "");
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent for cancelled saves and loads, keyed by the cache file name in FILENAME.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dravitix.md.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravitix.md.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Item-level failure: FILE carries the item key and ERROR_MESSAGE a readable text.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dravitix.md.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravitix.md.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.dravitix.md.extra.FILE", key);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Both download paths report here with the item key in FROM_URI and the local file in TO_PATH.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dravitix.md.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravitix.md.extra.FROM_URI", key);
        broadcast.putExtra("com.dravitix.md.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Same extras as DOWNLOADED; sent by both delete paths.
     */
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dravitix.md.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravitix.md.extra.FROM_URI", key);
        broadcast.putExtra("com.dravitix.md.extra.TO_PATH", path);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Sent after a load is applied, for plain and merge loads alike.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dravitix.md.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravitix.md.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Ignores an empty name; a request for the name already loading is dropped, because
     * loadingFilename is cleared only by loader results.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dravitix.md.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);

                // A load that starts for the waiting file satisfies the wait, so the saver
                // receiver will not start it a second time.
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Null-safe: false for a null key or while no download is tracked.
     */
    final boolean isPending(String key) {
        return downloadingSet != null && key != null && downloadingSet.contains(key);
    }

    @Override
    public final CacheItem getItem(String key) {
        // cacheMap is null only after onDestroy; these accessors then return empty defaults rather
        // than touching a map.
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public final boolean isAvailable(String key) {
        if (cacheMap != null)
            return cacheMap.isAvailable(key);
        return false;
    }

    @Override
    public final boolean download(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A key already tracked returns true without raising the counter or posting again, so a
        // repeat request is not counted twice.
        if (isPending(fromUri))
            return true;

        //Start notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised and the foreground notification posted before any checks, so the
        // service is in the foreground while a download is queued; a file already in the cache,
        // or a download that cannot start, releases them at once. Every pending download shares
        // the single notification id.
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        // A null map or an empty key skips to the release at the end and returns false.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            //Check if file already exists
            if (!overWrite && cacheMap.isAvailable(fromUri)) {
                // The map can say available while the file is gone; then the exists check fails
                // and the code falls through to a fresh download.
                String path = cacheMap.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    // Setting READY fires itemListener, stamping lastChangeTime, so the
                    // saveIfChanged below writes the map when this was the last pending request.
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    // A separate action from DOWNLOADED, so listeners can tell a cache hit from a
                    // finished download.
                    broadcast.setAction("com.dravitix.md.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dravitix.md.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.dravitix.md.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcast);

                    // Ends as a finished download does
                    if (autoPlay && autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException e) { }
                    }
                    pendingDownloads--;
                    // The clamp makes a surplus decrement harmless; the save starts before
                    // stopForeground(true) removes the notification.
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                    return true;
                }
            }

            // Without a network the request is released and false returned; the item's state is
            // left as it was.
            if (NetworkUtils.isNetworkAvailable()) {
                // Setting QUEUED fires itemListener, so listeners learn of the request before the
                // downloader reports.
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);

                //Ensure the cache folder exists
                new File(cacheMap.getCacheDirectory()).mkdirs();

                //Request download of file
                String path = cacheMap.createTempPath(fromUri);
                // A fresh temp path is stored in the map first and TO_PATH is read back from it,
                // so map and downloader agree on the file.
                cacheMap.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dravitix.md.extra.FROM_URI", fromUri);
                intent.putExtra("com.dravitix.md.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.dravitix.md.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dravitix.md.extra.AUTOPLAY", autoPlay);
                // Tags the request with the active cache file; if the user switches files before
                // the result arrives, the downloader receiver routes the result to the updater
                // instead.
                intent.putExtra("com.dravitix.md.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.dravitix.md.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader receives OVERWRITE false in every case; the overWrite argument
                // decides only whether the already-in-cache check above is skipped.
                intent.putExtra("com.dravitix.md.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.dravitix.md.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // A plain start is used because this service already entered the foreground above.
                startService(intent);

                // Tracked once the downloader is started, so isPending short-circuits repeat
                // requests; the counter stays raised until an outcome arrives.
                addDownloading(fromUri);
                return true;
            }
        }
        // Nothing was started: released as a finished download is
        pendingDownloads--;
        if (pendingDownloads <= 0) {
            pendingDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // A download with no overwrite and no autoplay.
        return download(fromUri, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromUri) {
        // Only QUEUED or DOWNLOADING items get a cancel request; no local state changes here, and
        // the release happens when the downloader's CANCELLED broadcast reaches
        // FileDownloaderReceiver.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // The action goes in the intent constructor, with no data URI, so the downloader
                // can tell a cancel from a new download.
                Intent intent = new Intent("com.dravitix.md.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dravitix.md.extra.FROM_URI", fromUri);
                intent.putExtra("com.dravitix.md.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dravitix.md.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false unless the map exists, the key is non-empty, a network is available and
        // the map marks the item available. Otherwise it returns true, even when there was nothing
        // to delete.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isNetworkAvailable() && cacheMap.isAvailable(fromUri)) {
            final String path = cacheMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is kept for the result, which may come after onDestroy cleared
                    // cacheMap; the registry still holds it.
                    final AudioCacheMap map = cacheMap;
                    // true is returned before the delete finishes; DELETED or ERROR is broadcast
                    // when FileDeleteTask reports.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                // The item stays in the map, marked not downloaded and READY, so
                                // it can be downloaded again.
                                map.setDownloaded(fromUri, false);
                                map.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so the map is corrected at once with no DELETED
                // broadcast.
                cacheMap.setDownloaded(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setItemDownloaded(String key, boolean downloaded) {
        // These setters do nothing after onDestroy has cleared the map.
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public final String getCachePath(String key) {
        if (cacheMap != null)
            return cacheMap.getPath(key);
        return "";
    }

    @Override
    public final void setCurrentFile(String audioCacheFilename) {
        // Requires a non-null name; "" is ignored. Cases: no active map switches without merging;
        // the same file does nothing; with no current file the switch merges items gathered so far
        // into the target; otherwise the current map is registered and saved before switching
        // without a merge.
        if (audioCacheFilename.length() > 0) {
            if (cacheMap == null) {
                switchCache(audioCacheFilename, false);
            } else {
                if (!audioCacheFilename.equals(currentFile)) {
                    if (currentFile != null && currentFile.length() > 0) {
                        //Register current map before saving
                        registerMap(currentFile, cacheMap);

                        //Save current file
                        saveCache(currentFile);
                        // startSaver took the old map as its argument and registered it, so
                        // switching cacheMap here does not change what the saver writes.
                        switchCache(audioCacheFilename, false);
                    } else {
                        switchCache(audioCacheFilename, true);
                    }
                }
            }
        }
    }

    @Override
    public final void loadCache(String audioCacheFilename) {
        // Merges another saved cache file into the active map, then deletes it; requires a
        // non-null name and is skipped for the current file or a name flagged not found.
        if (audioCacheFilename.length() > 0) {
            boolean fileNotFound = false;
            // The same preference file that markNotFound writes.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                fileNotFound = prefs.getBoolean("notfound_" + audioCacheFilename, false);
            }
            if (!fileNotFound && !audioCacheFilename.equals(currentFile)) {
                //Load cache map from disk, if previously saved
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dravitix.md.extra.FILENAME", audioCacheFilename);
                // MERGE_AND_DELETE routes the loader's result to the merge branch of the loader
                // receiver rather than a plain load.
                intent.putExtra("com.dravitix.md.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Static and context-based; null or empty names are ignored. This service never clears the
     * flag, so loadCache never again asks for that name.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                //Indicate that cache cannot be found, to avoid repetitive attempts to locate cache data
                editor.putBoolean("notfound_" + audioCacheFilename, true);
                // apply writes in the background; a loadCache call right after still reads the new
                // value from the in-memory preferences.
                editor.apply();
            }
        }
    }

    // ******************************************** Broadcast receivers *****************************

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only a result for savingFilename counts; a result for an earlier, superseded save is
            // ignored.
            if ("com.dravitix.md.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Example: a save starts at 1000 and an item changes at 1200; after SAVED
                    // lastSaveTime is 1000, so hasChanged stays true and the 1200 change is
                    // written next time.
                    lastSaveTime = saveStartTime;

                    //Notify listeners
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dravitix.md.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dravitix.md.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);

                    // Cleared before the waiting load starts, so a later save of any file is
                    // accepted again.
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // The waiting load starts only after the save reports; the cancelled and
                        // error branches below do the same.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dravitix.md.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
                // lastSaveTime is not advanced on cancel or error, so hasChanged stays true and
                // the next saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    //Notify listeners
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.dravitix.md.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    //Notify listeners
                    broadcastError();

                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // One LOADED action serves two kinds of load: merge loads from loadCache, and plain
            // loads from startLoader.
            if ("com.dravitix.md.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads never check loadingFilename, since loadCache starts them without
                    // setting it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dravitix.md.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        //Load and delete only
                        boolean success = false;
                        // A merge of the current file is skipped; success stays false and no
                        // LOADED broadcast is sent.
                        if (!filename.equals(currentFile)) {
                            // The loader's map is found in the registry under the loaded file's
                            // name; with none there, the result is dropped.
                            AudioCacheMap dataMap = getMap(filename);
                            if (dataMap != null) {
                                dataMap.deleteCallback = mapCallback;
                                dataMap.listener = itemListener;
                                //Set loaded map as active, if needed
                                if (dataMap != cacheMap && cacheMap != null)
                                    dataMap.mergeFrom(cacheMap);
                                // The loaded map becomes active after absorbing the items of the
                                // previous active map, and is registered under currentFile, not
                                // under its own name.
                                cacheMap = dataMap;
                                registerMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name in the app's private files
                                // directory, where the saved cache data lives.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                // The delete result is ignored; the not-found flag below is
                                // written whether or not the file was removed.
                                if (cacheFile.exists()) {
                                    //Cache file exists. Delete
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public final void onDeleteResult(boolean deleted) {
                                            //Do nothing
                                        }
                                    }).execute(path);
                                }
                                // Flagged and taken out of the registry so the merged file is
                                // neither looked up nor merged again.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null)
                                    cacheRegistry.remove(filename);
                                success = true;
                            }
                        }
                        if (success) {
                            // The active map now holds merged items, so it is stamped for the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // A plain load is applied only if its file is still current; otherwise the
                        // result is dropped and loadingFilename keeps its value.
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        // Stamped so the reloaded map is written by the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, after the map is active, so startLoader accepts the same
                        // name again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.dravitix.md.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
                // Only the load this service is waiting for is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dravitix.md.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
                // A missing file in a merge load is flagged silently so loadCache stops asking for
                // it; a missing file in a plain load is reported as a generic error.
                if (intent.getBooleanExtra("com.dravitix.md.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.dravitix.md.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dravitix.md.extra.FILENAME");
                // Errors in merge loads are silent and not flagged, so a later loadCache may retry
                // the same file.
                if (!intent.getBooleanExtra("com.dravitix.md.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.dravitix.md.extra.AUDIO_CACHE_FILENAME");
            // visible means the result was tagged with the active cache file; other results are
            // applied only for keys the active map holds. cacheMap is non-null here, since
            // onDestroy unregisters this receiver before clearing it.
            boolean visible = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.dravitix.md.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dravitix.md.extra.FROM_URI");
                // Tracking here makes isPending true even for downloads that the download method
                // did not start, such as ones requested before a switch.
                if (fromUri != null && fromUri.length() > 0 && (visible || cacheMap.isCached(fromUri))) {
                    String path = intent.getStringExtra("com.dravitix.md.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addDownloading(fromUri);

                    //Notify listeners
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dravitix.md.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dravitix.md.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.dravitix.md.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
            // The action checks are separate ifs, but the actions differ, so at most one branch
            // runs per broadcast.
            if ("com.dravitix.md.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dravitix.md.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marked downloaded before the state change, so listeners told of DOWNLOADED
                    // already see the item as downloaded.
                    if (visible || cacheMap.isCached(fromUri)) {
                        String path = intent.getStringExtra("com.dravitix.md.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dravitix.md.extra.AUTOPLAY", false);
                        // The autoplay flag and PendingIntent are read from the result broadcast;
                        // a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravitix.md.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }

                        //Notify listeners
                        boolean wasPending = visible || isPending(fromUri);
                        // wasPending was read before this removal, because removing first would
                        // make isPending false; visible results count as pending even if
                        // DOWNLOADING was never seen.
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // Only counted requests lower the counter; a result for an untracked key
                        // from another cache file leaves it alone.
                        if (wasPending) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Results for another cache file go to AudioCacheUpdater with all downloader
                    // extras plus file name, key and path. Trace: a pending key absent from the
                    // active map is not released here; the updater's SAVED then finds it pending
                    // and lowers the counter.
                    if (!visible) {
                        //Forward to updater
                        String path = intent.getStringExtra("com.dravitix.md.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.dravitix.md.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dravitix.md.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.dravitix.md.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dravitix.md.extra.PATH", path);
                            // Started as a foreground service because this can run while the app
                            // is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.dravitix.md.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dravitix.md.extra.FROM_URI");
                // Progress only updates the shared notification; no item state or broadcast
                // changes here.
                if (fromUri != null && fromUri.length() > 0 && (visible || cacheMap.isCached(fromUri))) {
                    long bytes = intent.getLongExtra("com.dravitix.md.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dravitix.md.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dravitix.md.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // Shows the last path segment, split on '/' or else '\\': "/a/b/song.tmp"
                        // becomes "song.tmp", and a path with neither stays whole.
                        int filenameIndex = path.lastIndexOf('/');
                        if (filenameIndex < 0) {
                            filenameIndex = path.lastIndexOf('\\');
                        }
                        if (filenameIndex >= 0) {
                            filename = path.substring(filenameIndex + 1);
                        } else {
                            filename = path;
                        }
                    }

                    // The casts keep only the low 32 bits, so totals of 2 GiB or more wrap; with
                    // total 0 the bar has a zero maximum.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)bytes, false)
                            .build();
                    // Reusing the id that startForeground used replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.dravitix.md.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dravitix.md.extra.FROM_URI");
                // A pending download started for a cache file since switched away from is
                // released too; only the active map's own keys take the state.
                if (fromUri != null && fromUri.length() > 0 && (visible || cacheMap.isCached(fromUri) || isPending(fromUri))) {
                    if (visible || cacheMap.isCached(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    }

                    // Computed before the key is removed below, as in the DOWNLOADED branch.
                    boolean wasPending = visible || isPending(fromUri);
                    if (wasPending) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.dravitix.md.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dravitix.md.extra.FROM_URI");
                // A pending download started for a cache file since switched away from is
                // released too; only the active map's own keys take the state.
                if (fromUri != null && fromUri.length() > 0 && (visible || cacheMap.isCached(fromUri) || isPending(fromUri))) {
                    if (visible || cacheMap.isCached(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    }

                    //Notify listeners
                    String errorMessage = intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                    // The downloader's own message is forwarded with the key; without one, a
                    // generic error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dravitix.md.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dravitix.md.extra.FILE", fromUri).putExtra("com.dravitix.md.extra.ERROR_MESSAGE", errorMessage);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }

                    boolean wasPending = visible || isPending(fromUri);
                    if (wasPending) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(fromUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADED is broadcast in both branches; the counter is released only for a key
            // still tracked as pending.
            if ("com.dravitix.md.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dravitix.md.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dravitix.md.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dravitix.md.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dravitix.md.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // A key already released by the downloader receiver is no longer pending, so
                    // one download never lowers the counter twice.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(key);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        pendingDownloads--;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        //Notify listeners
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dravitix.md.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dravitix.md.extra.KEY");
                // Cancelled and failed updates send no broadcast; they only release a pending key
                // and its count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    pendingDownloads--;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dravitix.md.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dravitix.md.extra.KEY");
                // Same release as the cancelled branch: untracked keys are ignored.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (downloadingSet != null) {
                        downloadingSet.remove(key);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }
                    pendingDownloads--;
                    if (pendingDownloads <= 0) {
                        pendingDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
