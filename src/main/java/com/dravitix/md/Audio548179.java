/*
 * Runs one screen that lists a playlist of audio tracks and drives playback through a bound
 * AudioService, with a seek bar, play and pause, previous and next, shuffle and repeat controls.
 * onStart binds the audio and cache services and registers three local broadcast receivers; onStop
 * saves an expandable playlist, cancels the cache sync task, unbinds both services and unregisters
 * the receivers. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded from a JSON file or expanded by Audio548179_PlaylistManager, whose broadcasts
 * swap the new list into the playlist field and hand it to the service. Context menu entries on
 * each row show track info, set the track as ringtone, notification or alarm sound once the needed
 * permissions are held, share it, or control caching and playback of that row. Repeat and shuffle
 * modes live in a private preferences file and are read back whenever a playlist is built or the
 * icons and menus are refreshed.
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
 * Serves as click listener for the control bar buttons and as the row click and context menu
 * source for PlaylistAdapter, which reports rows back by their position in the playlist.
 */
public class Audio548179 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * -1 until onCreate looks the id up through AppInfo; read only to put the app name into share
     * text when no track text is available.
     */
    int appId = -1;

    /**
     * Scroll offset of the track info dialog's scroll view; saved in onSaveInstanceState, restored
     * in onCreate, and reset to 0 whenever a new info dialog is opened so it starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog (id 2). fillTrackInfo sets them and onPrepareDialog
     * copies each non-empty one into its row; all of them survive rotation through the saved
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the stream statistics text (status, listeners, bitrate) built by fillTrackInfo, or an
     * empty string for tracks without metadata.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Started each time the cache service connects and cancelled in onStop; it reads this
     * activity's fields from a background thread.
     */
    private Audio548179.CacheSyncTask cacheSyncTask;
    /**
     * Obtained in onCreate; all three receivers register and unregister through it, so they only
     * hear broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be visible: showTrackInfo sets it and the
     * dialog's OK and cancel handlers clear it. When restored as true, onCreate reloads the
     * playlist with max age 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose info is being fetched, set from the context menu and cleared when the lookup
     * ends or is cancelled. It is parcelled into the saved state so the progress dialog (id 3) can
     * restart the lookup after a rotation.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task for pendingInfoItem; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream uri by isNewBadHtml: a live stream whose uri equals this value
     * skips the network lookup and is shown with empty metadata. Saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The list shown by this screen. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED and,
     * when the connected service holds an equal non-empty playlist, by the service's own instance,
     * so activity and service then share one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHolder;
    /**
     * Taken from the binder when the service connects; onStop leaves it set and only onDestroy
     * clears it, so most uses check it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared by onStop after unbinding; onStart binds
     * again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound marks an established connection, bindRequested a bindService call not yet
     * undone. onStart binds only when both are false, and onStop unbinds whenever bindRequested is
     * set, so a bind still waiting for its callback is undone too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created once by showToast and reused, so a quick series of mode changes updates the text of
     * one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * Both start as translucent white and are replaced by applyToolbarColors during onCreate.
     * primaryColor tints play, pause, previous, next and the time texts, and marks active shuffle
     * and repeat icons; accentColor tints those two icons when they are off.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
     * rotation and compared with the no_track string to decide whether a stop or a new now-playing
     * text may overwrite the title.
     */
    private String statusText;
    /**
     * Last toolbar color reported by onToolbarSwatchReady, used as the player bar background.
     */
    private int toolbarColor;
    /**
     * True when the resource track lists must be expanded by the playlist manager; the playlist
     * then comes from Audio548179_playlist.json or a fresh expansion, and onStop saves it back.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as playlist and service are both ready; the connection
     * callback and refreshTrackList consume it.
     */
    private boolean autoStartPending;
    private boolean retainingInstance;
    /**
     * Refresh action of the options menu, or null before the menu exists or when the playlist is
     * not expandable; the refresh animation expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before refreshMenuItem existed, so
     * onCreateOptionsMenu can start it; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Each of these four flags is checked both when the context menu is built and when one of its
     * entries is chosen, so clearing a flag hides the entry and ignores it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false the share action is removed from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Created with the looper of the thread that builds the activity; lookup results post their
     * dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1. Whichever of the service
     * connection and refreshTrackList first has both playlist and service plays it and resets it
     * to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Mirrors AudioService broadcasts onto the control bar; registered in onStart and unregistered
     * in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service is not playing a playlist equal to this
            // screen's, so another list's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dravitix.md.extra.STATE");
                intent.getIntExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is no PlaybackState
                // constant, and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button, stops any blinking and resets position and
                    // time to 0:00, since the new track has no position yet.
                    case Preparing: {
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
                    }
                    // Stopped resets the bar and shows the play button; the title is blanked
                    // unless it is unset or already the no_track text, which then stays visible.
                    case Stopped: {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing resyncs the whole bar, which also restarts the one-second progress
                    // updates.
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused swaps in the play button and makes the current time blink until
                    // playback resumes or stops.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // recyclerView is assigned in onCreate, before onStart registers this receiver, so
                // it is non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updatePlayerControls takes from getDuration, and TimeFormatter turns it into
                    // the time label.
                    int seekPos = intent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes no_track. A real text is blanked when the
                // service is stopped and the title already shows something other than no_track,
                // matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.dravitix.md.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Assigned by the creator right after construction and before execute; doInBackground
         * dereferences it without a check.
         */
        Audio548179 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread, comparing each cached entry with the files on disk and with
         * the player state, and returns TRUE when any entry was changed so the list must be
         * redrawn. Both loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without both a playlist and a connected cache service nothing is checked and the
            // result is false.
            if (currentPlaylist != null &&
                activity.audioCacheService != null) {
                // allowCaching decides whether a cache file counts as present at all;
                // allowBackgroundLoading decides whether queued entries may be handed to the
                // download queue now.
                boolean allowCaching = NetworkUtils.isCacheAllowed();
                boolean allowBackgroundLoading = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Only items of the playlist the service is playing can match its current
                    // item; for another playlist each item is compared with AudioItem.empty()
                    // instead.
                    boolean isPlaylistCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                // An entry marked downloaded loses the mark when caching is not
                                // allowed or its file is gone. Example: caching allowed but the
                                // file was deleted, so cachedFileExists is false,
                                // setItemDownloaded(uri, false) runs and changed becomes true.
                                if (cacheItem.downloaded) {
                                    if (!(allowCaching && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued entries are passed to the download queue only when
                                // background loading is allowed and the item is downloadable and
                                // not a live stream; this alone does not count as a change.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (allowBackgroundLoading &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) &&
                                           (!isPlaylistCurrent || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other player
                            // state the entry is left as it is.
                            if (isPlaylistCurrent && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(trackUri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded mark and the DOWNLOADED state
                    // are reconciled with the files; playback states are not touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isCached(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.downloaded) {
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemDownloaded(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task uses raw AsyncTask types; onPostExecute unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed = (Boolean)value;

            // A cancelled task, an unchanged cache or a screen without a list skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Receives the AudioService connection requested by onStart or by playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the ServiceBinder's reference; the checks below allow for
            // it being null.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Controls are resynced first so they show whatever the service was already doing
            // before this screen connected.
            updatePlayerControls();

            if (audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists: when the service holds a non-empty playlist equal to
            // this one, its instance replaces the field and the adapter's list so both sides share
            // it; when the service has none, this playlist is handed over. A different non-empty
            // service playlist is left playing.
            if (playlist != null &&
                audioService != null) {
                Playlist temp = audioService.getPlaylist();

                if (temp != null && temp.size() != 0) {
                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // A pending autoplay index takes precedence over autoStartPending; both are
                // consumed here so refreshTrackList won't start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService connection requested by onStart.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // The cache file is chosen and loaded before the sync task starts, because that task
            // reads every entry through this service.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548179_cache.dat");

            // A new sync task is made for each connection; onStop cancels it and drops the
            // reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548179.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHolder = null;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the time alternates between
            // visible and invisible; stopBlinking makes it visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Visibility the next blink tick applies.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the service position once a second; it reschedules itself only while the service
     * reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                int seekPos;

                if (seekBar != null) {
                    seekPos = audioService.getPosition();
                    // -1 means the service has no position: the bar is given -1, which SeekBar
                    // clamps to its minimum, and the time reads 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next tick runs on the UI thread one
                        // second later.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to share sentence for a track: the title, then album, artist and year
     * in parentheses, then the uri when the item is shareable. Example: title Song, no album,
     * artist Band, year 1999 gives Song (Band, 1999). Without a title only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Present parts are joined by a comma and space in the order album, artist, year;
                // the parentheses appear only when at least one of them is present.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }

                // A shareable item appends its uri after a space.
                if (item.isShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title the uri alone is used, and the text stays empty when the uri is
                // missing too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Hands one track to SetRingtoneService to become the sound given by soundType, a
     * RingtoneManager type. It refuses with a toast when external storage is not mounted, there is
     * no playlist, the index is invalid, the track is a live stream, or a ringtone is asked for on
     * a device without telephony.
     */
    private void setAsSound(int position, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.streamInfo.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() &&
                        soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", item);
                    // The service receives the item, the playlist folder and the sound type; its
                    // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                    serviceIntent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Group numbers used here: 6 track info (only for a real item), 1 ringtone (also needs
        // telephony), 2 notification sound, 3 alarm sound, 4 share. An invalid position adds
        // nothing, so no menu entries appear.
        if (playlist != null &&
            playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ThemeHelper whether the parent screen is reachable with the material
        // theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548179_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores dialog, title and refresh state after a rotation,
     * then gets the playlist: built from resources at once, or through the playlist manager when
     * the list is expandable, unless the manager is already loading, in which case its broadcast
     * will deliver it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548179_activity_title);

        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar is inflated from its stub; NO_ID leaves the inflated root with the id
        // from its own layout.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            View controlView = controlStub.inflate();

            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once and cached; updatePlayPauseButtons repeats this lazy lookup.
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: it is used here and in later methods without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean needListRestore = false;

        // A restored pendingInfoItem marks a lookup that was running, which forces the playlist
        // below to be reloaded with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needListRestore = pendingInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is put back into the title view right away, and statusText keeps
            // it for later comparisons.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once playlist and service are ready; -1 means
            // none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // While the manager reports a load in progress no playlist is built here; the
        // PLAYLIST_LOADED broadcast delivers it instead.
        if (!Audio548179_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548179_track_types, R.array.Audio548179_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist is accepted when no older than 86400000 ms, which is 24 hours;
                // a restored info dialog or pending lookup passes 0 instead.
                long maxAge = 86400000L;
                if (showingTrackInfo ||
                    needListRestore) {
                    maxAge = 0L;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                // A fixed list is built straight from the four resource arrays, with the stored
                // modes and this class name as its id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio548179/playlist_990661_869516_548179";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                     R.array.Audio548179_track_files,
                                     R.array.Audio548179_track_titles,
                                     R.array.Audio548179_track_descriptions,
                                     R.array.Audio548179_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after a rotation the saved values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio548179_track_types, R.array.Audio548179_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running across a rotation gets its refresh animation back.
            if (Audio548179_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady recolors the controls once a
        // swatch is known.
        applyToolbarColors(-1);
    }

    /**
     * Asks the playlist manager service to load Audio548179_playlist.json, giving the accepted
     * maximum age; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.dravitix.md.Audio548179.PlaylistManager.action.LOAD", null, this, Audio548179_PlaylistManager.class);
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548179_playlist.json");
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Starts a fresh expansion: a playlist built with this screen's path, modes and id is
     * registered as the manager's current playlist, the resource array ids go in the intent, and
     * the manager is told to save afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends
     * the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.dravitix.md.Audio548179.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548179_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio548179/playlist_990661_869516_548179";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio548179_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548179_track_files);
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548179_track_titles);
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548179_track_descriptions);
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548179_track_types);
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548179_playlist.json");
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Registers this playlist as the manager's current one before sending the SAVE intent for
     * Audio548179_playlist.json, so the service finds the list to write.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.dravitix.md.Audio548179.PlaylistManager.action.SAVE", null, this, Audio548179_PlaylistManager.class);
        serviceIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548179_playlist.json");
        Audio548179_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Stores the first fully visible row, 0 when none is since the layout manager then returns -1,
     * together with the playlist's player state and current index; refreshTrackList scrolls back
     * to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the dialog, lookup, title and refresh flags that onCreate reads back; each key
        // must match the one used there.
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown; otherwise no
        // offset is written and onCreate reads 0.
        if (showingTrackInfo &&
            trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If
        // the permission is now held, the remembered action and track continue through
        // applySoundWithPermission; otherwise both are forgotten.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from being stopped, an expandable playlist follows the manager's last status:
        // EXPANDED starts a new expansion, SAVED reloads the file accepted up to 24 hours old, any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio548179_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are stored on every pause, so refreshTrackList can
        // restore them when the list is shown again.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers that onStop undoes; each receiver
        // field doubles as an already-registered flag, so repeated starts register once.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound &&
            !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service when it is not running; the START action and
            // player type 0 travel with the bind intent.
            Intent bindIntent = new Intent("com.dravitix.md.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Only the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR actions are
        // acted on by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravitix.md.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravitix.md.Audio548179.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Controls are resynced with whatever audioService reference is at hand;
        // onServiceConnected resyncs them again once the connection is made.
        updatePlayerControls();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3, the
        // progress dialog, starts the lookup for pendingInfoItem whenever it is prepared, so a
        // dialog restored after a rotation restarts the lookup.
        if (id == 2) {
            if (showingTrackInfo &&
                trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank row.
                    String title = trackInfoTitle;
                    if (title == null ||
                        title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, line and text only when its field is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of a long description
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier could be cut short by the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried through LiveStreamInfoTask unless their uri equals
            // lastBadHtml, in which case the dialog opens at once with empty metadata; other
            // tracks read their tags from an asset or a file.
            AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.streamInfo.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        TrackLoadListener listener = new TrackLoadListener(this, item);
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoListener listener = new TrackInfoListener(this, item);
                    // Asset tracks are opened through an AssetFileDescriptor with the folder in
                    // front of the uri. Example: folder Audio548179/x and uri a.mp3 give
                    // Audio548179/x/a.mp3; an empty folder leaves the uri unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // A dialog restored after a rotation is prepared before the list loads:
                            // the assets then lie in this screen's folder.
                            String folder = playlist != null ? playlist.folder : "Audio548179/playlist_990661_869516_548179";
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                            }
                            AssetFileDescriptor asset = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { asset });
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackRetryTask(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackErrorTask(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates the track info layout and keeps it in trackInfoView for
        // onPrepareDialog; closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an
        // indeterminate progress dialog whose cancel stops the lookup.
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                                     .setTitle(R.string.track_info_dialog_title)
                                     .setView(trackInfoView)
                                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                             @Override
                                             public final void onClick(DialogInterface dialog, int which) {
                                                 showingTrackInfo = false;
                                             }
                                         })
                                     .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                             @Override
                                             public final void onCancel(DialogInterface dialog) {
                                                 showingTrackInfo = false;
                                             }
                                         })
                                     .create();
                return dialog;
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            // Removing the dialog makes the next showDialog(3) create it afresh,
                            // and so prepare and start a new lookup.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts its current index; previous and next
        // go through the service only when it plays this playlist and otherwise just move this
        // playlist's selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
        // back to OFF.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play intent asks for index 0.
                    serviceIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // With the service busy elsewhere, only this playlist's selection moves and
                    // the list is redrawn to show it.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle switches it to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share and refresh are removed from the inflated menu when disabled; a refresh animation
        // requested earlier starts now that refreshMenuItem exists.
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the shuffle and repeat submenu entries matching the stored
        // modes are checked.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;

        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                // Repeat OFF, and any mode not listed, checks repeat_mode_off.
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true without calling super; the shuffle entries leave handled
        // false, so the base class also receives them, and repeat entries count as handled only
        // when a playlist exists.
        boolean handled = false;
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = (id == R.id.shuffle_mode_off) ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = (id == R.id.repeat_mode_off) ? Playlist.RepeatMode.OFF : ((id == R.id.repeat_mode_single) ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS);
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh stores the scroll position and starts a new expansion whatever the
                // manager's status.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text and the current item's uri;
                // without a track in the service it falls back to the playlist's current item, and
                // when still empty to a listening_to sentence with the app name.
                String text = "";

                if (audioService != null &&
                    audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The item id is the track position and the group id is the action, as set up in
     * onCreateContextMenu. An id of -1 marks an entry not built that way and goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        // Track info: remembering the item and showing dialog 3 starts the lookup in
        // onPrepareDialog.
        if (group == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.streamInfo.isLiveStream();
                    pendingInfoItem = audioItem;
                    showDialog(3);
                }
            }
        } else if (group == 1) {
            // Groups 1, 2 and 3 need the write-settings permission from Android 6.0 on; without it
            // the settings screen is offered first and the action resumes in onActivityResult.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(1, position);
                } else {
                    requestWriteSettingsAndSet(1, position);
                }
            }
        } else if (group == 2) {
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(2, position);
                } else {
                    requestWriteSettingsAndSet(2, position);
                }
            }
        } else if (group == 3) {
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    applySoundWithPermission(3, position);
                } else {
                    requestWriteSettingsAndSet(3, position);
                }
            }
        } else if (group == 4) {
            if (shareMenuEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String nowPlaying = buildNowPlayingText(audioItem);
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
        } else if (group == 11) {
            // Downloads a non-live downloadable track and plays it once cached: the cache service
            // gets a PendingIntent for the audio service's PLAY action carrying the row index,
            // playlist id, manager prefix and a second PendingIntent that reloads the saved
            // playlist.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null &&
                    audioItem.isDownloadable() &&
                    !audioItem.streamInfo.isLiveStream()) {
                    // Each PendingIntent takes its own request code from IdGenerator, so one does
                    // not replace another with an equal intent.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.dravitix.md.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX", Audio548179_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.dravitix.md.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio548179_PlaylistManager.createLoadIntent(this, "Audio548179_playlist.json");
                    playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // The bound cache service is called directly; without it the same download is
                    // requested through a DOWNLOAD intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                    } else {
                        Intent serviceIntent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(serviceIntent);
                    }

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
        } else if (group == 12) {
            // Queues the download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null &&
                    audioItem.isDownloadable() &&
                    !audioItem.streamInfo.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.queueDownload(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.dravitix.md.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
        } else if (group == 13) {
            // Cancelling needs the bound cache service; without it the selection does nothing.
            if (playlist != null &&
                audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if (group == 14 || group == 15) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (group == 16) {
            // Pause and stop apply only to the row the service is currently playing from this
            // playlist.
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (group == 17) {
            if (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (group == 18) {
            // Rewinds to the start: when this row is the service's current track the service seeks
            // to 0, and the cached progress is reset to 0 whenever the cache service is bound; the
            // list is redrawn only if something changed.
            if (audioService != null &&
                playlist != null) {
                boolean changed = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (group == 19) {
            // Deletes the track's cached file, through the bound service or a DELETE intent.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent serviceIntent = new Intent("com.dravitix.md.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
        } else {
            // Group numbers not listed here go to the base class.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onStop() {
        // An expandable playlist is saved unless the manager is already saving, then everything
        // onStart set up is undone.
        super.onStop();

        if (playlistExpandable &&
            !Audio548179_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // bindRequested, not serviceBound, decides the unbind, so a bind still waiting for its
        // callback is undone as well.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next update look them up again after the activity
        // returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Any lookup is cancelled and the pending item cleared, so no lookup result is shown after
        // the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.dravitix.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dravitix.md.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED swap in the manager's current playlist with the stored modes,
         * PLAYLIST_NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING ends
         * the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before the swap: true when the service has no
                // playlist or one equal to this screen's.
                boolean isPlaying = false;

                if (audioService != null &&
                    ((audioService.getPlaylist() == null ||
                      audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isPlaying = true;
                }

                // The stored modes override whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio548179_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();
                    // The loaded list is written back to the file at once.
                    savePlaylist();

                    // A service that was free or playing this list is pointed at the new instance.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;

                if (audioService != null &&
                    ((audioService.getPlaylist() == null ||
                      audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isPlaying = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio548179_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateModeIcons();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if (!"com.dravitix.md.Audio548179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                       "com.dravitix.md.Audio548179.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the status extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing a different list keeps it: the method returns without
                    // handing over the new playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The new list's current index is set to the service's current track: the
                    // service playlist's index when its item still is the current item, otherwise
                    // the item's position in the new list by indexOf, then by uri. Example:
                    // current track at 3 that now sits at 5 gives setCurrentIndex(5).
                    int replayIndex = servicePlaylist.getCurrentIndex();
                    if (replayIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(replayIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            replayIndex = newPlaylist.indexOf(current);
                            if (replayIndex == -1) {
                                replayIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            replayIndex = -1;
                        }
                    }

                    // An index of -1 or beyond the list leaves the new list's selection as it was.
                    if (newPlaylist.isValidIndex(replayIndex)) {
                        newPlaylist.setCurrentIndex(replayIndex);
                    }
                }

                // The new list takes the service's playback state, and in every case but the early
                // return the service receives it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Clears the pending lookup and posts the dialog switch through handler, so it runs on the
     * thread that created the activity: the progress dialog is removed, the fields filled, the
     * scroll reset to the top and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Fills the fields shown by the track info dialog, including the stream statistics when available.
    private void fillTrackInfo(AudioItem item, TrackMetadata trackInfo) {
        String descriptionText;

        // Metadata other than the empty instance is shown as stream statistics. Example: item
        // title Radio and stream title Live Now give Radio, two line separators, then Live Now;
        // status 0 reads offline, any other value online.
        if (trackInfo != null &&
            trackInfo != TrackMetadata.empty()) {
            String nl = System.getProperty("line.separator");

            trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? item.title + nl + nl + trackInfo.getStreamTitle() : item.title;

            descriptionText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            descriptionText += nl + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners));
            descriptionText += nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners));
            descriptionText += nl + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners));
            descriptionText += nl + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            descriptionText = "";
        }

        // Artist, album and year are blanked so the dialog hides those sections; the description
        // is taken from the item in either case.
        trackInfoShoutcast = descriptionText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Shows the track info dialog from its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The lookup has ended: nothing is pending any more. */
    void stopTrackInfoRefresh() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * True for any non-null value that differs from lastBadHtml, including every non-null value
     * while lastBadHtml is null.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False without the cache service or with a null or empty name; otherwise checks the file at
     * the service's cache path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * OK and cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers closing the dialog by back or touch outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Compares with isSamePlaylist, not identity, so an equal playlist loaded again still counts
     * as the one being played.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resyncs the whole bar: looks the seek bar up afresh and, when the service plays this
     * playlist, sets max, position, times and title and restarts the one-second progress updates;
     * otherwise shows a disabled bar at 0:00 with the no_track title. Without a seek bar in the
     * layout nothing is updated.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null &&
            isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when no title view is cached yet or
                // the title is unset or no_track, so an error message shown earlier stays.
                if (trackTitleView == null ||
                    (statusText == null ||
                     statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as total time.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; the service seeks only while it plays this
                    // playlist, but the time label follows the thumb either way.
                    if (fromUser &&
                        audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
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
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playPause) {
        // Pause shows instead of play only when asked for and the service plays this playlist;
        // when both buttons exist exactly one is visible.
        boolean pause = playPause && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets position and time to zero, looking the seek bar up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state keeps the
        // latest text.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeId = 0;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM: {
                typeId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                typeId = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(typeId);
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0) {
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
     * Before Android 6.0 the write-settings permission is granted with installation, so only later
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               Settings.System.canWrite(this);
    }

    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and row of a sound change waiting for a
     * permission, both -1 when nothing is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Runs the sound change when external storage write permission is held and clears the pending
     * fields; otherwise asks for it, first explaining in a dialog when the platform says a
     * rationale should be shown. The request code is the action code, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public final void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                 {
                                                     // The pending fields still hold this call's action
                                                     // when OK is tapped, so that action becomes the
                                                     // request code.
                                                     ActivityCompat.requestPermissions( Audio548179.this,
                                                                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                                        pendingRequestCode);
                                                     break;
                                                 }
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                 {
                                                     pendingRequestCode = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                                 }
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {

                                         @Override
                                         public final void onCancel(DialogInterface dialog) {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
    }

    /**
     * Remembers the action, explains, and on OK opens the system write-settings screen for this
     * package with request code 50, where onActivityResult picks it up; refusing or cancelling
     * forgets the action.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE: {
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.dravitix.md"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default: {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                         }
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {

                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                 }
                             });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 run the remembered sound change for pendingTrackIndex when the first result
        // is granted; the pending fields are cleared afterwards whatever the outcome.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, scrolls to the saved row,
     * then starts a pending autoplay when the service is stopped, or paused on another playlist; a
     * service busy with this playlist is left alone.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548179));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null &&
            audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistSame)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The autoplay index is consumed even when playback was not started.
                autoPlayTrackIndex = -1;
            } else if (autoStartPending) {
                boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playlistSame)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending it returns without touching autoStartPending.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * Selects the row in the playlist, then hands the playlist to the service and sends its play
     * action with the row index; if the service is not bound, the same intent also binds it so the
     * controls resync on connection.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter's item is only checked for existence; the service plays by index.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the plain icon in the primary color; the final color filter
     * decides the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int color;
            switch (mode) {
                case OFF: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL tints the shuffle icon with the accent color and SHUFFLE with the primary color;
     * SHUFFLE keeps the drawable already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                }
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }
                default: {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Private preferences file holding the repeat and shuffle modes under PREF_REPEAT_MODE and
     * PREF_PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dravitix.md.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and playlist, updates the icon, stores the mode name and
     * shows the optional toast; getRepeatMode reads the stored name back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on this playlist, shuffling it when switching to SHUFFLE, and sets it on the
     * service's playlist as well.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only reshuffle the service's playlist when it does not already follow this activity's order
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored name, OFF when none is stored; valueOf throws IllegalArgumentException for
     * a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Reads the stored name, SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // A toolbar color of -1 leaves the player bar background as it was; the swatch is passed
        // on in both cases.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout playerBar = (LinearLayout)findViewById(R.id.music_controls);
            if (playerBar != null) {
                playerBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(swatchColor);
    }

    // Colors the player controls; -1 takes the color from the toolbar theme.
    private void applyToolbarColors(int swatchColor) {
        // With a swatch the primary color is the swatch itself; the accent then comes from the
        // toolbar theme's secondary color, with primary as its fallback argument, or equals
        // primary when no theme resolves.
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeId));
            }
        } else {
            primaryColor = swatchColor;
        }

        accentColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    // Without a menu item yet, the animation is started once the options menu is created.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a pending start, so the next menu creation will not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
     * device without phone support.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and leaves the time visible; does nothing until the time view has been
     * looked up.
     */
    void stopBlinking() {
        if (blinker != null &&
            currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private int displayRotation = -1;

    /**
     * Keys in getPrefs() for the stored shuffle and repeat mode names.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
}
