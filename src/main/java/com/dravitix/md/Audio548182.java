/*
 * Runs a playlist screen that lists tracks in a RecyclerView, mirrors a bound AudioService in a
 * control bar, and routes list taps and context-menu choices to playback, download, share,
 * track-info and ringtone actions. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers, and onStop releases them again. Service callbacks and
 * broadcasts then drive refreshPlaybackControls, the play and pause buttons, the seek bar and the
 * blinking elapsed time. The playlist is either built directly from resource arrays or requested
 * from Audio548182_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the local list
 * and may push it into the service. Shuffle and repeat modes live in private preferences and are
 * copied onto both the local list and the service's list.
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

public class Audio548182 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Ids of the two managed dialogs built in onCreateDialog: the progress spinner shown while
     * track info is fetched, and the info dialog shown afterwards.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it so it can
     * resume the ringtone action that was waiting for the grant.
     */
    private static final int ACTIVITY_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Action codes passed to checkRingtonePermission. They also serve as the storage permission
     * request code, so onRequestPermissionsResult can switch on them directly and pick the
     * matching RingtoneManager type.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Each context menu entry stores one of these groups as its action and the row position as its
     * item id, and onContextItemSelected decodes both from the chosen MenuItem.
     */
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE_TRACK = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Groups from 11 on cover downloading, playing, pausing, stopping, resetting and deleting one
     * track's cached copy.
     */
    private static final int GROUP_DL_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DL_DOWNLOAD = 12;
    private static final int GROUP_DL_STOP = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_DL_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_DL_RESET = 18;
    private static final int GROUP_DL_DELETE = 19;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached,
     * passing the "material" key.
     */
    private static AndromoActivity.ThemeHelper parentHelper = new AndromoActivity.ThemeHelper();
    private static boolean defaultEnabled = true;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBinding is set before bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds whenever serviceBinding
     * is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained through the binder in onServiceConnected and cleared in onDestroy; callers check it
     * for null before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache service connects. Actions that find it null fall back to starting
     * AudioCacheService with an intent that carries the same data as extras.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheApi playlistCache;
    /**
     * Reconciles cache records with the playlist after the cache service connects; onStop cancels
     * it before unbinding that service.
     */
    private CacheSyncTask cacheTask;
    /**
     * Text for the track info dialog, filled by showTrackInfo, then saved and restored across
     * recreation so onPrepareDialog can rebuild the dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the info dialog's text, captured in onSaveInstanceState and applied again
     * after the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open. Its OK and cancel handlers clear it, and onPrepareDialog
     * fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean resumeAfterRetain;
    /**
     * refreshNeeded keeps the refresh menu entry; refreshSpinning remembers a requested spinner
     * until that entry exists; playlistExpandable makes onRestart and onStop talk to the playlist
     * manager.
     */
    private boolean autoPlayPending, playlistExpandable, refreshNeeded, refreshSpinning;
    /**
     * Switches for the context menu entries and for showing share as a toolbar action rather than
     * removing it.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareAsAction = true;
    /**
     * The list shown on screen. After onServiceConnected or playTrackAt it may be the very object
     * the service plays, so changes to its current index reach the service too.
     */
    private Playlist playlist;

    /**
     * Its first fully visible position is saved in onPause and scrolled back to in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // UI
    private String statusText;
    /**
     * Play and pause are shown one at a time by updatePlayPauseButtons; each is looked up again
     * whenever the field is null.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Looked up again in refreshPlaybackControls and cleared in onStop, so the receiver and the
     * poller check it for null before use.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by the text setters; trackTitleView is reset in playTrackAt and onStop so
     * the next setter fetches the view again.
     */
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private int toolbarColor;
    /**
     * Tint for the main controls until applyThemeColors replaces it with a color from the toolbar
     * theme or the toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Null when the menu has no refresh entry or has not been created yet; startRefreshAnimation
     * then only records refreshSpinning.
     */
    private MenuItem refreshItem;

    // Blinking
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible.
     * The paused state starts it. stopBlinking stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view may not be found yet; the tick then does nothing and the flag keeps
            // its value until the view exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                // The flag flips after it is applied, so ticks alternate. Starting from false, the
                // first tick hides the view and the second shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service once a second while it plays. The runnable reschedules only
            // itself, so once the service is paused or stopped the chain ends after the next tick.
            boolean needNextUpdate = false;
            int seekPosition = -1;

            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    // -1 means the service reports no position; the elapsed text then falls back
                    // to 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        needNextUpdate = true;
                    }

                    if (needNextUpdate) {
                        // Posting through the seek bar runs the next poll on that view's UI
                        // thread, one second later.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Track info
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    volatile String lastBadHtml;

    // Needed permissions
    private int pendingPermissionRequest = -1;
    private int pendingPermissionSlot = -1;

    int appNameResId = -1;
    private PlayerType playerType = PlayerType.STREAM;

    private final Handler handler = new Handler();

    /**
     * Applies the audio service's local broadcasts to the control bar, but only while the service
     * plays this screen's playlist; broadcasts that concern another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name, and valueOf throws when the name is missing
                // or not one of PlaybackState's constants.
                String stateName = intent.getStringExtra("com.dravitix.md.extra.STATE");
                intent.getIntExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting: show its title, show pause, stop any blink and
                    // reset the position to zero before the first position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackControls sets the bar's max, position, times and poller
                    // before the buttons switch to pause.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // The elapsed time starts blinking while paused; stopBlinking in the other
                    // states turns it back on and leaves it visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again here before being reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already reads no_track, so that message
                        // survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change rebinds all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the bar's max, which
                    // refreshPlaybackControls sets from getDuration, and is also shown as
                    // formatted elapsed time.
                    int seekPosition = intent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text arriving while the
                // service is stopped is blanked, unless the current title is null or already
                // no_track, in which case the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dravitix.md.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dravitix.md.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Completes binding to the audio service: adopts the service's playlist if it is the same one,
     * or hands it this screen's list, then runs any pending auto-play and updates the mode
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; the steps below still check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackControls();
            // A service already paused on this playlist gets the blinking time at once, matching
            // what a Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the local field,
                // so both share one object and one current index; a different non-empty list is
                // left untouched.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // An empty or missing service playlist is given this screen's list, so the
                    // play button works immediately.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                // autoPlayTrack from the launching intent wins over autoPlayPending, and both are
                // cleared so the auto-play happens once. Example: AutoPlayTrack=3 plays index 3
                // and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators show the modes stored in preferences, not whatever the service's list
            // carries.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays set, so onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    /**
     * On connect, loads the cache records and starts a CacheSyncTask; on disconnect, clears
     * cacheBound so the next onStart binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCache("Audio548182_cache.dat");

            // The task starts only after loadCache, since it reads the cache records for each
            // playlist item.
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist, services and list through this field rather than
            // through the enclosing instance.
            cacheTask.activity = Audio548182.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistCache = null;
        }
    };

    /**
     * Runs off the UI thread to bring each playlist item's cache record in line with the files on
     * disk, the network settings and what the service is playing, returning Boolean true when any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio548182 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the refresh; otherwise a true result rebinds every row so the
            // new cache states show.
            boolean needRefresh = ((Boolean)result).booleanValue();

            if (!isCancelled() && needRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            String url;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;
            AudioItem playlistItem, currentItem;
            boolean itemIsCurrent, result;
            int i, n;

            result = false;

            // Without a playlist or a cache service the task changes nothing and reports false.
            if (activity.playlist != null && activity.cacheService != null) {
                // Both flags are read from NetworkUtils once per run, so a settings change during
                // a run is only seen by the next sync.
                boolean allowCaching = NetworkUtils.isCacheAllowed();
                boolean allowBackgroundLoading = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The service's current item counts only when it plays this very playlist;
                    // otherwise rows are compared with AudioItem.empty() so none is treated as
                    // current.
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (playingCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    n = activity.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // between items.
                    for (i = 0; i < n && !isCancelled(); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            url = playlistItem.uri;
                            itemIsCurrent = playlistItem.isSameAs(currentItem);

                            // Items with no cache record skip straight to the playing-state update
                            // below.
                            if (activity.cacheService.isCached(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                // A record flagged as downloaded loses the flag when caching is
                                // not allowed, the file name is null or empty, or the file no
                                // longer exists at its cache path.
                                if (cacheItem.downloaded) {
                                    // Example: caching allowed and fileName "a.mp3", but no file
                                    // at getCachePath("a.mp3"), so the downloaded flag is cleared
                                    // and result becomes true.
                                    if (!allowCaching || activity.cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the flag is reset to
                                    // NONE when its file is unusable, or gets the flag when the
                                    // file exists; either way the rows need a refresh.
                                    if (!allowCaching || activity.cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    result = true;
                                }
                                cacheState = cacheItem.state;
                                // QUEUED items are queued for download again, but only when
                                // background loading is allowed and the item is downloadable and
                                // not a live stream.
                                if (allowBackgroundLoading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.streamInfo.isLiveStream()) {
                                        activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist || !itemIsCurrent) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's record is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other service state
                            // leaves it alone.
                            if (playingCurrentPlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback states are
                    // left as they are.
                    n = activity.playlist.size();
                    for (i = 0; i < n && !isCancelled(); ++i) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            url = playlistItem.uri;
                            if (activity.cacheService.isCached(url)) {
                                cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!allowCaching || activity.cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!allowCaching || activity.cacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() == 0
                                            || !(new File(activity.cacheService.getCachePath(cacheItem.fileName))).exists()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed as the task's Object result; onPostExecute unboxes it with booleanValue.
            return new Boolean(result);
        }
    }

    /**
     * Stops the timer only when the time view exists, and leaves that view visible so a stop
     * during the hidden half of a blink does not leave it hidden.
     */
    void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Track index from the AutoPlayTrack extra, -1 when absent; onServiceConnected or
     * refreshPlaylistView consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Yields "audio_event": the type name lowercased plus a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * True only with a bound service and a local playlist that isSamePlaylist with the service's
     * list; the receiver and the control updates use it to ignore other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under a fixed file name, separate from the activity's
     * own preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dravitix.md.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Records list scroll, player state and current track in this activity's own preferences;
     * refreshPlaylistView reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list or one row taller than
            // the screen; 0 is stored so the restore scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor and SEQUENTIAL with secondaryColor; any other mode
     * resets both icon and tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        int colorToUse;

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    colorToUse = secondaryColor;
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only changes its tint.
                    colorToUse = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL. valueOf never returns null, so the fallbacks
            // below run only when prefs is null, and an unknown stored name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode to the local list and the service's list, stores it, and shows a toast when
     * text is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Each call with SHUFFLE reshuffles, even when the list was already in shuffle
                // mode.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean dontShuffleAgain = false;
                if (playlist != null) {
                    // When the service list already has the local list's order, for example
                    // because both are one object after onServiceConnected adopted it, a second
                    // shuffle is skipped so the order just made is kept.
                    dontShuffleAgain = servicePlaylist.hasSameOrder(playlist);
                }
                if (!dontShuffleAgain) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same lookup as getShuffleMode, using REPEAT_MODE with default OFF; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ONE_TRACK and ALL_TRACKS use primaryColor with their own icons, OFF uses secondaryColor; the
     * tint set after the switch is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        int colorToUse;

        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    colorToUse = primaryColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    colorToUse = primaryColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    colorToUse = secondaryColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service through setRepeatMode and on the local list's field, then
     * updates the indicator, stores the mode and shows any toast text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or a
     * touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // PERMISSIONS
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install, so true is returned
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the action and position, then asks the user to grant write-settings in system
     * settings; onActivityResult picks the request back up. Declining or cancelling clears both
     * fields.
     */
    private void checkWriteSettingsPermission(int action, int position) {
        pendingPermissionRequest = action;
        pendingPermissionSlot = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app rather than the
                        // full list.
                        intent.setData(Uri.parse("package:com.dravitix.md"));
                        startActivityForResult(intent, ACTIVITY_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionSlot = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionSlot = -1;
            }
        });
    }

    /**
     * Ensures storage permission before running a ringtone action. With permission it runs at
     * once; otherwise it requests it, first showing a rationale when the system says one is due,
     * and onRequestPermissionsResult finishes the job.
     */
    private void checkRingtonePermission(int action, int position) {
        pendingPermissionRequest = action;
        pendingPermissionSlot = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionRequest still holds the action code passed in,
                                // so the result switch matches it.
                                ActivityCompat.requestPermissions(Audio548182.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionSlot = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionSlot = -1;
                    }
                });
            } else {
                // The action code is used as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // The action code picks the RingtoneManager type; an unknown code runs nothing but
            // still clears the pending fields.
            switch (action) {
                case ACTION_SET_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE); break;
                case ACTION_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION); break;
                case ACTION_SET_ALARM_SOUND:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionSlot = -1;
        }
    }

    /**
     * The request code is the action code from checkRingtonePermission; only the first grant
     * result is checked, since one permission was requested. A denial just clears the pending
     * state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The row position comes from pendingPermissionSlot, stored before the request
                    // was made.
                    startSetRingtoneService(pendingPermissionSlot, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionSlot, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionSlot, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionSlot = -1;
    }

    /**
     * Receives the ringtone service's two result broadcasts between onStart and onStop; neither
     * result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravitix.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dravitix.md.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean isCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones, a phone; the first failure shows a toast, otherwise the item, folder and
     * type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null and ends in the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.streamInfo.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio548182.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio548182.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    // END PERMISSIONS

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local
         * one and is synced with the service, a failed load triggers expansion, and an expand
         * error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stringValue;

            if ("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                // Computed before the list is replaced: true when the service has no playlist or
                // one that is the same playlist as the old local list.
                boolean wasPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes are read first and copied onto the new list, so a loaded file
                // cannot change the user's shuffle or repeat choice.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio548182_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null) {
                        boolean updateService = true;
                        Playlist oldAudioServicePlaylist = audioService.getPlaylist();
                        if (oldAudioServicePlaylist != null) {
                            Playlist.checkState();
                            // matches and isSamePlaylist are separate tests: the same playlist
                            // that no longer matches gets its current index rebuilt, while a
                            // different playlist leaves the service untouched.
                            if (!oldAudioServicePlaylist.matches(playlist)) {
                                if (oldAudioServicePlaylist.isSamePlaylist(playlist)) {
                                    int oldPlaying = oldAudioServicePlaylist.getCurrentIndex();

                                    // The service's old index is used only if it still points at
                                    // the service's current item; otherwise the item is looked up
                                    // in the new list, first as an item, then by uri. Example: old
                                    // index 4 now holds another track and the playing one is at 6,
                                    // so 6 becomes current.
                                    if (oldPlaying == -1 || !AudioItem.areSame(oldAudioServicePlaylist.getItem(oldPlaying), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            oldPlaying = playlist.indexOf(currentItem);
                                            if (oldPlaying == -1) {
                                                oldPlaying = playlist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            oldPlaying = -1;
                                        }
                                    }

                                    // An index that was not found (-1) leaves the new list's
                                    // current index as it was.
                                    if (playlist.isValidIndex(oldPlaying)) {
                                        playlist.setCurrentIndex(oldPlaying);
                                    }
                                } else {
                                    updateService = false;
                                }
                            }
                            if (updateService) {
                                // The new list takes over the service's playback state, which
                                // savePlaybackState later stores.
                                playlist.playerState = audioService.getState();
                            }
                        }

                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged list back through the playlist manager.
                    savePlaylist();
                    // When the service had no list or this one, it gets the new list even if
                    // updateService was false.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackControls();
                    // As in onServiceConnected, a service paused on this list restarts the blink
                    // after the swap.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so the list is rebuilt from the resource arrays
                // by expanding.
                expandPlaylist();
            } else if ("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED but without a save, since expandPlaylist already
                // asks the manager to save after expanding.
                boolean wasPlayingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.ShuffleMode shuffleMode;
                Playlist.RepeatMode repeatMode;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio548182_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null && playlist != null) {
                        boolean updateService = true;
                        Playlist oldAudioServicePlaylist = audioService.getPlaylist();
                        if (oldAudioServicePlaylist != null) {
                            Playlist.checkState();
                            if (!oldAudioServicePlaylist.matches(playlist)) {
                                if (oldAudioServicePlaylist.isSamePlaylist(playlist)) {
                                    int oldPlaying = oldAudioServicePlaylist.getCurrentIndex();

                                    if (oldPlaying == -1 || !AudioItem.areSame(oldAudioServicePlaylist.getItem(oldPlaying), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            oldPlaying = playlist.indexOf(currentItem);
                                            if (oldPlaying == -1) {
                                                oldPlaying = playlist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            oldPlaying = -1;
                                        }
                                    }

                                    if (playlist.isValidIndex(oldPlaying)) {
                                        playlist.setCurrentIndex(oldPlaying);
                                    }
                                } else {
                                    updateService = false;
                                }
                            }
                            if (updateService) {
                                playlist.playerState = audioService.getState();
                            }
                        }

                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a list came back, so the spinner stops once an expansion
                // reports.
                stopRefreshAnimation();
            } else if ("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.dravitix.md.Audio548182.PlaylistManager.broadcast.ERROR".equals(action)) {
                stringValue = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // valueOf throws on a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
                    switch (status) {
                        // Load and save errors change nothing on screen; only an expand error has
                        // a spinner to stop.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Clears the pending lookup at once, then builds the dialog text and shows the info dialog on
     * the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The handler was created with the activity on the UI thread, so posting here makes
            // the dialog work safe to start from any thread.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // A null result or the empty() instance shows only the item title and no
                    // stream block; empty() is compared by identity.
                    if (result == null || result == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: title "Radio" and stream title "Song" give "Radio", two line
                        // separators, then "Song".
                        if (result.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream block: online or offline from a nonzero status, then current and
                        // unique listeners, peak, max and bitrate, one per line.
                        trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top instead of at an offset left over from an
                    // earlier one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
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
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Reuses one Toast, created on first use, so later messages replace its text instead of
     * building new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null uri other than lastBadHtml; onPrepareDialog uses it to skip the network
     * lookup for a live stream whose uri is recorded there.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group is its action and its item id is the row position, which
     * onContextItemSelected reads back; invalid positions build no menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with telephony, matching the check in
        // startSetRingtoneService.
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE_TRACK, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the row position, so -1 marks an entry this screen did not make and it
        // goes to the base class.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        boolean currentSong;

        switch(item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        infoItem.streamInfo.isLiveStream();
                        pendingItem = infoItem;
                        // Showing this dialog makes onPrepareDialog start the lookup for
                        // pendingItem.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings is checked first; the storage permission check follows either
                    // now or after the settings screen returns.
                    if (this.canWriteSettings()) {
                        checkRingtonePermission(ACTION_SET_RINGTONE, position);
                    } else {
                        checkWriteSettingsPermission(ACTION_SET_RINGTONE, position);
                    }
                }
                return true;

            case GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (this.canWriteSettings()) {
                        checkRingtonePermission(ACTION_SET_NOTIFICATION_SOUND, position);
                    } else {
                        checkWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, position);
                    }
                }
                return true;

            case GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (this.canWriteSettings()) {
                        checkRingtonePermission(ACTION_SET_ALARM_SOUND, position);
                    } else {
                        checkWriteSettingsPermission(ACTION_SET_ALARM_SOUND, position);
                    }
                }
                return true;

            // Shares the selected track's now-playing text as plain text, or shows a toast when
            // the playlist or item is missing.
            case GROUP_SHARE_TRACK: {
                if (!shareEnabled) return true;
                Intent selectedIntent = null;
                String toastString = null;

                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String shareText = buildNowPlayingText(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }

                        selectedIntent = new Intent(Intent.ACTION_SEND);
                        selectedIntent.setType("text/plain");
                        selectedIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        toastString = getString(R.string.error_could_not_get_selected_item);
                    }
                } else {
                    toastString = getString(R.string.error_no_playlist);
                }

                if (selectedIntent != null) {
                    startActivity(selectedIntent);
                } else if (toastString != null) {
                    Toast.makeText(this, toastString, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            // Downloads the track and gives the cache service a PendingIntent that later starts
            // AudioService playing this position; live or non-downloadable items are ignored.
            case GROUP_DL_DOWNLOAD_AND_PLAY: {
                if (playlist == null) return true;

                AudioItem dlItem = playlist.getItem(position);
                if (dlItem == null || !dlItem.isDownloadable() || dlItem.streamInfo.isLiveStream()) return true;

                // A fresh request code keeps each PendingIntent distinct; extras are not compared
                // when PendingIntents are matched, so a reused code could return an earlier intent
                // with another track index.
                int pendingIntentRequestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String songTitle = dlItem.title;
                Intent playIntent = new Intent("com.dravitix.md.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio548182_PlaylistManager.getActionPrefix());
                if (songTitle != null && !songTitle.isEmpty()) {
                    playIntent.putExtra("com.dravitix.md.extra.TITLE", songTitle);
                }
                // A second PendingIntent for loading the saved playlist file travels with the play
                // intent, next to the playlist id and the manager's action prefix.
                Intent loadIntent = Audio548182_PlaylistManager.createLoadIntent(this, "Audio548182_playlist.json");
                playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent autoPlay = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
                // When no PendingIntent could be made, nothing is downloaded and a toast explains
                // why.
                if (autoPlay == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise AudioCacheService is started
                // with the uri, autoplay flag and PendingIntent as extras.
                if (cacheService != null) {
                    cacheService.download(dlItem.uri, false, true, autoPlay);
                } else {
                    Intent cacheIntent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.dravitix.md.extra.FROM_URI", dlItem.uri);
                    cacheIntent.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", autoPlay);
                    startService(cacheIntent);
                }
                // break, unlike the returns in the other cases, continues to the analytics calls
                // after the switch, as does the play case below.
                break;
            }

            case GROUP_DL_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.streamInfo.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(downloadItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dravitix.md.extra.FROM_URI", downloadItem.uri);
                            cacheIntent.putExtra("com.dravitix.md.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }

            case GROUP_DL_STOP: {
                if (playlist != null && cacheService != null) {
                    AudioItem stopItem = playlist.getItem(position);
                    if (stopItem != null) {
                        cacheService.cancelDownload(stopItem.uri);
                    }
                }
                return true;
            }

            case GROUP_PLAY:
            case GROUP_DL_PLAY:
                playTrackAt(position);
                break;

            case GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    currentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (currentSong) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    currentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (currentSong) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Rewinds the row's saved progress to zero; when the row is the playing track, the
            // service is also sought to position 0.
            case GROUP_DL_RESET: {
                boolean stopped = false;

                if (audioService != null && playlist != null) {
                    currentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (currentSong) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        stopped = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        stopped = true;
                    }

                    if (stopped) {
                        // Rows are rebound so the reset progress shows.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case GROUP_DL_DELETE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Without a bound cache service the delete goes through a DELETE intent to
                        // AudioCacheService.
                        if (cacheService == null) {
                            Intent intent = new Intent("com.dravitix.md.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Marks the position current on the local list, hands the list to the service and starts its
     * play action with that index; nothing is sent without an adapter item or a service.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is checked through the adapter, so a position it cannot supply plays nothing,
        // although the index was already set on the playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);

                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the connection is not up yet, binding with the play intent completes it;
                // otherwise the controls are refreshed right away.
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Sets a fresh playlist with this screen's path, id and stored modes as the manager's current
     * one, then asks the manager to fill it from the resource arrays and save it;
     * PLAYLIST_EXPANDED or ERROR arrives later.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dravitix.md.Audio548182.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548182_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio548182/playlist_990661_869516_548182";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The id is this class's name, the same id onCreate gives a list built from resources.
        builder.id = getClass().getName();
        Audio548182_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548182_track_files);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548182_track_titles);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548182_track_descriptions);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548182_track_types);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548182_playlist.json");
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now or, if the menu entry is not ready, when onCreateOptionsMenu
        // runs.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the saved scroll
     * position, then runs pending auto-play once both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548182));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean wasPlayingAnotherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play fires only when the service is stopped, or paused on another playlist,
                // so it does not cut into playback in progress.
                if (audioService.isStopped() || (audioService.isPaused() && wasPlayingAnotherPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The track request is dropped even when it did not fire.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean wasPlayingAnotherPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && wasPlayingAnotherPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: return before autoPlayPending is touched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Hands the current list to the manager through its static current-playlist slot and asks it
     * to write Audio548182_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dravitix.md.Audio548182.PlaylistManager.action.SAVE", null, this, Audio548182_PlaylistManager.class);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548182_playlist.json");
        Audio548182_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxTime travels as MAX_AGE_MILLISECS; onCreate passes 0 when track info must be restored and
     * 24 hours otherwise, onRestart 24 hours.
     */
    private void startPlaylistLoad(long maxTime) {
        Intent intent = new Intent("com.dravitix.md.Audio548182.PlaylistManager.action.LOAD", null, this, Audio548182_PlaylistManager.class);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548182_playlist.json");
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
        startService(intent);
    }

    /*
     *
     * Activity methods
     *
     */
    private Toast toast = null;

    /**
     * Trims the inflated menu to the enabled entries and binds refreshItem, then hands off to the
     * base class with the detail flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Show this as an action item
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that the entry is bound.
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, isDetailActivity());
    }

    /**
     * Checks the submenu entry for the stored mode: any shuffle mode but SEQUENTIAL checks on, and
     * any repeat mode but ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int toCheck;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu shuffleModeCategory = item.getSubMenu();
            if (shuffleModeCategory != null) {
                shuffleMode = getShuffleMode();
                toCheck = R.id.shuffle_mode_on; // default

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    toCheck = R.id.shuffle_mode_off;
                }
                final MenuItem menuItem = shuffleModeCategory.findItem(toCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu repeatModeCategory = item.getSubMenu();
            if (repeatModeCategory != null) {
                repeatMode = getRepeatMode();
                toCheck = R.id.repeat_mode_off; // default

                switch (repeatMode) {
                    case ONE_TRACK:
                        toCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toCheck = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem menuItem = repeatModeCategory.findItem(toCheck);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for the shuffle entries, so those still reach the base class after
        // the mode is set.
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                // Repeat entries are handled only with a playlist; otherwise they go to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                String shareText = "";

                // Example: the service plays "Song" from a shareable item at uri u, giving
                // listening_to("Song"), a space, then u.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty text falls back to listening_to with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
        }

        // Unhandled entries go to the base class; its false is passed on, anything else returns
        // true.
        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds the two managed dialogs; their contents are filled in onPrepareDialog each time they
     * are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running lookup and removes the
                        // dialog, so the next show builds it fresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    private View trackInfoView;

    /**
     * For the spinner, starts the lookup that suits pendingItem; for the info dialog, copies the
     * stored text into its rows.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem audioitem;
        boolean isStream;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                audioitem = pendingItem;
                if (audioitem != null) {
                    isStream = audioitem.streamInfo.isLiveStream();
                    // Non-live items go to AssetInfoTask when packaged as assets and to
                    // FileInfoTask otherwise; live streams go to LiveStreamInfoTask.
                    if (isStream == false) {
                        TrackInfoCallback callback = new Audio548182TrackInfoCallback(this, audioitem);
                        if (audioitem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;

                            try {
                                String filename;

                                filename = audioitem.uri;

                                // Asset names are relative to the playlist's audio folder when one
                                // is set. For example, folder "a" and uri "t.mp3" give "a/t.mp3".
                                // A dialog restored after a rotation is prepared before the list
                                // loads: the assets then lie in this screen's folder.
                                String audioFolder = playlist != null ? playlist.folder : "Audio548182/playlist_990661_869516_548182";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }

                                // openFd fails for a missing or compressed asset; the IOException
                                // then clears the lookup and posts the apply task for the item.
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoApplyTask(this, audioitem));
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            infoTask = task;

                            task.execute(audioitem.uri);
                        }
                    } else {
                        // A live stream whose uri equals lastBadHtml skips the network lookup and
                        // shows the dialog with empty metadata.
                        if (differsFromLastBadHtml(audioitem.uri)) {
                            TrackResultCallback callback = new TrackResultCallback(this, audioitem);
                            LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                            infoTask = task;

                            task.execute(audioitem.uri);
                        } else {
                            showTrackInfo(audioitem, TrackMetadata.empty());
                        }
                    }
                } else {
                    // With nothing pending, for example after a restore without an item, an error
                    // notifier is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorNotifier(this));
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                // showingTrackInfo keeps a closed dialog from being filled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // Each section below shows its heading, line and text only when its string
                        // is non-empty, and hides all three otherwise.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, when the text's height
                                // is known; a scroll before layout would be clamped to zero.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Collapsing the action view stops the spinner; refreshSpinning is cleared so
     * onCreateOptionsMenu does not start it again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * With no menu entry yet, the request is kept in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Example: title "T", artist "A", year "Y" and no album give "T (A, Y)", plus a space and the
     * uri when shareable, all inside listening_to. With no title the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String songTitle = audioItem.title, artist, album, year;

            if (songTitle != null && songTitle.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String details = songTitle + " (";

                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    songTitle = details + ")";
                }

                if (audioItem.isShareable()) {
                    if (songTitle.length() > 0) {
                        songTitle += " ";
                    }
                    songTitle += audioItem.uri;
                }
                nowPlayingText = songTitle;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The time and title setters look their views up lazily, since onStop and playTrackAt null
     * some of them.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so it is still saved and restored with
        // the instance.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The caller's flag counts only while the service plays this playlist; otherwise the play
        // button shows.
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again and, when the service plays this list, sets max, position, times
     * and title, starts the poller and wires seeking; otherwise it resets the whole bar to
     * no_track.
     */
    private void refreshPlaybackControls() {
        if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            boolean isPlaying = audioService != null && isPlayingCurrentPlaylist();
            if (audioService != null && isPlaying) {
                int seekMax;

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when unknown or no_track, so an error text set by
                    // the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // A duration of -1 shows 0:00 as the total.
                    if ((seekMax = audioService.getDuration()) != -1) {
                        timeText = TimeFormatter.format(seekMax);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poller, which keeps itself going while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each refresh; only user drags seek, and only on
                // this playlist, though the elapsed text follows any drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are rebound so none keeps a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play sends the list's current index; pause and stop forward to the service; prev and next go
     * through the service when it plays this list, or else only move the local current index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        // A null playlist sends index 0.
                        intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);

                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // Without service playback, prev and next only move the list's current
                        // index and redraw rows; nothing plays.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio548182.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio548182.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes and shows a toast naming the new one.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    final Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Inflates the control bar, wires click listeners and the list, restores dialog and title
     * state, then either builds the playlist from resources or asks the manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(Audio548182.this);
        setToolbarTitle(R.string.Audio548182_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id of the inflated layout's root instead of giving it the stub's id.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the list that content changes do not change its own size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppId(this);
        }

        boolean needTrackInfo = false;

        if (savedInstanceState != null) {
            // needTrackInfo is true when the info dialog was open or a lookup was under way, which
            // forces a fresh playlist load below.
            needTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key matches the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Initial playlist status
        autoPlayPending = false;

        // If the manager is not already loading, an expandable list is loaded through the manager
        // and any other is built at once from resources; otherwise only the flags and spinner are
        // restored.
        if (!Audio548182_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548182_track_types, R.array.Audio548182_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age 0 when track info is being restored, else 24 hours: 1000 × 60 × 60 × 24
                // = 86,400,000 ms.
                long period = (showingTrackInfo || needTrackInfo) ? 0 : (1000 * 60 * 60 * 24); // 24 hours
                startPlaylistLoad(period);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio548182/playlist_990661_869516_548182";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio548182_track_files, R.array.Audio548182_track_titles,
                        R.array.Audio548182_track_descriptions, R.array.Audio548182_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; a recreation already restored them from the
                // saved state.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548182_track_types, R.array.Audio548182_track_files);
            }
            // A manager expansion in progress resumes the spinner.
            if (Audio548182_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548182_activity_title);
    }

    /**
     * A real swatch (not -1) colors the control bar background; the body color is passed to
     * applyThemeColors either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int bodyColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    /**
     * Picks primary from the body color or the toolbar theme, derives secondary from it, then
     * tints the controls: primary for buttons and text, secondary for the shuffle and repeat
     * indicators.
     */
    private void applyThemeColors(int bodyColor) {
        if (bodyColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            primaryColor = bodyColor;
        }
        // secondaryColor equals primaryColor when the theme has no toolbar style to derive it
        // from.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, themeId), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Returning from the write-settings screen: if granted, the pending action continues to the
     * storage check; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionSlot != -1) {
                        checkRingtonePermission(pendingPermissionRequest, pendingPermissionSlot);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionSlot = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For an expandable list, checks the manager's stored status: EXPANDED expands again, SAVED
     * reloads with a 24-hour max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio548182_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = (1000 * 60 * 60 * 24); // 24 hours
                startPlaylistLoad(maxAgeMillisecs);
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
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and current track for the next start.
        savePlaybackState();
        resumeAfterRetain = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the instance is being retained; onPause clears the flag.
        resumeAfterRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; TrackInfoScrollY is written only while the info dialog
     * is open and has a scroll view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // The key spelling must match the one onCreate reads.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the two services and registers the three receivers, each guarded so a second call does
     * not bind or register twice, then refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;
        if (serviceBound == false) {
            if (serviceBinding == false) {
                serviceBinding = true;
                intent = new Intent("com.dravitix.md.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if it is not running; the START action
                // carries player type 0.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravitix.md.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravitix.md.Audio548182.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // With no service bound yet this shows the idle bar; onServiceConnected refreshes it
        // again.
        refreshPlaybackControls();
    }

    /**
     * This method is called once the activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves the list unless the manager is busy saving or expanding it.
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Audio548182_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before unbinding, since it reads the cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // serviceBinding covers both a finished and a still-pending bind, so either one is
        // released.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so later callbacks look them up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content layout again once the base class signals a delayed load.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
