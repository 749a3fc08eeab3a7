/*
 * Shows one screen's audio playlist with a playback bar, and drives playback through AudioService
 * and per-track download state through AudioCacheService. The playlist comes from one of two
 * places: onCreate builds it straight from resource arrays, or Audio548180_PlaylistManager loads
 * or expands it in a service and reports back by local broadcast to PlaylistManagerReceiver.
 * AudioServiceReceiver and progressRunnable keep the seek bar, times and title in step with the
 * player. onStart binds both services and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so the bound flags and receiver fields last for one start/stop cycle.
 * Ringtone, notification and alarm requests keep pendingRequestCode and pendingTrackIndex across
 * the write-settings screen and the storage permission prompt.
 */
package com.dravitix.md;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons wired in onCreate. It is also the
 * PlaylistAdapter's row-click and context-menu callback, so taps reach onItemClick and long
 * presses build their menu in onCreateContextMenu.
 */
public class Audio548180 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * -1 until onCreate looks the app id up.
     */
    int appId = -1;

    private static boolean enabled = false;

    static {
        enabled = true;
    }

    /**
     * One helper is shared by every instance of this screen; isParentReachable asks it about the
     * "material" key.
     */
    private static AndromoActivity.ThemeHelper reachability = new AndromoActivity.ThemeHelper();

    /**
     * Holds STREAM until onStart replaces it with the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a real title is showing, and it is saved under "StatusText" so the title
     * survives recreation.
     */
    private String currentTitle;
    /**
     * Replaced by applyToolbarColors at the end of onCreate and again when the toolbar swatch
     * arrives. It tints the transport buttons, the title and time texts, and the shuffle and
     * repeat indicators while they are active.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Tint for inactive shuffle and repeat indicators; applyToolbarColors sets it from the toolbar
     * theme and uses accentColor when no theme is found.
     */
    private int iconColor = 0xdfffffff;
    private LocalBroadcastManager broadcastLocalManager;
    /**
     * Set when playbackConnection connects and cleared only in onDestroy; most control paths check
     * it for null before use.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop unbinds even if the connection never completed.
     */
    private boolean bindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            // The binder hands back the service through serviceReference; the result may still be
            // null, which the checks below allow for.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            // Refreshes the bar first so the seek bar, times and title show the service's state
            // before any playlist handover.
            updateControls();
            // A service paused on this screen's own list makes the current time blink, the same
            // cue the Paused broadcast gives.
            if ((audioService != null) && isPlayingPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. A service with no or an empty list is given ours, and
            // one holding the same list lends us its own instance so that indices and state match
            // the running player; a service on a different list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means later index changes here act
                        // directly on the list the player uses, and the adapter is pointed at it
                        // so row states line up.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An "AutoPlayTrack" launch extra is consumed once here. For example, a value of 3
                // plays track 3 and is then reset to -1, so refreshPlaylistAdapter cannot start it
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
            // The indicators are redrawn once the service exists, because the mode getters fall
            // back to the service or playlist when no preferences are available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheServiceHandle;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to AudioCacheService, get the service instance from the binder
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The current file and the saved cache are set up before CacheSyncTask starts, since
            // the task reads item state from this service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548180_cache.dat");

            // The sync task starts only after the cache service is bound because it reads
            // audioCacheService throughout. It is kept in cacheTask so onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio548180.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The bound service object is kept; only the flag and the handle are dropped.
            cacheServiceHandle = null;
        }
    };

    /**
     * Off the main thread, brings each playlist item's cache entry back into line with the files
     * on disk and, when a player exists, with what the player is doing. It returns whether any
     * entry changed so that onPostExecute redraws the list once. activity must be set before
     * execute() is called.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio548180 activity;
        protected final Boolean doInBackground(Void... unused) {
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both network policies are read once per run and then applied to every track.
                boolean allowCache = NetworkUtils.isCacheAllowed();
                boolean allowDownloads = NetworkUtils.isDownloadAllowed();
                // With no player connected, only the on-disk check runs; the else branch also
                // corrects the queued, playing and streaming statuses.
                if (activity.audioService == null) {
                    int tracks = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < tracks); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A downloaded entry is marked not downloaded when caching is not
                            // allowed, when its file name is null or empty, or when the file is
                            // missing from getCachePath. For example, a downloaded "x.mp3" whose
                            // file was deleted flips to false.
                            if (cacheItem.downloaded) {
                                if (!allowCache || (activity.audioCacheService == null) || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() <= 0)
                                        || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            } else {
                                // An entry whose state says DOWNLOADED but whose flag is false
                                // gets the flag back if caching is allowed and its file exists;
                                // otherwise its state drops to NONE. Either outcome counts as a
                                // change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // When this list is not the service's list, currentItem is AudioItem.empty(),
                    // so no row is treated as the one the player is on.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int tracks = activity.playlist.size();
                    for (int i = 0; !isCancelled() && (i < tracks); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isSameItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (!allowCache || (activity.audioCacheService == null) || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() <= 0)
                                        || !(new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                    updated = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && (activity.audioCacheService != null) && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                            // The status comes from the cacheItem fetched above, so it is the
                            // state this item had when the pass reached it.
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are handed back to the download queue when downloads
                            // are allowed, except those that are not downloadable or are live
                            // streams. This branch does not mark the result as changed.
                            if (allowDownloads && (status == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.streamInfo.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (((status == CacheItem.CacheState.PLAYING)
                                    || (status == CacheItem.CacheState.STREAMING)) && (!isSamePlaylist || !isSameItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // Only the row the player is currently on goes through the remaining
                        // steps.
                        if (!isSamePlaylist || !isSameItem) {
                            continue;
                        }
                        // The player's state is mirrored onto the current row: STREAMING or
                        // PLAYING while playing, depending on isStreaming, and PAUSED while
                        // paused. Any other player state leaves the row's status as it is.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                updated = true;
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            }
            return new Boolean(updated);
        }
        /**
         * Runs on the main thread. A cancelled task leaves the list alone, and an unchanged result
         * skips the redraw.
         */
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled()) {
                if (updated && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    private CacheSyncTask cacheTask;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Polls the player once a second while it plays. Each run sets the seek bar and current time,
     * then posts itself again only if the player is still playing, so the loop ends on its own
     * when playback stops. updateControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                String currentTime;
                // getPosition returning -1 means no position is known, and the time label shows
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    currentTime = "0:00";
                }
                setCurrentTime(currentTime);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both values stay -1 when no ringtone request is pending. They carry the request and track
     * across the permission prompt and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Builds share text for one item. A titled item gets a bracket of whichever of album, artist
     * and year are non-empty, followed by its URI when shareable. An untitled item falls back to
     * its bare URI with no bracket and no share link. A null item gives an empty name. The result
     * is always passed through the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackname = "";
        if (item != null) {
            trackname = item.title;
            if ((trackname == null) || (trackname.length() <= 0)) {
                trackname = "";
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    trackname = item.uri;
                }
            } else {
                String albumName = item.album;
                String artistName = item.artist;
                String albumYear = item.year;
                boolean albumFound = ((albumName != null) && (albumName.length() > 0));
                boolean artistFound = ((artistName != null) && (artistName.length() > 0));
                boolean yearFound = ((albumYear != null) && (albumYear.length() > 0));
                // For example, title "Song" with album "A", artist "B" and no year gives "Song (A,
                // B)"; with only year "1999" it gives "Song (1999)".
                if (albumFound || artistFound || yearFound) {
                    String from = " (";
                    if (albumFound) {
                        from += albumName;
                        if (artistFound) {
                            from += ", " + artistName;
                        }
                        if (yearFound) {
                            from += ", " + albumYear;
                        }
                    } else if (artistFound) {
                        from += artistName;
                        if (yearFound) {
                            from += ", " + albumYear;
                        }
                    } else if (yearFound) {
                        from += albumYear;
                    }
                    from += ")";
                    trackname += from;
                }
                // The URI is appended, separated by a space, only for shareable items, so
                // listeners get a link they can open.
                if (item.isShareable()) {
                    if (trackname.length() > 0) {
                        trackname += " ";
                    }
                    trackname += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackname);
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm. It also serves as the
     * permission request code that onRequestPermissionsResult switches on. Both values are stored
     * first so the result handler or the settings round trip can finish the job.
     */
    private void setAudioWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // A missing storage permission is requested directly, or after a rationale dialog when the
        // system asks for one; otherwise the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener handles both buttons, so it switches on which; only OK leads
                // on to the system prompt, and Cancel or dismissal clears the pending values.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio548180.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // 'pendingRequestCode' and 'pendingTrackIndex'
                                        // are cleared in 'onRequestPermissionsResult'.
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        break;     // Deny permission
                                }
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // 'pendingRequestCode' and 'pendingTrackIndex' are cleared in 'onRequestPermissionsResult'.
            }
        } else {
            // Permission is already available, setting ringtone, notification, or alarm

            switch (requestCode) {
                // Any code other than 1, 2 or 3 sets nothing, and the pending values are still
                // cleared below.
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clear now so we don't set twice!
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the user to the system write-settings screen for this app. The answer comes back to
     * onActivityResult under request code 50, which checks the permission again and continues
     * through setAudioWithPermission with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package URI opens
                                // the screen for this app alone.
                                Intent settings = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                settings.setData(Uri.parse("package:com.dravitix.md"));
                                // The return skips the clearing below, because onActivityResult
                                // still needs the pending values.
                                startActivityForResult(settings, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                break;
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. onCreate
     * passes an age of 0 while a track info dialog is shown or pending, and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent load = new Intent("com.dravitix.md.Audio548180.PlaylistManager.action.LOAD",
                null, this, Audio548180_PlaylistManager.class);
        load.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        load.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(load);
    }

    /**
     * The trackInfo fields hold the dialog's content between showTrackInfo and onPrepareDialog.
     * They are saved in onSaveInstanceState and restored in onCreate, so an open dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Created with the activity on the main thread, so tasks posted here run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Restored from the saved state under "LastBad7Html" and compared against by
     * isDifferentFromLastBad; volatile because listener callbacks may read it from other threads.
     */
    volatile String lastBadHtml;

    /**
     * What the inner listeners below are told: the metadata, a bad response or a bad URL.
     */
    private interface TrackLoadCallback {
        void onTrackInfoLoaded(TrackMetadata metadata);

        void onInvalidEncoding(String html);

        void onInvalidUrl();
    }

    /**
     * Receives the result of a lookup. Metadata goes straight to showTrackInfo. A bad response
     * posts a retry that shows the title-only dialog, unless the response equals lastBadHtml. A
     * bad URL posts the error task. The Handler is created on the constructing thread, so the
     * posted tasks run there.
     */
    private class AltTrackLoadListener implements TrackLoadCallback {
        Handler handler;
        Audio548180 activity;
        AudioItem item;

        AltTrackLoadListener(Audio548180 a, AudioItem itm) {
            handler = new Handler();
            activity = a;
            item = itm;
        }

        @Override
        public void onTrackInfoLoaded(final TrackMetadata metadata) {
            // showTrackInfo does its UI work through mainHandler, so this callback may come from a
            // background thread.
            showTrackInfo(item, metadata);
        }

        @Override
        public void onInvalidEncoding(String html) {
            if ((handler != null) && isDifferentFromLastBad(html)) {
                handler.post(new AltTrackRetryTask(activity, item));
            }
        }

        @Override
        public void onInvalidUrl() {
            if (handler != null) {
                handler.post(new AltTrackErrorTask(activity));
            }
        }
    }

    /**
     * Does the same work as AltTrackLoadListener for a separate lookup path: metadata is shown, a
     * bad response posts a retry, and a bad URL posts the error task.
     */
    private class AltTrackInfoListener implements TrackLoadCallback {
        Handler handler;
        Audio548180 activity;
        AudioItem item;

        AltTrackInfoListener(Audio548180 a, AudioItem itm) {
            handler = new Handler();
            activity = a;
            item = itm;
        }

        @Override
        public void onTrackInfoLoaded(final TrackMetadata metadata) {
            showTrackInfo(item, metadata);
        }

        @Override
        public void onInvalidEncoding(String html) {
            if ((handler != null) && isDifferentFromLastBad(html)) {
                handler.post(new AltTrackRetryTask(activity, item));
            }
        }

        @Override
        public void onInvalidUrl() {
            if (handler != null) {
                handler.post(new AltTrackErrorTask(activity));
            }
        }
    }

    /**
     * Shows the dialog with TrackMetadata.empty(), which gives only the item's title and
     * description.
     */
    private class AltTrackRetryTask implements Runnable {
        Audio548180 activity;
        AudioItem item;

        AltTrackRetryTask(Audio548180 a, AudioItem itm) {
            activity = a;
            item = itm;
        }

        @Override
        public void run() {
            activity.showTrackInfo(item, TrackMetadata.empty());
        }
    }

    /**
     * Dismisses the progress dialog and tells the user the item could not be read.
     */
    private class AltTrackErrorTask implements Runnable {
        Audio548180 activity;

        AltTrackErrorTask(Audio548180 a) {
            activity = a;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the task and pending item at once on the calling thread, then posts the UI part to
     * the main thread. That part closes the progress dialog, fills the trackInfo fields and shows
     * DIALOG_TRACK_INFO, whose content onPrepareDialog then reads.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Null or the empty() metadata selects the title-only form with no server
                    // section.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getStreamTitle();
                        // For example, a stream title "Live set" on item "Radio" gives "Radio", a
                        // blank line, then "Live set"; an empty stream title leaves just "Radio".
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + trackInfoTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The server section then has five
                        // lines: status, current and unique listeners, peak, maximum and bitrate.
                        String statusStr = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentStr = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakStr = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxStr = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateStr = getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = statusStr
                                + eol + currentStr + eol + peakStr + eol + maxStr + eol + bitrateStr;
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /** Shows the track info dialog from its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The lookup has ended: nothing is pending any more. */
    void stopTrackInfoRefresh() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * Reuses a single Toast, so a quick second message replaces the first instead of queuing
     * behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling each when
     * SHUFFLE is chosen. The service's list is reshuffled only when its order differs from ours,
     * so a shared instance is not shuffled twice. The mode is stored under "PLAYLIST_MODE", where
     * getShuffleMode reads it back.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if ((newMode == Playlist.ShuffleMode.SHUFFLE)
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if ((prefs != null) && (editor = prefs.edit()) != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            // commit() writes synchronously, so getShuffleMode sees the new value on the very next
            // call.
            editor.commit();
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL and any other mode restore the shuffle drawable in the icon colour. SHUFFLE only
     * re-tints the current drawable with the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. It and ALL_TRACKS use the accent colour, while
     * OFF and any other mode use the icon colour with the plain repeat drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, redraws the indicator, and stores
     * the name under "REPEAT_MODE" for getRepeatMode. The toast is shown only when a message is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if ((prefs != null) && (editor = prefs.edit()) != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share confirmListener, so callers tell them apart by which; a back press or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener);
        adb.create().show();
    }

    /**
     * The pause button shows only while playing and while the service is on this screen's list;
     * otherwise the play button shows. The buttons are looked up the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. For example, with lastBadHtml
     * null, "abc" gives true, while null always gives false.
     */
    private boolean isDifferentFromLastBad(String html) {
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Created the first time showToast runs.
     */
    private Toast toast = null;

    /**
     * Hands a newly loaded playlist to the service while keeping the player's position. If the
     * service's list does not match ours but is the same playlist, the current index is carried
     * into the new list. If it is a different playlist, the service is left untouched. Otherwise
     * the player state is copied and the service gets the new list. A service with no list simply
     * receives ours.
     */
    private static void syncServicePlaylist(Audio548180 activity, Playlist playlist) {
        if ((activity.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (servicePlaylist.isSamePlaylist(playlist)) {
                        // The service's index is kept when it still points at the service's
                        // current item. Otherwise the item is looked up in the new list, first as
                        // an object and then by URI. For example, a current URI found at position
                        // 5 of the new list makes 5 the current index.
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                                activity.audioService.getCurrentItem())) {
                            AudioItem currentItem = activity.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        // A service playing another screen's playlist keeps that list.
                        return;
                    }
                }
                // Copying the player state here lets savePlaybackState store what the service is
                // actually doing.
                playlist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the new list with the
     * stored modes and redraw the screen; only LOADED saves it and refreshes the controls.
     * NOT_LOADED falls back to expanding from resources. Among the errors, only ERROR_EXPANDING
     * acts, by ending the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();
            if ("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old list before it is replaced: true when the service has
                // no list or already holds this one.
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio548180_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded list's own modes are overwritten with the stored ones, so the
                    // list, the indicators and the preferences agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio548180.this, playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // A service that was on this list, or had none, is given the new instance so
                    // the player and the rows share state.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio548180_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio548180.this, playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not an expanded list was available.
                stopRefreshProgress();
            } else if ("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dravitix.md.Audio548180.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = receivedIntent.getStringExtra("com.dravitix.md.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                    // for any other name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    /**
     * Updates the playback bar from the player's broadcasts. It ignores every broadcast while the
     * service is on another list, so another screen's playback does not move this bar. After a
     * state change the list is redrawn so the row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = receivedIntent.getStringExtra("com.dravitix.md.extra.STATE");
                receivedIntent.getIntExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // null or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // On stop the bar resets to zero and stops blinking. A real title is blanked,
                    // but a no_track title is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((currentTitle != null) && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the title comes from the service and the pause button shows
                    // straight away.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = receivedIntent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = receivedIntent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A real title that arrives while the
                // player is stopped is blanked when a real title is already showing.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((currentTitle != null) && !currentTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dravitix.md.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dravitix.md.broadcast.ERROR".equals(action)) {
                String errorMsg = receivedIntent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    // Player errors take the place of the track title.
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();
            if ("com.dravitix.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dravitix.md.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * May be replaced by the service's own instance in onServiceConnected, or by a list the
     * manager loaded or expanded.
     */
    private Playlist playlist;
    /**
     * Set from Playlist.isExpandable. It decides between the manager path and the resource path,
     * whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; while true, the first connection or adapter refresh plays track
     * 0.
     */
    private boolean autoPlayOnConnect;
    /**
     * Track index from the "AutoPlayTrack" launch extra, with -1 meaning none; onServiceConnected
     * or refreshPlaylistAdapter consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true when the instance is retained for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the progress indicator. It is null
     * before the menu exists and when no refresh action is needed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed; onCreateOptionsMenu honours it
     * once the refresh item is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the menu; it is set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Ids for the managed dialogs that showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog switch on.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    private static String getAnalyticsEventName() {
        // Lower-cases the fixed type name, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and, for ringtones only, that the device has a
     * phone radio. Each failure shows its own toast. When all pass, SetRingtoneService gets the
     * item, the list's folder and the type, and reports back by broadcast.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio548180.this,
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
        } else {
            Playlist playlistToUse = playlist;
            if (playlistToUse != null) {
                AudioItem itm = (playlistToUse.isValidIndex(trackIndex)
                        ? playlistToUse.getItem(trackIndex) : null);
                if (itm != null) {
                    if (itm.streamInfo.isLiveStream()) {
                        Toast.makeText(Audio548180.this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG
                                ).show();
                    } else if (!hasCellularRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio548180.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setter = new Intent(Audio548180.this, SetRingtoneService.class);
                        setter.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", itm);
                        setter.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlistToUse.folder);
                        setter.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setter);
                    }
                } else {
                    Toast.makeText(Audio548180.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio548180.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The views below are looked up once and cached. onStop drops trackTitleView and seekBar, so
     * they are found again after a restart.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setCurrentTime(String value) {
        TextView time = getCurrentTimeView();
        if (time != null) {
            time.setText(value);
        }
    }

    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private void setTotalTime(String value) {
        TextView time = getTotalTimeView();
        if (time != null) {
            time.setText(value);
        }
    }

    private TextView getTrackTitleView() {
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    /**
     * currentTitle is updated even when the view is missing, so the title still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        TextView view = getTrackTitleView();
        if (view != null) {
            view.setText(title);
        }
    }

    /**
     * Each tick flips the current time between visible and invisible. The Paused state starts it,
     * and stopBlinking ends it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    /**
     * Does nothing until currentTimeView has been looked up; then it stops the timer and leaves
     * the time visible, whatever phase the blink was in.
     */
    void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the index current on the local list, then, if the adapter has an item there and the
     * service exists, hands the list to the service and starts the play action with TRACK_INDEX.
     * Without a service only the local index moves. If the service is not bound, the same intent
     * is also used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and is assumed to be present here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("com.dravitix.md.extra.TRACK_INDEX", index);
                startService(play);
                // Clearing the cached title view makes updateControls replace the title with the
                // service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. When the service plays this list, the bar is
     * enabled and filled from the service, and the one-second polling loop starts if the player is
     * playing. Otherwise the bar, times and buttons are reset, the title reads no_track and the
     * list is redrawn. Without a seek bar in the layout nothing changes.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is known or the no_track text is
                    // showing, so a title set by broadcast is kept.
                    if ((trackTitleView == null) || (currentTitle == null)
                            || currentTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known, and the total time shows "0:00".
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this list is the one playing, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist file name given to the manager for load, save and expand, and for the load
     * intent of the download-and-play callback.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio548180_playlist.json";

    /**
     * The list is published through setCurrentPlaylist before SAVE starts, because the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent work = new Intent("com.dravitix.md.Audio548180.PlaylistManager.action.SAVE",
                null, this, Audio548180_PlaylistManager.class);
        work.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio548180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(work);
    }

    /**
     * Stores in the activity's private preferences the first fully visible row (0 when none is),
     * the player state name and the current index. refreshPlaylistAdapter later scrolls back to
     * that row. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing. Several paths use it to decide whether the service's
     * state belongs to this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access became a runtime grant in API 23; older versions need no check.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(Audio548180.this);
        }
        return true;
    }

    private boolean hasCellularRadio() {
        // Get cellular network info
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a radio. Only PHONE_TYPE_NONE counts as
        // no radio, which hides the ringtone option and blocks setting one.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows progress by expanding the refresh item's action view. If the menu is not built yet,
     * the request is saved for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // The refresh item is not created yet, start once the menu is ready
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a deferred request does not start later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Publishes an empty list carrying the path, source, modes and class-name id as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save
     * it. Progress shows until the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.dravitix.md.Audio548180.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio548180_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.path = "Audio548180/playlist_990661_869516_548180";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.id = getClass().getName();
        Audio548180_PlaylistManager.setCurrentPlaylist(b.build());
        expand.putExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548180_track_files);
        expand.putExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548180_track_titles);
        expand.putExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548180_track_descriptions);
        expand.putExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548180_track_types);
        expand.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expand.putExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call, with this activity as row-click and context-menu
     * callback, and later only swaps its list. It then scrolls to the row stored by
     * savePlaybackState and settles any pending auto-play once the service is known.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548180));
            } else {
                PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The saved row index comes from the activity-private preferences, not from the shared
            // file used for modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto play starts only when the service is stopped, or paused on a different
                    // list. The request is dropped either way, so it never fires later.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                        playTrack(0);
                    }
                    autoPlayOnConnect = false;
                }
            }
        }
    }

    /**
     * A named file shared under one key, holding the shuffle and repeat modes; the list position
     * lives in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dravitix.md.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so the playlist or service fallback is used only when no
     * preferences are available. A stored name outside the enum makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            result = ((playlist != null) ? playlist.repeatMode
                        : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return result;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            result = ((playlist != null) ? playlist.shuffleMode
                    : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
        }
        return result;
    }

    /**
     * A tap plays that row; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu using the group id as the action and the item id as the row.
     * Track info appears only for a real item, and the ringtone entry only with a phone radio. An
     * invalid position gives an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the helper shared by every instance, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio548180.reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access was granted and both pending
     * values are set, the request continues and may now ask for storage permission; otherwise the
     * pending values are cleared.
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        if (aRequestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(aRequestCode, aResultCode, aData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays the current index, or 0 without a list. Pause
     * and stop send the service's own actions. Previous and next go to the service when it plays
     * this list; otherwise they only move the local current index and redraw the rows.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    play.putExtra("com.dravitix.md.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    play.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent rewind = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(rewind);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio548180.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent skip = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(skip);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio548180.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each press toasts the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per
                // press.
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the row and the group id the action. An id of -1 and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        final int trackIndex = aItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(aItem);
        }
        switch (aItem.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        item.streamInfo.isLiveStream();
                        // Only the item is stored here; onPrepareDialog starts the lookup when the
                        // progress dialog is shown.
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (ringtoneMenuEnabled) {
                    // Write-settings access is sorted out first and storage permission second;
                    // both paths keep the request and row pending.
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = getNowPlayingText(item);
                            // When the built text is empty, the app name is used in the
                            // listening_to format instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.streamInfo.isLiveStream()) {
                        // Set a callback for automatic playing of the song after download
                        int callbackId = IdGenerator.next();
                        Playlist callbackList = playlist;
                        String callbackName = item.title;
                        Intent callbackIntent = new Intent("com.dravitix.md.audio.action.PLAY", null,
                                this, AudioService.class);
                        callbackIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", trackIndex);
                        callbackIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                        if (callbackList != null) {
                            callbackIntent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", callbackList.id);
                        }
                        callbackIntent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548180_PlaylistManager.getActionPrefix());
                        if ((callbackName != null) && !callbackName.isEmpty()) {
                            callbackIntent.putExtra("com.dravitix.md.extra.TITLE", callbackName);
                        }
                        // The callback also carries a PendingIntent that reloads this screen's
                        // playlist file, so the play request can find the list after the screen is
                        // gone.
                        Intent callbackLoadIntent =
                                Audio548180_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        callbackIntent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), callbackLoadIntent, 0));
                        PendingIntent callbackPendingIntent =
                                PendingIntent.getService(this, callbackId, callbackIntent, 0);
                        if (callbackPendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise a
                            // DOWNLOAD intent with the same URI and autoplay callback starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false,
                                        true, callbackPendingIntent);
                            } else {
                                Intent download = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dravitix.md.extra.FROM_URI", item.uri);
                                download.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                                download.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", callbackPendingIntent);
                                startService(download);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio548180.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if ((item != null) && item.isDownloadable() && !item.streamInfo.isLiveStream()) {
                        // Queues a download without autoplay, by direct call when the cache
                        // service is bound or by intent when it is not.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                        } else {
                            Intent download = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.dravitix.md.extra.FROM_URI", item.uri);
                            download.putExtra("com.dravitix.md.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    // Reset seeks the player to 0 when the row is the one playing, and sets the
                    // cached progress to 0 whenever the cache service is bound. The rows are
                    // redrawn only if something was reset.
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            // Deletes the cached file by direct call when the cache service is
                            // bound, or by a DELETE intent when it is not.
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent deletion = new Intent("com.dravitix.md.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deletion.putExtra("com.dravitix.md.extra.FROM_URI", item.uri);
                            startService(deletion);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(aItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        broadcastLocalManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548180_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        boolean gotTrackInfo = false;

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Later code calls recyclerView.getAdapter() without null checks, so the layout must
        // contain this view.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means a lookup was running; gotTrackInfo then forces a fresh
            // load with age 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gotTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTitle = savedInstanceState.getString("StatusText");
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read from the launch intent here, and consumed later by onServiceConnected or
            // refreshPlaylistAdapter.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // While the manager is already loading, which happens after recreation, no second load
        // starts; progress shows again if it is expanding.
        if (!Audio548180_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548180_track_types,
                    R.array.Audio548180_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // An open or pending track info dialog gets an age of 0 instead of the one-day
                // limit.
                long maxLoadTimeMillis = (showingTrackInfo || gotTrackInfo) ? 0 : 86400000;  // 24 hours (1000 * 60 * 60 * 24)
                loadPlaylist(maxLoadTimeMillis);
            } else {
                // A list that cannot be expanded is built synchronously from the resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.path = "Audio548180/playlist_990661_869516_548180";
                Playlist.PlaylistBuilder arrays = b.fromResources(this, R.array.Audio548180_track_files,
                        R.array.Audio548180_track_titles,
                        R.array.Audio548180_track_descriptions,
                        R.array.Audio548180_track_types);
                arrays.source = Playlist.PlaylistSource.AUTOMATIC;
                arrays.shuffleMode = getShuffleMode();
                arrays.repeatMode = getRepeatMode();
                arrays.id = getClass().getName();
                playlist = arrays.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The flags are recomputed on a fresh create only; restored state already carries
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548180_track_types,
                        R.array.Audio548180_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio548180_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // volumeControlStream indicates which stream to use for buttons when
        // playing media. Here we set the stream to MUSIC (default is RING)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio548180.this, contentAdLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The progress dialog cancels a running lookup and clears the pending item when dismissed. The
     * info dialog keeps its inflated view in trackInfoView, and OK or cancel clears
     * showingTrackInfo so it is not restored.
     */
    @Override
    protected Dialog onCreateDialog(int aId) {
        Dialog result;
        AlertDialog.Builder b = null;
        switch (aId) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio548180.this.trackInfoTask != null) {
                            Audio548180.this.trackInfoTask.cancel(true);
                            Audio548180.this.trackInfoTask = null;
                            Audio548180.this.pendingTrackInfoItem = null;
                            Audio548180.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = dialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                b = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                result = b.create();
                break;

            default:
                result = super.onCreateDialog(aId);
                break;
        }
        return result;
    }

    /**
     * The share action is forced into the action bar, or removed when disabled. The refresh item
     * is kept only when needRefreshAction is set, and a deferred progress request starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same layout onCreate used once the delayed load is triggered.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(Audio548180.this, contentAdLayout);
    }

    private int displayRotation = -1;
    /**
     * Cancels any running lookup and drops the service reference; the services were already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * This method decides what action to take based on the menu item that was selected.
     *
     * @return true if the event was handled, false to bubble it up to the OS.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean processed = false;
        // Items that set processed to false, such as the two shuffle items, are also passed to
        // super.onOptionsItemSelected.
        switch (aItem.getItemId()) {
            case R.id.refresh:
                // The visible row is saved before expanding, so the rebuilt list scrolls back to
                // it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
            }
            break;
            case R.id.share:
            {
                // The share text comes from the service when it has a track, with the URI appended
                // for a shareable item. Otherwise it comes from the current item of the local
                // list. If both are empty, the app name is used.
                String text = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; otherwise they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            default:
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(aItem)) {
                processed = true;
            } else {
                processed = false;
            }
        }
        return processed;
    }

    /**
     * Saves the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the dialog from the trackInfo fields. For
     * DIALOG_GETTING_TRACK_INFO, starts the lookup for pendingTrackInfoItem, so a progress dialog
     * restored after recreation starts its lookup again.
     */
    @Override
    protected void onPrepareDialog(int aId, Dialog aDialog) {
        super.onPrepareDialog(aId, aDialog);
        switch (aId) {
            case DIALOG_TRACK_INFO:
            {
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text.
                        titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
                                                    ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistTitle = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistRule = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, rule and text only when its field is
                    // non-empty, and hides all three otherwise; the same pattern repeats for
                    // album, year, server and description.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistRule != null) {
                            artistRule.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumRule = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumRule != null) {
                            albumRule.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearRule = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearRule != null) {
                            yearRule.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastRule = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastRule != null) {
                            shoutcastRule.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descTitle = this.trackInfoView.findViewById(R.id.description_heading);
                    View descRule = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descTitle != null) {
                            descTitle.setVisibility(View.VISIBLE);
                        }
                        if (descRule != null) {
                            descRule.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(this.trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the text's
                                // height is known; trackInfoScrollY holds the saved offset, or 0
                                // for a new dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descTitle != null) {
                            descTitle.setVisibility(View.GONE);
                        }
                        if (descRule != null) {
                            descRule.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                if (pendingTrackInfoItem != null) {

                    AudioItem item = pendingTrackInfoItem;

                    // Live streams query the stream for metadata. A URI equal to lastBadHtml skips
                    // the query and shows the title-only dialog.
                    if (item.streamInfo.isLiveStream()) {

                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackInfoItem = item;
                            // The listener types used here are the package-level classes of these
                            // names, not the inner ones above.
                            LiveStreamInfoTask.ItemCallback listener = new com.dravitix.md.AltTrackLoadListener(this, item);
                            trackInfoTask = new LiveStreamInfoTask(listener);
                            ((LiveStreamInfoTask)trackInfoTask).execute(new String[] { item.uri });
                        } else {
                            // Last one was bad, no point trying again
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                    } else {
                        pendingTrackInfoItem = item;
                        // Start a listener
                        TrackInfoCallback listener = new com.dravitix.md.AltTrackInfoListener(this, item);
                        // Assets are read through a file descriptor from the asset manager; other
                        // items pass their URI to FileInfoTask.
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(listener);
                            try {
                                String filename = item.uri;
                                // Asset URLs are relative to the list's folder. For example,
                                // folder music and url a.mp3 open music/a.mp3.
                                // A dialog restored after a rotation is prepared before the list
                                // loads: the assets then lie in this screen's folder.
                                String folder = (playlist != null) ? playlist.folder : "Audio548180/playlist_990661_869516_548180";
                                if ((folder != null) && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset; the catch below
                                // clears the lookup and shows the title-only dialog.
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                ((AssetInfoTask)trackInfoTask).execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new AltTrackRetryTask(this, item));
                                }
                            }

                        } else {
                            trackInfoTask = new FileInfoTask(listener);
                            ((FileInfoTask)trackInfoTask).execute(item.uri);
                        }
                    }
                } else {
                    // A progress dialog with no pending item, such as one restored without it,
                    // closes with the error toast.
                    if (mainHandler != null) {
                        mainHandler.post(new AltTrackErrorTask(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu modesMenu = shuffleItem.getSubMenu();
            if (modesMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // SEQUENTIAL checks the "off" item and any other mode checks "on".
                MenuItem currentItem = modesMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is preselected, so an unexpected mode still checks the "off" item.
                int selectedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentItem = repeatMenu.findItem(selectedItem);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // pendingTrackIndex holds the track index stored by setAudioWithPermission. A denial
        // does nothing. The pending values are cleared for every code, including ones handled by
        // the superclass.
        switch (requestCode) {
            case 1:
                // An interrupted request returns empty result arrays, so the length is checked
                // before reading the first result.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable list is refreshed. EXPANDED expands again and SAVED reloads with a
     * one-day age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio548180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxLoadTimeMillis = 86400000;  // 24 hours (1000 * 60 * 60 * 24)
                loadPlaylist(maxLoadTimeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs; its presence on restore makes
        // onCreate load fresh and onPrepareDialog restart the lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTitle);
    }

    /**
     * Binds the player with the START action unless a bind is already requested, binds the cache
     * service if it is not bound, and registers the three local receivers once per start.
     * updateControls runs now with whatever service is known, and again when the connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.dravitix.md.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dravitix.md.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dravitix.md.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastLocalManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dravitix.md.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dravitix.md.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastLocalManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dravitix.md.Audio548180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dravitix.md.Audio548180.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastLocalManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        updateControls();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the sync
     * task, unbinds both services, unregisters the receivers, drops the cached views and ends the
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio548180_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinding a connection that was never bound throws IllegalArgumentException, so the
        // unbind is guarded by bindRequested.
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastLocalManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastLocalManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastLocalManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int aColor, int aTitleColor) {
        // -1 means no toolbar colour, and the controls keep their background.
        if (aColor != -1) {
            toolbarColor = aColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(aTitleColor);
    }

    /**
     * With -1, the accent comes from the toolbar theme's primary colour when the theme attribute
     * resolves, and stays as it was otherwise. The icon colour comes from the theme's secondary
     * colour, with accentColor passed as the second argument. The transport controls and texts
     * take the accent, while the shuffle and repeat icons take the icon colour.
     */
    private void applyToolbarColors(int aColor) {
        if (aColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                aColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                accentColor = aColor;
            }
        } else {
            accentColor = aColor;
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), accentColor);
        }
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView)findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(accentColor);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
