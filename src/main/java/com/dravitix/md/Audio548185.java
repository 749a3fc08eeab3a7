/*
 * Shows one audio playlist with play, pause, skip, shuffle and repeat controls. Playback goes
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds the list from resource arrays or asks Audio548185_PlaylistManager to load or expand it,
 * and the answers arrive as local broadcasts handled by PlaylistManagerReceiver, which replace the
 * playlist field. onStart binds both services and registers three local receivers, and onStop
 * releases them, so broadcast updates reach the screen only while it is started. The receivers,
 * both service connections, the click handlers and the background CacheSyncTask share the
 * playlist, audioService and audioCacheService fields.
 */
package com.dravitix.md;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Implements the playlist adapter's click and context-menu hooks. A row tap lands in onItemClick,
 * a long press builds its menu in onCreateContextMenu, and the chosen menu entry is handled by
 * onContextItemSelected.
 */
@SuppressWarnings({"unused", "WeakerAccess", "unchecked", "rawtypes"})
public class Audio548185 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
//=================================================================================================
// Member Variables
//=================================================================================================

    private static boolean enabled = true;
    // Static, so one helper serves every instance of the screen; only isParentReachable consults
    // it here.
    private static AndromoActivity.ThemeHelper ANDROMO_APP_SETTINGS = new AndromoActivity.ThemeHelper();

    // Set by MusicServiceConnection when the bind completes and cleared in onDestroy. It is null
    // before the first connection, so the code here tests it before each use.
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Set by CacheServiceConnection. While it is null, the context menu actions send intents to
    // AudioCacheService instead of calling it directly.
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // A new task is created each time the cache service connects, and onStop cancels it.
    private CacheSyncTask syncTask;

    // Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
    // onSaveInstanceState reads its scroll offset.
    private View trackInfoView;
    int trackInfoScrollY;
    // These strings, together with trackInfoScrollY, hold the text of dialog 2. setTrackInfo fills
    // them, and they go into the saved state, so a recreated screen can show the dialog again
    // without a new lookup.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Set by showTrackInfo and cleared by the dialog's OK button or by cancelling it.
    // onPrepareDialog leaves dialog 2 unfilled while this is false.
    boolean showingTrackInfo;
    // Track whose info lookup runs under progress dialog 3. It is saved as a parcelable, so a
    // recreated screen restarts the lookup. It is cleared when the lookup ends or is cancelled.
    AudioItem pendingTrackItem;
    // The running lookup task. It is kept so that cancelling dialog 3, or onDestroy, can cancel
    // it.
    TrackInfoTask trackInfoTask;
    // Uri of the last live stream whose metadata came back empty. differsFromLastBadHtml compares
    // against it, so that stream is not queried again. It is written from the Completion callback
    // in onPrepareDialog.
    volatile String lastBadHtml;

    // True when the resource arrays describe a list that the playlist manager must expand. It
    // decides how onCreate obtains the list, whether onRestart reloads it and whether onStop saves
    // it.
    private boolean playlistExpandable;
    // When true, whichever of refreshPlaylistAdapter and the service connection first sees a bound
    // service plays track 0, and then clears the flag.
    private boolean autoPlayPending;
    private boolean configChanging;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // Records a request to show refresh progress made before the options menu existed.
    // onCreateOptionsMenu replays it.
    private boolean startProgressPending;
    // Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
    // state.
    private boolean needRefreshAction;
    // The list shown in the recycler view. It can become the very object the service plays: the
    // service connection swaps in the service's copy when both are the same playlist.
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int rotation;
    // Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
    // once, by refreshPlaylistAdapter or by the service connection, and then reset to -1.
    private int autoPlayTrack;
    // Last text given to setTrackTitle. Several branches compare it with the no_track string to
    // decide whether the title may be replaced or blanked.
    private String statusText;
    private PlayerType streamType;
    private Toast toast;
    // Color of the transport buttons and texts. applyToolbarTheme recomputes it, and inactiveColor
    // with it.
    private int activeColor;
    private int inactiveColor;
    // serviceBinding turns true when bindService is called, and serviceBound when the connection
    // arrives. onStart binds only when both are false, and onStop unbinds whenever serviceBinding
    // is set.
    private boolean serviceBound;
    private boolean serviceBinding;
    // All five flags are set true in the constructor. Each one gates one context menu entry or the
    // toolbar share action.
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;

    // Visibility to apply on the next blink tick of the elapsed-time view. Each tick toggles it.
    private boolean blinkVisible;
    // Created in the constructor, so it posts to the thread that builds the activity, which for an
    // activity is the main thread.
    private final Handler handler;

    private int toolbarColor;
    int appNameResId = -1;

    // Sound type waiting for a permission (1 ringtone, 2 notification, 3 alarm) and the track it
    // applies to. A value of -1 in both means nothing waits. The pair survives the trip to the
    // system settings screen or to the permission prompt, and is reset once that answers.
    private int pendingPermissionType;
    private int pendingTrackIndex;
    private AudioCacheApi cacheHandle;

//=================================================================================================
// Internal Types
//=================================================================================================

    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Any broadcast is ignored while the service plays another playlist, so playback started
         * elsewhere never moves these controls. STATE_CHANGED sets the buttons, seek bar and
         * blinking for the new state and then redraws the list. POSITION_CHANGED moves the seek
         * bar and the elapsed time. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its
         * message as the title.
         */
        @Override public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action))
            {
                AudioService.PlaybackState state;
                String stateName = intent.getStringExtra("com.dravitix.md.extra.STATE");
                intent.getIntExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name, and
                // NullPointerException when the STATE extra is missing.
                state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Stopped:
                        // Looked up again because onStop sets the field to null.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked only when it shows something other than no_track. A
                        // stopped player therefore drops a stale track name but keeps the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing makes the elapsed time blink through blinker. The other three
                        // states stop the blinking and leave the time visible.
                        startBlinking();
                        break;
                }

                // The whole list is redrawn after any state change, whichever state arrived.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action))
            {
                int seekPos;

                if (seekBar != null)
                {
                    seekPos = intent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text;
                text = intent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text arriving while the
                // service is stopped is blanked, except when the title already shows no_track (or
                // nothing has been shown), in which case the text is shown as it came.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.dravitix.md.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dravitix.md.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");

                if (message != null) setTrackTitle(message);
            }
        }
    }


    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravitix.md.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dravitix.md.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if ("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Measured against the old list, before the field is replaced. It is true when the
                // service holds no list or holds this one, and only then is the new object pushed
                // to the service below.
                boolean sameTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Modes are read from preferences, so the user's choices override whatever the
                // loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio548185_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Writes the list straight back through the manager's SAVE action, under the
                    // same file name it was loaded from.
                    savePlaylist();

                    if (sameTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) startBlinking();
                    }
                }
            }
            else if ("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by an expansion, whose result comes
                // back here as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameTracks = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist tempPlaylist = Audio548185_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (sameTracks)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dravitix.md.Audio548185.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status;
                String statusText = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override public void onReceive(android.content.Context context, android.content.Intent intent)
        {
        }
    }

    // Runs off the main thread after the cache service connects. It brings each cached playlist
    // item's record in line with the files on disk, the network settings and the service's play
    // state. Its Boolean result tells onPostExecute whether to redraw the list. The activity field
    // has to be set before execute, because every step reads through it.
    final class CacheSyncTask extends AsyncTask
    {
        Audio548185 activity;

        /**
         * Returns false without touching anything when there is no playlist or no cache service.
         */
        @Override protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean allowCaching = NetworkUtils.isCacheAllowed();
                boolean allowBackgroundLoading = NetworkUtils.isDownloadAllowed();

                // With a service, the walk also sets play states and queues downloads. Without
                // one, it only reconciles the downloaded flags against the files on disk.
                if (activity.audioService != null)
                {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // current is only used together with playlistActive, so when the service plays
                    // another list the value chosen here marks no item as current.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // isCancelled is checked on each pass, so a cancel from onStop ends the walk
                    // between two items.
                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String mediaUri = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isCached(mediaUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.downloaded)
                                {
                                    // A local item is marked not downloaded when caching is off or
                                    // its cached file is gone.
                                    if (!allowCaching || !hasCachedFile(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (!allowCaching || !hasCachedFile(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is sent to download only while downloads are
                                // allowed, and only when it is cacheable and not a live stream.
                                if (allowBackgroundLoading && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.streamInfo.isLiveStream()) activity.audioCacheService.queueDownload(item.uri);
                                }
                                else
                                {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current track of this list is reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playlistActive || !current)
                                        {
                                            activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The current track takes its mark from the live service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. A stopped current track
                            // keeps whatever state it had.
                            if (playlistActive && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(mediaUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String mediaUri = item.uri;

                            if (activity.audioCacheService.isCached(mediaUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.downloaded)
                                {
                                    if (!allowCaching || !hasCachedFile(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemDownloaded(mediaUri, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (!allowCaching || !hasCachedFile(activity, cacheItem.fileName))
                                        {
                                            activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemDownloaded(mediaUri, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can unbox it as a Boolean.
            return new Boolean(changed);
        }

        @Override protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. It redraws only when something changed and the task was not
         * cancelled, so a task cancelled in onStop leaves the list alone.
         */
        @Override protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean)result).booleanValue();

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

//=================================================================================================
// Constructors
//=================================================================================================

    public Audio548185()
    {
        super();

        // Both colors start equal. applyToolbarTheme replaces them in onCreate and again when a
        // toolbar swatch arrives.
        activeColor = 0xDFFFFFFF;
        inactiveColor = 0xDFFFFFFF;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareActionEnabled = true;

        // -1 means no permission request is waiting.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;

        streamType = PlayerType.STREAM;
        blinkVisible = false;
        // -1 until onCreate reads the display rotation.
        rotation = -1;
        autoPlayTrack = -1;

        this.handler = new Handler();
    }

//=================================================================================================
// Base Class Overrides
//=================================================================================================

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }


    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio548185_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override protected boolean isParentReachable()
    {
        return ANDROMO_APP_SETTINGS.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected void onToolbarSwatchReady(int color, int contrastColor)
    {
        // A swatch color of -1 leaves the control bar background unchanged. The contrast color is
        // always passed on, so icons and texts are recolored either way, and a contrast value of
        // -1 makes applyToolbarTheme fall back to the toolbar theme's primary color.
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(color);
        }
        applyToolbarTheme(contrastColor);
    }

//=================================================================================================
// Overrides
//=================================================================================================

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for the life of the screen. onStart registers the receivers with it and onStop
        // unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio548185_activity_title);

        // The control bar starts as a ViewStub under the music_controls id. onToolbarSwatchReady
        // later looks up the same id and casts the result to LinearLayout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id it declares itself.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // Cached in fields so that updatePlayPauseButtons can swap their visibility without new
        // lookups.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        // The layout has to contain R.id.recycler; otherwise the next line throws a
        // NullPointerException.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appNameResId as not chosen yet.
        if (appNameResId == -1) appNameResId = AppInfo.getAppId(this);

        boolean trackInfoPending;
        // Restores, under the keys onSaveInstanceState writes, the track info text, the title and
        // the refresh flags. trackInfoPending ends up true if the info dialog was showing or a
        // lookup was running, and that changes the max age used for the first load below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle also puts the text on screen right away.
            if (statusText != null) setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent. The value waits for refreshPlaylistAdapter or the
            // service connection to use it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is loading or expanding, expandable lists go through the manager and
        // all other lists are built straight from the resource arrays.
        if (!Audio548185_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548185_track_types, R.array.Audio548185_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // On a plain start the saved file may be up to 86400000 ms, that is 24 hours, old.
                // When the info dialog was showing or being fetched, 0 is passed instead.
                loadPlaylistFile((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio548185/playlist_990661_869516_548185";
                // The builder's path is the same string expandPlaylist uses and the one the asset
                // lookup falls back to. The id is the class name on both routes, so either way the
                // list gets the same id.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio548185_track_files, R.array.Audio548185_track_titles, R.array.Audio548185_track_descriptions, R.array.Audio548185_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start while the manager is busy, the flags are worked out again. A
                // restored state already carries them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548185_track_types, R.array.Audio548185_track_files);
            }
            // An expansion that is still running keeps its progress shown.
            if (Audio548185_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 50 belongs to the write-settings screen opened by
            // requestWriteSettingsPermission. The result code is ignored and canWriteSettings is
            // asked again. On a grant, the remembered type and track continue to the storage
            // permission step; otherwise the pending pair is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {
                        requestStoragePermissionAndSet(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands this screen's list to the service before asking it to play. Pressing play
            // here therefore switches the service to this list, starting at the list's current
            // index, or 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it is on this list. Otherwise
                // only the list's current index moves and the rows are redrawn, with no playback
                // started.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. setPlaylistMode stores the choice and
                // shows the matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap steps OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF, with a toast
                // for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // The item id carries the track index, and the group id picks the action. Groups 1, 2 and 3
    // set a ringtone, notification sound or alarm sound; 4 shares; 6 opens track info; 11
    // downloads and then plays; 12 queues a download; 13 cancels one; 14 and 15 play; 16 pauses;
    // 17 stops; 18 rewinds; 19 deletes the cached file. A known group whose guard fails still ends
    // in the final return true.
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        // -1 is not a track index, so the base class handles the item.
        if (index == -1) return super.onContextItemSelected(item);

        int playlistGroup = item.getGroupId();

        // Group 6 remembers the track and opens progress dialog 3. onPrepareDialog then starts the
        // lookup for pendingTrackItem.
        if (playlistGroup == 6)
        {
            AudioItem audioItem;

            if (playlist != null)
            {
                audioItem = playlist.getItem(index);

                if (audioItem != null)
                {
                    audioItem.streamInfo.isLiveStream();

                    pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        switch (playlistGroup)
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    // From API 23, changing a system sound needs the write-settings grant first.
                    // requestWriteSettingsPermission keeps the type and index, so onActivityResult
                    // can carry on afterwards.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled)
                {
                    String shareText;
                    int errorResId;
                    Intent intent;

                    intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            // Uses the same text format as the share action. A track without a
                            // title shares its uri instead.
                            shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0) shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            errorResId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        errorResId = R.string.error_no_playlist;
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream())
                        {
                            // notificationId becomes the request code of the play PendingIntent.
                            // The load PendingIntent takes a second IdGenerator value.
                            int notificationId = IdGenerator.next();
                            String trackName = audioItem.title;
                            Intent cacheIntent;
                            Intent fromServiceIntent;
                            PendingIntent pendingIntent;
                            PendingIntent playIntent;

                            // The play intent is built in full here: track index, player type,
                            // playlist id, manager prefix, title, and a PendingIntent that loads
                            // the saved playlist file. It is then handed to the cache service as
                            // the intent to run after the download.
                            cacheIntent = new Intent("com.dravitix.md.audio.action.PLAY", null, this, AudioService.class);
                            cacheIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", index);
                            cacheIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                            if (playlist != null) cacheIntent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", playlist.id);
                            cacheIntent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX", Audio548185_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) cacheIntent.putExtra("com.dravitix.md.extra.TITLE", trackName);

                            fromServiceIntent = Audio548185_PlaylistManager.createLoadIntent(this, "Audio548185_playlist.json");
                            pendingIntent = PendingIntent.getService(this, IdGenerator.next(), fromServiceIntent, 0);
                            cacheIntent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                            playIntent = PendingIntent.getService(this, notificationId, cacheIntent, 0);

                            if (playIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // With the cache service bound, the download is requested
                                    // directly. Otherwise the same request goes out as a DOWNLOAD
                                    // intent with AUTOPLAY true and the play intent attached.
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                }
                                else
                                {
                                    Intent cacheServiceIntent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", playIntent);

                                    startService(cacheServiceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            return true;
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream())
                        {
                            String mediaUri = audioItem.uri;

                            // Queues the download without autoplay: directly on the bound service,
                            // or else through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(mediaUri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dravitix.md.extra.FROM_URI", mediaUri);
                                cacheIntent.putExtra("com.dravitix.md.extra.AUTOPLAY", false);

                                startService(cacheIntent);
                            }

                            return true;
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound service. With none, the case breaks and the selection
                // still counts as handled.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        String mediaUri = audioItem.uri;
                        audioCacheService.cancelDownload(mediaUri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups start the track through playTrackAt, which also switches the service
                // to this list.
                this.playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only when the service is on this list and the index is
                // the current track. The tap is consumed either way.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                return true;

            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean savedProgress = false;

                    // Rewinding the current track of this list seeks the player to 0 and clears
                    // the stored progress. For any other track, only the stored progress is
                    // cleared, and only while the cache service is bound. The list is redrawn only
                    // when progress was cleared.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index)))
                    {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        savedProgress = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            savedProgress = true;
                        }
                    }

                    if (savedProgress)
                    {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null)
                    {
                        String mediaUri = audioItem.uri;
                        // With the cache service bound the file is deleted directly. Otherwise a
                        // DELETE intent carrying the uri is sent to the service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(mediaUri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.dravitix.md.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dravitix.md.extra.FROM_URI", mediaUri);
                            startService(cacheIntent);
                        }

                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is pinned to the toolbar with its own icon. Otherwise it is
        // removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefreshAction is set, and its reference is
        // stored for showRefreshAction. A progress request made before the menu existed is
        // replayed now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) this.showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entries matching the stored modes are checked.
        // ONE_TRACK maps to repeat_mode_single, ALL_TRACKS to repeat_mode_all, and anything else
        // to repeat_mode_off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout;
        adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);
    }

    @Override protected void onDestroy()
    {
        // A running info lookup is cancelled and its pending item dropped before the screen goes
        // away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // Only the reference is dropped here, since onStop has already unbound the service.
        audioService = null;
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position and current track are saved first, because the expansion
                // will replace the list.
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                // Share text prefers the service's now-playing title, followed by the item uri
                // when the item is shareable. Without a service track it uses the list's current
                // item. With neither, it falls back to listening_to with the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A title equal to no_track is skipped, so that placeholder text is never
                    // shared.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
                    {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) nowPlaying = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(shareIntent);

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries leave handled false, so after switching the mode they are also
            // offered to the base class.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // A repeat entry counts as handled only when a list exists. Without one, the mode is
            // not changed and the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                Intent intent;
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Items not handled above go to the base class, and its answer becomes the result.
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item)) return false;
        }

        return true;
    }

    @Override protected void onPause()
    {
        super.onPause();

        // The list position and current track are saved each time the screen leaves the
        // foreground.
        savePlaylistState();
        configChanging = false;
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes 1, 2 and 3 are the sound types that requestStoragePermissionAndSet used as
        // codes. A grant sets the waiting track as ringtone, notification sound or alarm sound.
        // The pending pair is cleared whatever the outcome.
        switch (requestCode)
        {
            case 1:
                // An empty results array is what Android returns for an interrupted request. It is
                // treated as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart()
    {
        super.onRestart();

        // For an expandable list, returning to the screen rereads the manager's status. EXPANDED
        // starts another expansion, SAVED reloads the file with a 24-hour max age, and any other
        // status leaves the list as it is.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio548185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists. For each of
        // artist, album, year, Shoutcast and description, the heading, the divider line and the
        // text show when the value is non-empty and hide together otherwise. An empty title shows
        // track_has_no_title.
        if (id == 2)
        {
            if (!showingTrackInfo) return;
            if (trackInfoView == null) return;

            TextView textView;
            View textLine;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));

            View headingView = trackInfoView.findViewById(R.id.artist_heading);

            textLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (textLine != null) textLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (textLine != null) textLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);

            textLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (textLine != null) textLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (textLine != null) textLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);

            textLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (textLine != null) textLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (textLine != null) textLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);

            textLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (textLine != null) textLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (textLine != null) textLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);

            textLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (textLine != null) textLine.setVisibility(View.VISIBLE);
                if (textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the new text is laid out. It restores
                    // the offset that onSaveInstanceState read, or the 0 set by showTrackInfo.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) scrollView.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
            else
            {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (textLine != null) textLine.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts a lookup for pendingTrackItem according to its kind: live streams
            // use LiveStreamInfoTask, assets use AssetInfoTask on an opened file descriptor, and
            // other uris use FileInfoTask. With no pending item, the dialog is removed on the next
            // handler turn.
            if (pendingTrackItem != null)
            {
                final AudioItem pendingItem = pendingTrackItem;

                if (pendingItem.streamInfo.isLiveStream())
                {
                    // A stream whose url equals lastBadHtml returned unusable metadata last time.
                    // It is not queried again, and basic info is shown straight away.
                    if (differsFromLastBadHtml(pendingItem.uri))
                    {
                        pendingTrackItem = pendingItem;

                        final Completion callback = new Completion(this, pendingItem)
                        {
                            @Override public void call(Object value)
                            {
                                TrackMetadata metaData;
                                final AudioItem audioItem = (AudioItem)this.param;
                                if (value instanceof TrackMetadata)
                                {
                                    metaData = (TrackMetadata)value;
                                    // A standard or Shoutcast response shows full metadata, and
                                    // only when it names a track. Any other response stores its
                                    // url in lastBadHtml and shows basic info titled by the
                                    // track text, or else by the url, percent-decoded when it is
                                    // http or https.
                                    if (metaData != TrackMetadata.empty())
                                    {
                                        if (metaData.getStreamTitle().length() > 0) showTrackInfo(audioItem, metaData);
                                    }
                                    else
                                    {
                                        ((Audio548185)activity).lastBadHtml = audioItem.uri;
                                        String trackTitle;
                                        trackTitle = metaData.getStreamTitle();

                                        if (trackTitle.length() == 0)
                                        {
                                            // Example: an http url containing %20 is shown with a
                                            // space after Uri.decode, while a uri with another
                                            // scheme is shown unchanged.
                                            trackTitle = audioItem.uri;

                                            if (trackTitle != null && (trackTitle.startsWith("http://") || trackTitle.startsWith("https://")))
                                            {
                                                trackTitle = Uri.decode(trackTitle);
                                            }
                                        }

                                        if (trackTitle.length() > 0)
                                        {
                                            audioItem.title = trackTitle;
                                            showTrackInfo(audioItem, TrackMetadata.empty());
                                        }
                                    }
                                }
                                else
                                {
                                    // Any result that is not a TrackMetadata, null included, still
                                    // opens the dialog with basic info.
                                    metaData = TrackMetadata.empty();
                                    showTrackInfo(audioItem, metaData);
                                }
                            }
                        };

                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        // Stored so that cancelling dialog 3 or destroying the screen can cancel
                        // the task.
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                    else
                    {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackItem = pendingItem;

                    final Completion callback = new Completion(this, pendingItem)
                    {
                        @Override public void call(Object value)
                        {
                            TrackMetadata metaData;
                            final AudioItem audioItem = (AudioItem)this.param;

                            if (value instanceof TrackMetadata)
                            {
                                metaData = (TrackMetadata)value;
                            }
                            else
                            {
                                metaData = TrackMetadata.empty();
                            }
                            showTrackInfo(audioItem, metaData);
                        }
                    };

                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(new Audio548185TrackInfoCallback(this, pendingItem));
                        trackInfoTask = task;
                        try
                        {
                            String assetName = pendingItem.uri;
                            // A dialog restored after a rotation is prepared before the list loads:
                            // the assets then lie in this screen's folder.
                            String assetFolder = playlist != null ? playlist.folder : "Audio548185/playlist_990661_869516_548185";

                            // Example: folder music and uri song.mp3 open the asset
                            // music/song.mp3. A null or empty folder leaves the uri as the asset
                            // name.
                            if (assetFolder != null && !"".equals(assetFolder)) assetName = assetFolder + "/" + assetName;

                            // openFd throws IOException when the asset cannot be opened. The catch
                            // then clears the lookup state and falls back to basic info.
                            task.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // The removal of dialog 3 and the fallback dialog are posted, so they
                            // run after onPrepareDialog has returned.
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override public void run()
                                    {
                                        Audio548185.this.removeDialog(3);
                                        showTrackInfo(pendingItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(new Audio548185TrackInfoCallback(this, pendingItem));
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            Audio548185.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Dialog 2 wraps a freshly inflated info view, kept in trackInfoView for
            // onPrepareDialog. Both OK and cancel clear showingTrackInfo, so a dismissed dialog is
            // not shown again after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                // An indeterminate progress dialog. Cancelling it stops a running lookup, forgets
                // the pending item and removes the dialog, so the next showDialog(3) builds a new
                // one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override public void onCancel(DialogInterface dialog)
                    {
                        // When no task is running, the cancel only dismisses the dialog;
                        // pendingTrackItem and the dialog instance stay.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // Written only while a lookup is pending. A restored bundle without it leaves
        // pendingTrackItem null, and no lookup restarts.
        if (pendingTrackItem != null) savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written, and a restore starts at 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onStart()
    {
        super.onStart();

        // The player type is reread on every start, so a changed preference applies the next time
        // the screen comes forward.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding starts only when no bind is established or waiting. BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent startIntent = new Intent("com.dravitix.md.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until its connection sets cacheBound. The
        // connection then loads the cache and starts a sync task.
        if (!cacheBound)
        {
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start. A null field means it is not
        // registered.
        if (audioReceiver == null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.dravitix.md.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravitix.md.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravitix.md.Audio548185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravitix.md.Audio548185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // On a first start audioService is still null, so this shows the idle state until
        // MusicServiceConnection calls it again.
        this.updatePlaybackUi();
    }

    @Override protected void onStop()
    {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is still saving or
        // expanding.
        if (playlistExpandable && !Audio548185_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound)
        {
            this.unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // serviceBinding, not serviceBound, decides the unbind, so a bind still waiting for its
        // connection is released too.
        if (serviceBinding)
        {
            this.unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that the next setTrackTitle and updatePlaybackUi look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

//=================================================================================================
// Static Methods
//=================================================================================================

    private static boolean hasCachedFile(Audio548185 activity, String uri)
    {
        // True only when the cache service is bound, the file name is non-empty, and the cache
        // path it maps to exists on disk.
        boolean hasFile = false;
        if (activity.audioCacheService != null && uri != null && uri.length() > 0)
        {
            String filePath;
            filePath = activity.audioCacheService.getCachePath(uri);
            hasFile = (new File(filePath)).exists();
        }
        return hasFile;
    }

    private static String getAnalyticsEventName()
    {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }

//=================================================================================================
// Private Methods
//=================================================================================================

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences;

        preferences = getPrefs();
        // Preferences take priority, and the stored name defaults to OFF. The playlist and service
        // fallbacks apply only when no preferences object is returned. A stored name that is not
        // an enum constant makes valueOf throw.
        if (preferences != null) repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null) repeatMode = playlist.repeatMode;
            else if (audioService != null) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        // Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, then
        // the list, then the service.
        if (preferences != null) shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        // The named file holding REPEAT_MODE and PLAYLIST_MODE. List position and current track go
        // to the activity's own preferences instead.
        return this.getSharedPreferences("com.dravitix.md.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView;

        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
            // activeColor. OFF shows the plain repeat icon in inactiveColor.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notice)
    {
        // The mode goes to the service, the list and the indicator, and is then stored so
        // getRepeatMode returns it next time. commit writes synchronously. A null or empty notice
        // shows no toast.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences;

        preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0)
        {
            showToast(notice);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button;

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE only recolors the button and keeps whatever image it already has. The other
            // modes reset the shuffle icon in inactiveColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String notice)
    {
        // The local list is set to the mode first, and is reshuffled whenever SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist playerPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playerPlaylist != null)
        {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local one.
                if (playlist == null || !playerPlaylist.hasSameOrder(playlist)) playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences;

        preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (notice != null && notice.length() > 0)
        {
            showToast(notice);
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // A single toast is reused so that quick changes replace the shown text
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void expandPlaylist()
    {
        Intent intent;

        // Places a builder-made playlist with this screen's path, id and modes into the manager's
        // current slot, then sends EXPAND with the resource array ids and the file name.
        // SAVE_AFTER_EXPANDING asks for the result to be stored. The answer arrives as
        // PLAYLIST_EXPANDED in PlaylistManagerReceiver.
        intent = new Intent("com.dravitix.md.Audio548185.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio548185_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio548185/playlist_990661_869516_548185";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = this.getClass().getName();

        Audio548185_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548185_track_files);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548185_track_titles);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548185_track_descriptions);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548185_track_types);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548185_playlist.json");
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Progress shows at once, or is queued until the menu exists.
        this.showRefreshAction();
    }

    private void showRefreshAction()
    {
        // Expanding the refresh item's action view shows the progress. With no menu yet,
        // startProgressPending records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
        {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending request is cleared too, so a later onCreateOptionsMenu does not show
        // progress.
        startProgressPending = false;
    }

    private void savePlaylist()
    {
        Intent intent;

        intent = new Intent("com.dravitix.md.Audio548185.PlaylistManager.action.SAVE", null, this, Audio548185_PlaylistManager.class);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548185_playlist.json");
        // The list goes to the manager through its static current slot rather than the intent, and
        // is set before the service is started.
        Audio548185_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void savePlaylistState()
    {
        int listIndex;
        SharedPreferences preferences;

        // Without a layout manager nothing is saved. Otherwise it saves the first fully visible
        // row and, when a list exists, its player state name and current index.
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so the top is saved.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Opens the same private file that refreshPlaylistAdapter reads.
            preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Fetched on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // With the service on this list, the seek bar takes its max and position from the
            // service and the one-second progress loop starts while it plays. Otherwise the bar is
            // disabled, both times show 0:00, the title shows no_track, blinking stops and the
            // rows are redrawn.
            if (audioService != null && isPlayingThisPlaylist())
            {
                int seekPos;

                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, nothing has been
                    // shown yet, or no_track is showing. A message shown by an ERROR broadcast
                    // therefore stays.
                    if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    seekPos = audioService.getPosition();
                    // -1 from the service means no position, and both progress and time reset to
                    // 0.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seekPos = audioService.getDuration();
                    setTotalTimeText((seekPos != -1) ? TimeFormatter.format(seekPos) : "0:00");
                    // Starts the progress loop. Each progressUpdater run posts itself again for as
                    // long as the service plays.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; progress set from code is ignored. A drag while
                        // the service is on another list only moves the time label.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlinking();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service's list counts as this one under isSamePlaylist, whatever the
        // play state, so a stopped service on this list also counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // The write-settings grant exists only from API 23, so on older versions the answer is
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void requestWriteSettingsPermission(final int type, int trackIndex)
    {
        // The type and track are recorded before asking. OK opens this package's write-settings
        // screen with request code 50, handled in onActivityResult. Cancel or dismissal clears the
        // pending pair.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dravitix.md"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        this.showConfirmDialog(message, listener, cancelListener);
    }

    private void requestStoragePermissionAndSet(final int type, final int trackIndex)
    {
        // With WRITE_EXTERNAL_STORAGE granted, the sound is set at once and the pending pair is
        // cleared. Otherwise the permission is requested with the sound type as request code,
        // after a rationale dialog when the system asks for one. Example: type 2 and track 5
        // without the permission lead to request code 2, and a grant then sets track 5 as the
        // notification sound.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548185.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                this.showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // A type outside 1 to 3 sets nothing, but the pending pair is still cleared.
            switch (type)
            {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument.
        // BUTTON_POSITIVE means OK, and any other value counts as a refusal.
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void playTrackAt(int index)
    {
        // The list's current index always moves. Playback follows only when the adapter has an
        // item at that index and the service has connected at least once.
        if (playlist != null) playlist.setCurrentIndex(index);
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item checked here comes from the adapter, not from the playlist.
        AudioItem audioItem = (adapter != null) ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Cleared so that updatePlaybackUi replaces the title with the new track's text.
            titleView = null;

            // Without an established connection, the screen binds with the same play intent, and
            // MusicServiceConnection refreshes the UI when the bind lands.
            if (serviceBound)
            {
                this.updatePlaybackUi();
            }
            else
            {
                serviceBinding = true;
                this.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void startBlinking()
    {
        // startBlinking does nothing if blinker is null. stopBlinking acts only once
        // currentTimeView has been looked up by setCurrentTimeText; it then stops the timer and
        // leaves the time visible.
        if (blinker != null) blinker.start();
    }

    void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void applyPlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service and carries the service's position and state over. If
        // the service's old list does not match this screen's list but is the same playlist as
        // newPlaylist, newPlaylist's current index is moved to the service's current track. If the
        // old list is a different playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.checkState();
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) return;

                    int newIndex = oldPlaylist.getCurrentIndex();

                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched for, first as an object and then by uri.
                    // Example: old index 3 holds another track and the playing item sits at 5 in
                    // the new list, so the new index is 5.
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }

                    // An index not found, -1, fails isValidIndex and leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) newPlaylist.setCurrentIndex(newIndex);
                }

                // Whenever the service had a list, its playback state is copied into the list
                // given to it.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void loadPlaylistFile(long maxAgeMillisecs)
    {
        Intent intent;

        // The manager's reply is handled in PlaylistManagerReceiver. A loaded list replaces the
        // current one, and a not-loaded answer starts an expansion.
        intent = new Intent("com.dravitix.md.Audio548185.PlaylistManager.action.LOAD", null, this, Audio548185_PlaylistManager.class);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548185_playlist.json");
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    private void setTrackTitle(String text)
    {
        // statusText is set even before a title view exists, so the text is still saved and
        // compared later.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        // Looked up once and then reused from the field; onStop does not clear it.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    }

    private void applyToolbarTheme(int swatchColor)
    {
        int toolbarTheme;

        // activeColor is the swatch color, or the toolbar theme's primary color when swatchColor
        // is -1. It keeps its old value when -1 meets a screen without a toolbar theme.
        if (swatchColor != -1)
        {
            activeColor = swatchColor;
        }
        else
        {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        }
        // inactiveColor equals activeColor unless a toolbar theme supplies a secondary color
        // derived from it. The transport buttons and texts take activeColor, and the shuffle and
        // repeat indicators take inactiveColor.
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }

        ImageView imageView;
        imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);
        imageView = (ImageView)this.findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)this.findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    private void setRingtone(int index, int type)
    {
        String extStorageState = Environment.getExternalStorageState();

        // Needs mounted external storage. Live streams are refused with a message naming the sound
        // type, and a ringtone is refused on devices without a phone radio. Every other case
        // starts SetRingtoneService with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            String text;
            AudioItem item = null;
            Intent intent;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);

                if (item != null)
                {
                    if (item.streamInfo.isLiveStream())
                    {
                        text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService()
    {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no voice radio. A missing TelephonyManager counts as having phone
        // service.
        if (telephonyManager != null) result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private String getRingtoneTypeName(int type)
    {
        String text;

        // Only the three RingtoneManager types have a name. Any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                text = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                text = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                text = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;
        android.support.v7.widget.RecyclerView.Adapter adapter;
        PlaylistAdapter playlistAdapter = null;

        adapter = recyclerView.getAdapter();

        // The adapter is created on first use, with this screen as click listener and context menu
        // creator. Later calls give the existing adapter the new list.
        if (adapter == null)
        {
            playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548185);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences;
        int index;

        preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Scrolls to the row saved by savePlaylistState, or to 0 when nothing was saved.
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

        if (playlist != null)
        {
            boolean sameTracks;

            if (audioService != null)
            {
                // An AutoPlayTrack from the intent is used once. It plays only while the service
                // is stopped or paused on another list, and is then cleared.
                if (autoPlayTrack >= 0)
                {
                    sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());

                    // Auto play does not interrupt this list when it is playing or paused, nor
                    // another list that is playing.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTracks))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    sameTracks = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) playTrackAt(0);
                }
                else
                {
                    // Nothing to auto play, so the method returns with autoPlayPending left as it
                    // is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // A true argument counts only while the service is on this list. The pause button then
        // shows and the play button hides; otherwise it is the other way round.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private String getNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            // An item without a title uses its uri. Otherwise the text is the title, followed by
            // artist, album and year in parentheses with empty parts skipped, and then the uri
            // when the item is shareable. Example: title T, artist A, no album, year Y gives T (A,
            // Y); album B alone gives T (B).
            if (title == null || title.length() <= 0)
            {
                String mediaUri = item.uri;
                if (mediaUri != null && mediaUri.length() > 0) text = item.uri;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear) text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                if (item.isShareable())
                {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when the item is null and the inner
        // text is empty.
        return this.getString(R.string.listening_to, text);
    }

//=================================================================================================
// Callbacks
//=================================================================================================

    @Override public void onItemClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0) return;

        this.playTrackAt(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override public void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each entry carries the track index as item id and the action as group id, which
        // onContextItemSelected reads back. No list or an invalid index leaves the menu empty. The
        // info entry appears only when the item exists, and the ringtone entry only on devices
        // with a phone radio.
        if (playlist == null) return;
        if (!playlist.isValidIndex(index)) return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService())
        {
            menu.add(1,  index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled)
        {
            menu.add(2,  index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

//=================================================================================================
// Callback Helpers
//=================================================================================================

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metaData)
    {
        // The lookup state is cleared at once. The dialog swap is posted to the handler's thread:
        // it removes progress dialog 3, fills the info fields, resets the scroll and shows dialog
        // 2.
        pendingTrackItem = null;
        trackInfoTask = null;

        if (handler == null) return;
        handler.post(new Runnable()
        {
            @Override public void run()
            {
                Audio548185.this.removeDialog(3);
                Audio548185.this.setTrackInfo(audioItem, metaData);
                Audio548185.this.trackInfoScrollY = 0;
                Audio548185.this.showingTrackInfo = true;
                Audio548185.this.showDialog(2);
                Audio548185.this.differsFromLastBadHtml(audioItem.uri);
            }
        });
    }

    /** Shows the track info dialog from its top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** The lookup has ended: nothing is pending any more. */
    void stopTrackInfoRefresh()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    private void setTrackInfo(AudioItem audioItem, TrackMetadata metaData)
    {
        // metaData is compared by reference, so only the exact object from TrackMetadata.empty()
        // counts as empty. Without metadata the title is the item's title and the Shoutcast block
        // is empty.
        if (metaData == null || metaData == TrackMetadata.empty())
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String eol = System.getProperty("line.separator");

            // A stream title is added below the item title after a blank line.
            if (metaData.getStreamTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + eol + eol + metaData.getStreamTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // A status of 0 reads as offline, and any other value as online. The block then lists
            // listeners, peak, maximum and bitrate, one per line.
            trackInfoShoutcast = this.getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            trackInfoShoutcast += this.getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + eol;
            trackInfoShoutcast += this.getString(R.string.metadata_peak_listeners, metaData.peakListeners) + eol;
            trackInfoShoutcast += this.getString(R.string.metadata_max_listeners, metaData.maxListeners) + eol;
            trackInfoShoutcast += this.getString(R.string.metadata_bitrate, metaData.bitrate);
        }

        // Artist, album and year are always cleared, so their rows hide. The description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

//=================================================================================================
// Tasks and Receivers
//=================================================================================================

    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            // Runs every second through seekBar.postDelayed while the service plays, and stops
            // rescheduling once it does not. A null seekBar, as after onStop, also ends the loop.
            if (audioService == null) return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private boolean differsFromLastBadHtml(String url)
    {
        // A null url never counts as differing, so no lookup starts for it.
        return (url != null && !url.equals(lastBadHtml));
    }

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the elapsed-time view between visible and invisible. startBlinking and
        // stopBlinking run the timer from the Paused state.
        @Override public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

//=================================================================================================
// Callbacks
//=================================================================================================

    private class CacheServiceConnection implements ServiceConnection
    {
        @Override public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Takes the service from the binder's reference and loads this screen's cache file.
            // Then it starts a fresh CacheSyncTask, setting its activity field before execute.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548185_cache.dat");

            syncTask = new CacheSyncTask();
            syncTask.activity = Audio548185.this;
            syncTask.execute();
        }

        @Override public void onServiceDisconnected(ComponentName className)
        {
            // audioCacheService keeps its last value after a disconnect. Only cacheBound drops, so
            // the next onStart binds again.
            cacheBound = false;
            cacheHandle = null;
        }
    }

    private ServiceConnection cacheServiceConnection = new CacheServiceConnection();

    private class MusicServiceConnection implements ServiceConnection
    {
        @Override public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The UI is refreshed first. Then the lists are reconciled: an empty service gets this
            // list, and a service already on this list supplies its own object. A pending auto
            // play starts after that.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused) startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // From here on, the adapter, this screen and the service share one Playlist
                    // object, so index and mode changes made through any of them show in all
                    // three.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);

                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) ((PlaylistAdapter)adapter).setPlaylist(servicePlaylist);
                }

                // Unlike refreshPlaylistAdapter, this plays the auto play track whatever the
                // service is doing.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override public void onServiceDisconnected(ComponentName className)
        {
            // audioService keeps its reference and only serviceBound drops, so the next
            // playTrackAt binds again.
            serviceBound = false;
        }
    }

    // One connection object serves every bind and unbind, since unbindService must receive the
    // same instance that was passed to bindService.
    private ServiceConnection serviceConnection = new MusicServiceConnection();

//=================================================================================================
}
