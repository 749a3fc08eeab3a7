/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, skip and seek requests to a bound AudioService while mirroring that service's
 * state in the seek bar, time labels and play/pause buttons. Playlists that need expanding are
 * loaded, expanded and saved through the Audio548181_PlaylistManager service, whose broadcasts
 * reach PlaylistManagerReceiver and replace the shared playlist field. onStart binds the audio and
 * cache services and registers three local receivers, and onStop releases all of them, so screen
 * updates only flow while the activity is started. Shuffle and repeat choices persist in a private
 * preferences file and are pushed into both the local playlist and the service's playlist.
 * Context-menu actions cover setting a track as ringtone, notification or alarm sound after
 * settings and storage permission checks, sharing, downloads, cache cleanup and a track-info
 * dialog fed by background lookup tasks.
 */
package com.dravitix.md;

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
 * The activity is its own click listener for the transport buttons and also the PlaylistAdapter's
 * item-click and context-menu callback, so the adapter calls onItemClick and onCreateContextMenu
 * directly with row positions, and the menu entries it builds come back through
 * onContextItemSelected.
 */
public class Audio548181 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean sleepOnPause = true;

    /**
     * One helper is shared by every instance of the screen; isParentReachable asks it with the
     * fixed key "material" each time the toolbar needs to know whether an up-navigation target
     * exists.
     */
    private static final AndromoActivity.ThemeHelper parentReachability;

    static {
        parentReachability = new AndromoActivity.ThemeHelper();
    }

    /**
     * Ids for the managed showDialog/onCreateDialog mechanism. DIALOG_TRACK_INFO shows gathered
     * metadata, and DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation in
     * onPrepareDialog starts the lookup task.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls the field,
     * so repeated start and stop cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Protected so subclasses can reach the list; the adapter is attached lazily by setupRecycler
     * once a playlist exists, so code reading getAdapter must handle null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * View references filled lazily by the setter helpers on first use; onStop nulls
     * trackTitleView and seekBar so they are looked up again after a restart instead of pointing
     * at stale views.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Cached because updatePlayPauseButtons toggles their visibility on every playback state
     * change; exactly one of the two is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set true when the activity hands over a non-configuration instance for a configuration
     * change and reset to false in every onPause.
     */
    private boolean activityRetained;

    private int toolbarColor;
    /**
     * accentColor tints the play, pause, skip icons and the time and title labels, and
     * controlColor tints the shuffle and repeat indicators when they are inactive;
     * applyToolbarTheme recomputes both from the theme or a supplied accent.
     */
    private int accentColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;

    private MenuItem refreshMenuItem;
    /**
     * progressWhenActionReady remembers a refresh animation requested before the options menu
     * existed, so onCreateOptionsMenu can start it once refreshMenuItem is found.
     * needRefreshAction keeps the refresh item in the menu, and playlistExpandable says the
     * playlist comes from the manager service rather than straight from resources.
     */
    private boolean progressWhenActionReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or setupRecycler call starts track 0; both of those
     * clear it after acting, and onCreate resets it to false.
     */
    private boolean resumePlayback;
    /**
     * Feature switches for the per-row context menu; onCreateContextMenu only adds an entry when
     * its flag is on, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * serviceBinding is set just before bindService and stays set after the connection arrives;
     * onStop tests it, not serviceBound, when deciding to unbind, so a bind that has not connected
     * yet is still released.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The cache sync task is created by the cache service connection callback and cancelled in
     * onStop before the cache service is unbound, because its background loop reads
     * audioCacheService.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheBinding;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast so quick repeated messages replace one another instead of
     * queueing.
     */
    private Toast toast = null;
    /**
     * The playlist shown in the list. It is replaced wholesale by PlaylistManagerReceiver and by
     * the service connection when the service already holds the same playlist, so code must read
     * the field each time rather than keep its own copy.
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle; saved in the instance state bundle so the title
     * survives recreation before the service reconnects.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no automatic start. It
     * is consumed by whichever of the service connection or setupRecycler sees a playlist and
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means not looked up yet; onCreate fills it once from AppInfo and the share actions use it
     * to name the app.
     */
    int appNameResId = -1;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548181_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper so every instance answers the same way for the "material"
        // key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A primary of -1 means no swatch colour was extracted, so the control bar keeps its layout
     * background; the accent is always passed on, and applyToolbarTheme treats an accent of -1 as
     * a request to use the theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlButtonsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlButtonsLayout != null)
                controlButtonsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(accent);
    }

    /**
     * Always yields "audio_event", since the lowercase form of "Audio" is fixed.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when nothing is stored. Enum
     * valueOf throws on an unknown name instead of returning null, so the fallback chain below is
     * reached only when getActivityPreferences returns null; it then prefers the local playlist's
     * mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same scheme as loadShuffleMode for the repeat mode: the REPEAT_MODE preference defaults to
     * OFF, and the playlist, service, OFF fallback chain only runs when no preferences object is
     * available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getActivityPreferences();
        if (settings != null)
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Builds the screen in a fixed order: inflate the control bar, wire the buttons, set up the
     * RecyclerView, restore saved dialog and status state, then obtain a playlist either directly
     * from resources or through the playlist manager. The service is not bound here; onStart binds
     * it and the connection callback pushes the playlist across.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548181_activity_title);

        // With NO_ID as inflated id the inflated layout keeps its own root id, and inflate
        // replaces the stub in the hierarchy, so later lookups of music_controls such as in
        // onToolbarSwatchReady find the inflated LinearLayout rather than the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // The null checks let the fields survive if they were already set; every button that is
        // found gets this activity as click listener, and onClick dispatches on the view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        View btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter changes never alter its own size, so
        // the frequent notifyDataSetChanged calls from playback broadcasts and the cache sync do
        // not force a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the not-yet-looked-up sentinel, so the lookup happens once per instance.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppId(this);

        // Becomes true when the track-info dialog was showing or a lookup was pending before
        // recreation; it selects a maximum age of 0 for the playlist load below instead of the
        // usual one.
        boolean gettingTrackInfo = false;
        // Every key read here is written by onSaveInstanceState; renaming a key on only one side
        // silently yields null, false or 0 after recreation rather than an error.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info lookup was in progress; the restored progress
            // dialog's onPrepareDialog restarts the lookup for it.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Shown straight away so a title or error message survives rotation even before the
            // service reconnects and updateControls runs.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once at creation; the connection callback or setupRecycler clears it back to -1
            // after starting the track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePlayback = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is sent and its broadcast later delivers the playlist to
        // PlaylistManagerReceiver. Otherwise an expandable playlist is requested asynchronously,
        // and a plain one is built synchronously from the four parallel resource arrays of files,
        // titles, descriptions and types.
        if (!Audio548181_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548181_track_types, R.array.Audio548181_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, that is 24 × 60 × 60 × 1000, or 0 when a
                // track-info dialog is being restored. The manager replies with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 86400000L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio548181/playlist_990661_869516_548181";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio548181_track_files, R.array.Audio548181_track_titles, R.array.Audio548181_track_descriptions, R.array.Audio548181_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                // The class name is the playlist id, the same value expandPlaylist sets, so a
                // playlist built here and one built by the manager carry the same id.
                trackBuilder.id = this.getClass().getName();
                // Shuffle and repeat modes come from the saved preferences, so a synchronously
                // built playlist starts with the user's last choices.
                playlist = trackBuilder.build();
                setupRecycler();
            }
        }
        else {
            // Only on a fresh start; after recreation the flags restored from the bundle are kept
            // as they were.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548181_track_types, R.array.Audio548181_track_files);
            // An expand started before recreation keeps running, so its spinner is restarted; if
            // the menu is not built yet, the pending flag defers it to onCreateOptionsMenu.
            if (Audio548181_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded in displayRotation; the field stays -1 if no display is
        // returned.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the accent from the toolbar theme, so controls are
        // tinted before any swatch callback arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed from the manager's last
     * status: after an expand it is expanded again, after a save it is reloaded with the 24-hour
     * maximum age. Any other status, and a non-expandable playlist, leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio548181_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
     * name and current index when a playlist exists. These go to the activity's own getPreferences
     * file, not the shared mode file; setupRecycler reads listIndex back to restore the scroll
     * position. commit writes synchronously on the calling thread.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    spe.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        spe.putInt("currentTrack", currentTrack);
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * Runs before onStop, so the scroll and playback state are stored even when the activity is
     * later destroyed without another callback.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing TelephonyManager is treated as having a radio, so only a reported PHONE_TYPE_NONE
     * hides or blocks the ringtone option.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this is true; from API
     * 23 the user must allow it on a system settings page, which requestWriteSettings opens.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Remembers the request type and row so onActivityResult can resume after the user returns
     * from the system settings page; declining or cancelling the prompt clears both back to -1.
     * The package uri opens the page for this app.
     */
    private void requestWriteSettings(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingRequestIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // showConfirmDialog wires this one listener to both the OK and Cancel buttons, so
                // which tells them apart; the negative button falls into the default branch.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dravitix.md"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Binds both services and registers the three local receivers, each guarded by a flag or null
     * check so a start never registers twice. updateControls runs immediately with whatever
     * service reference is already held, before the connection callback for this bind has arrived.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // PLAYER_TYPE 0 is also what onClick and the autoplay intent send; BIND_AUTO_CREATE
            // creates the service if it is not running, and the connection callback fills
            // audioService.
            Intent intent = new Intent("com.dravitix.md.audio.action.START", null, Audio548181.this, AudioService.class);
            intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound only becomes true in the connection callback, which also starts the
        // cache sync task.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Only these five playback broadcasts reach AudioServiceReceiver, and each is ignored
        // there unless this screen's playlist is the one the service holds.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Catches the ringtone service's success and error broadcasts that follow a setItemAsSound
        // request.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravitix.md.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dravitix.md.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // The manager announces load, miss, save, expand and error outcomes under this screen's
        // own action prefix, so another screen's manager broadcasts are not received here.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dravitix.md.Audio548181.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Gives the controls a consistent look right away; the connection callback calls it again
        // once the service is bound.
        updateControls();
    }

    /**
     * Cancelling the lookup task and dropping the pending item keeps a late callback from showing
     * a dialog on a destroyed activity; audioService is nulled so any later callback sees no
     * service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Tear-down mirrors onStart. The expandable playlist is saved first unless the manager is
     * already saving or expanding; the sync task is cancelled before the cache service is unbound
     * because its loop reads that service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio548181_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // serviceBound is cleared here as well because unbindService does not trigger
        // onServiceDisconnected, which only reports an unexpected loss of the service.
        if (serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Dropped so updateControls and setTrackTitle look the views up again after a restart; the
        // refresh spinner is collapsed since the manager's broadcasts can no longer reach this
        // screen.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Unwraps the service from the binder's reference, then reconciles playlists. An empty service
     * receives this screen's playlist; a service already holding the same playlist wins, and its
     * instance replaces the local one and the adapter's so both share cursor and state. A service
     * holding another non-empty playlist is left alone. Then a pending auto-play index, or else a
     * resume request, starts playback, and the indicator icons are refreshed.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            // A paused track shows by a blinking elapsed-time label, so a screen reconnecting to a
            // paused service starts blinking at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                }
                else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                // An explicit auto-play index takes priority over a resume request, and both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                }
                else if (resumePlayback) {
                    playTrackAt(0);
                    resumePlayback = false;
                }
            }
            // Icons follow the persisted modes, not the service's, because the preferences are the
            // source that setShuffleMode and setRepeatMode write.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible to flash the elapsed time
     * while paused; stopBlinking forces it back to visible so the label is never left hidden.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the main thread with the activity, so work posted to it runs on the UI thread;
     * the dialog code posts removals and the info dialog through it.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;
    /**
     * Reposts itself every 1000 ms on the seek bar while the service reports playing, so it stops
     * by itself on pause or stop. A position of -1 means unknown: the bar is given -1, which the
     * progress bar clamps to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * True only when a service and a playlist both exist and the service's playlist is the same
     * one by isSamePlaylist; nearly every display update is gated on it so playback started from
     * another screen does not drive these controls.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Refreshes seek bar, time labels, title and buttons from the service. When the service plays
     * this playlist and has a track, the bar's maximum becomes the duration, the position and
     * duration labels are filled, and progressUpdater is scheduled if playing. Otherwise every
     * control resets to 0:00, the no-track title and the play button, and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                int progress;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no title view is cached, no status exists,
                    // or the status is the no-track text, so an error message or a cleared title
                    // is not overwritten on each call.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The same variable is reused for the duration; a -1 duration shows 0:00,
                    // while a known one such as 185,000 ms is formatted by TimeFormatter.
                    progress = audioService.getDuration();
                    if (progress != -1)
                        setTotalTime(TimeFormatter.format(progress));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // Replaced on every call. Only user drags seek, and only while this playlist is
                // playing; the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when isPlaying is true and the service
     * holds this playlist, otherwise play. The argument alone is not enough because another
     * playlist may be the one playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts flashing the elapsed-time label through blinkTimer.
     */
    private void startBlinking() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer only when the time view has been found, and then makes the label visible
     * again so a stop during an invisible phase does not leave it hidden.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar if onStop dropped it, so a stop broadcast after a restart still resets
     * the bar and the 0:00 label.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Request code for the write-settings page; it reaches onActivityResult, while the runtime
     * storage permission uses the request types 1 to 3 and arrives in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means nothing pending. Together they carry a sound request, with 1 for ringtone, 2 for
     * notification and 3 for alarm, and its playlist row across the settings page and the
     * permission prompt.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * The result code is not consulted: whether access was granted is checked directly with
     * canWriteSettings. On success the saved request continues into requestSetSound's
     * storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestIndex != -1)
                        requestSetSound(pendingRequestType, pendingRequestIndex);
                }
                else {
                    pendingRequestType = -1;
                    pendingRequestIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate after write-settings: storage write permission. If missing, it either explains
     * first when Android says a rationale should be shown, or asks straight away, using the
     * request type 1 to 3 as the permission request code so onRequestPermissionsResult knows which
     * sound to set. With the permission already granted, the sound is set now and the pending
     * state cleared.
     */
    private void requestSetSound(int requestType, int itemIndex) {

        pendingRequestType = requestType;
        pendingRequestIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the request type back from the field set at the top of
                                // requestSetSound, since the dialog answers later.
                                ActivityCompat.requestPermissions(Audio548181.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        }
        else {
            // Maps request types to RingtoneManager types; any other value sets nothing but still
            // clears the pending state.
            switch (requestType) {
                case 1:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * An empty grantResults array, which occurs when the request is interrupted, counts as a
     * denial. The row comes from the pending index saved by requestSetSound, and both pending
     * fields are cleared after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise no offset is stored and onCreate falls back to 0. The other keys are always
     * written, even when null, so onCreate restores exactly what this screen held.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that a configuration change is keeping the activity's state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entry matching the persisted modes each time the menu opens; every
     * shuffle mode other than SEQUENTIAL maps to the on entry, and the repeat switch starts from
     * the off entry so an unexpected mode still checks something.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = subMenu.findItem(shuffleModeItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeItemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is forced onto the toolbar with its icon, or removed entirely. The refresh
     * item is kept only when needRefreshAction is set and is stored so the animation helpers can
     * expand its action view; an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets the pending flag first and clears it only once the action view could be expanded, so a
     * call made before the menu is built is replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        progressWhenActionReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a request cancelled before the
     * menu is built is not replayed later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenActionReady = false;
    }

    /**
     * Play hands this screen's playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Prev and next go to the service only when it is playing this
     * playlist; otherwise they just move the local cursor and redraw the rows, so the next play
     * starts at the newly selected row.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between SEQUENTIAL and SHUFFLE based on the persisted mode and
            // shows a toast naming the new state.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each step
            // persisted and announced by a toast.
            switch (loadRepeatMode()) {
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

    /**
     * handled set to false passes the item on to the superclass, even for the shuffle entries
     * acted on here; the method returns false only when neither this switch nor the superclass
     * claims the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(Audio548181.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries need a local playlist; without one the item goes to the
                // superclass instead.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.refresh: {
                // The scroll and playback state are stored before the expand replaces the list, so
                // setupRecycler can scroll back to the same row.
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            // The message prefers the service's now-playing text plus the current item's uri when
            // shareable, then the local current item's formatted text, then a generic message
            // naming the app.
            case R.id.share: {
                String messageText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        messageText = getString(R.string.listening_to, trackName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (messageText.length() > 0)
                            messageText += " ";
                        messageText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    messageText = buildNowPlayingText(playlist.getCurrentItem());
                // Falls back to the listening_to text with the app name when neither source
                // produced anything.
                if (messageText.length() == 0)
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(Audio548181.this, appNameResId));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(intent);
            }
            break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(Audio548181.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Seeds the manager with a playlist built from only this screen's path, source, modes and id,
     * then asks it to fill that from the four resource arrays and save it to
     * Audio548181_playlist.json once expanded. PLAYLIST_EXPANDED delivers the result; the spinner
     * started here stops on that broadcast or on ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dravitix.md.Audio548181.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548181_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio548181/playlist_990661_869516_548181";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = this.getClass().getName();
        Audio548181_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548181_track_files);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548181_track_titles);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548181_track_descriptions);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548181_track_types);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548181_playlist.json");
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON file, passing the allowed age in milliseconds; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver start an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dravitix.md.Audio548181.PlaylistManager.action.LOAD", null, this, Audio548181_PlaylistManager.class);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548181_playlist.json");
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager saves whatever static current playlist is set, so it is pointed at this screen's
     * playlist before the save request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dravitix.md.Audio548181.PlaylistManager.action.SAVE", null, this, Audio548181_PlaylistManager.class);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio548181_playlist.json");
        Audio548181_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An accent of -1 means none was supplied: the toolbar theme style's primary colour is used
     * when the attribute resolves, otherwise the previous accentColor stays. controlColor comes
     * from the same style's secondary colour, with the accent passed as fallback. SRC_IN replaces
     * each icon's colour while keeping its alpha shape.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            int themeResource = ThemeUtils.resolveResourceId(Audio548181.this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                accent = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(Audio548181.this, themeResource));
                accentColor = accent;
            }
        }
        else
            accentColor = accent;

        // Create a more contrasting control color
        controlColor = accentColor;
        // Resolved again because the branch above only resolves it when no accent was passed.
        int themeResource = ThemeUtils.resolveResourceId(Audio548181.this, R.attr.toolbar_theme);
        if (themeResource != 0)
            controlColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(Audio548181.this, themeResource), accentColor);

        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, mode);
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, mode);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(accentColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(accentColor);
        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
            img.setColorFilter(accentColor, mode);
        img = (ImageView) findViewById(R.id.next);
        if (img != null)
            img.setColorFilter(accentColor, mode);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
            img.setColorFilter(controlColor, mode);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
            img.setColorFilter(controlColor, mode);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(accentColor);
    }

    /**
     * SEQUENTIAL shows the plain icon in controlColor; SHUFFLE keeps the current drawable and
     * tints it with accentColor so the active state stands out; any other value falls back to the
     * inactive look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = controlColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. Turning shuffle on
     * reshuffles the local list, then reshuffles the service's only when its order differs from
     * the local one or there is no local list, so when both fields hold one shared instance it is
     * shuffled once. The choice is persisted and a toast shows only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in controlColor, ONE_TRACK the single-repeat icon and
     * ALL_TRACKS the plain icon, both tinted with accentColor; an unknown value falls back to the
     * inactive look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = controlColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so the running track uses the new rule, then the local playlist is
     * updated, the icon refreshed and the mode persisted with commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences settings = getActivityPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A named private file holding the shuffle and repeat modes, separate from the getPreferences
     * file used for scroll and playback state.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.dravitix.md.AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText is updated even when the view is missing, so the saved instance state and the
     * title checks in updateControls and the receiver still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks whether the file
     * exists at the service's cache path. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Once connected, the cache service is pointed at its current and cache files, and a new
     * CacheSyncTask reconciles the playlist with the cache records on a background thread.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio548181_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio548181.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag lets the next onStart bind again after an unexpected loss of the
            // service.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or no
     * item at the row, for live streams, and for ringtones on a device with no phone radio.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back through SetRingtoneReceiver.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.streamInfo.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    else {
                        if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into the display name used in the refusal toasts; only the
     * three types passed by setItemAsSound's callers are accepted, any other throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Every broadcast is dropped unless the service holds this screen's playlist. State changes
     * drive the play/pause buttons, blinking and seek bar, and each one ends with a list redraw so
     * the rows can show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.dravitix.md.extra.STATE");
                    intent.getIntExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // While a track prepares, the pause button shows at once, blinking stops
                        // and the bar and label reset to zero; the title is taken from the
                        // service.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            // A full updateControls picks up the new duration and starts the
                            // once-per-second progress updates.
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        // The title is blanked only if it shows something other than the no-track
                        // text, so that message survives a stop.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position arrives in the broadcast, so the bar moves without querying the
                    // service.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track message; text arriving after the service
                    // stopped is replaced by a blank unless the no-track message is showing.
                    String text = intent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                }

                else if ("com.dravitix.md.broadcast.TRACK_CHANGED".equals(action)) {
                }

                else if ("com.dravitix.md.broadcast.ERROR".equals(action)) {
                    // Errors are shown in the title area; a broadcast without a message changes
                    // nothing.
                    String message = intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's outcome broadcasts; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravitix.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.dravitix.md.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Adopts the service's current track position into the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different instance of the same playlist, the new list's cursor
        // is moved to the service's current item: the service playlist's own index is used when it
        // still points at that item, else the item is found in the new list by identity and then
        // by uri. The service's playback state is copied and the new list installed. A service
        // playing some other playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // An index of -1, or one that no longer points at the item the service is
                    // playing, is replaced by searching the new list; no current item gives -1,
                    // which the validity check below then ignores.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            currentIndex = -1;
                    }
                    // An unfound item leaves the new list's cursor where it was.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the manager's outcomes. playingThisPlaylist is computed against the old playlist
     * before the field is replaced, and a service with no playlist counts as a match, so in that
     * case it receives the new list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean playingThisPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

            String action = intent.getAction();
            if ("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The persisted modes override whatever the loaded file carried, so the user's
                // latest choice wins over the saved copy.
                Playlist.RepeatMode existingRepeat = loadRepeatMode();
                Playlist.ShuffleMode existingShuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio548181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded list is written straight back through the manager after the modes
                    // are applied.
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Same blink rule as the service connection: a paused track of this playlist
                    // shows a flashing time label.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, for example one older than the requested maximum age, so
                // the list is rebuilt through an expand.
                expandPlaylist();
            }
            else if ("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode existingRepeat = loadRepeatMode();
                Playlist.ShuffleMode existingShuffle = loadShuffleMode();
                Playlist loadedPlaylist = Audio548181_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = existingRepeat;
                    playlist.shuffleMode = existingShuffle;
                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.dravitix.md.Audio548181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dravitix.md.Audio548181.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expand failure changes the screen by stopping the spinner; load and save
                // failures leave it unchanged.
                String errorState = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.STATUS");
                if (errorState != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(errorState);
                    switch (error) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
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
     * Runs in the background and reads the activity's fields through activity, which must be set
     * before execute. Each playlist row is compared with the cache service's record and the live
     * playback state. It returns whether any record changed, and onPostExecute redraws the list on
     * the UI thread unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio548181 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Two network policy switches: allowCaching decides whether downloaded files may
                // be kept, allowBackgroundLoading whether queued downloads may resume.
                boolean allowCaching = NetworkUtils.isCacheAllowed(), allowBackgroundLoading = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder from AudioItem.empty()
                    // stands in for the current item, so no row is treated as the one playing.
                    AudioItem currentItem = (playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    // The loop stops early once cancel is called, which onStop does before the
                    // cache service is unbound.
                    for (int count = activity.playlist.size(), index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;

                        String audioUri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isCached(audioUri)) {
                            CacheItem item = activity.audioCacheService.getItem(audioUri);

                            // A downloaded flag is kept only if caching is allowed and the file is
                            // present. A DOWNLOADED state without the flag is promoted under the
                            // same test, or reset to NONE otherwise.
                            if (item.downloaded) {
                                if (!(allowCaching && activity.cachedFileExists(item.fileName))) {
                                    activity.audioCacheService.setItemDownloaded(audioUri, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCaching && activity.cachedFileExists(item.fileName))
                                    activity.audioCacheService.setItemDownloaded(audioUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState status = item.state;
                            // Queued items are handed back to the download queue when downloads
                            // are allowed. Live streams and non-downloadable items are skipped.
                            if (allowBackgroundLoading && status == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream())
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming mark is kept only on the current item of
                                // this playlist; any other row still marked that way is reset to
                                // STOPPED.
                                if (!(playingThisPlaylist && isCurrent)) {
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's mark is rewritten from the live service state on each
                        // pass, STREAMING or PLAYING while playing and PAUSED while paused, and
                        // each rewrite counts as a change so the list redraws.
                        if (playingThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded-file checks run; playback marks
                    // are left untouched.
                    for (int count = activity.playlist.size(), index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem == null)
                            continue;
                        String audioUri = audioItem.uri;
                        if (activity.audioCacheService.isCached(audioUri)) {
                            CacheItem item = activity.audioCacheService.getItem(audioUri);
                            if (item.downloaded) {
                                if (allowCaching && activity.cachedFileExists(item.fileName))
                                    continue;
                                activity.audioCacheService.setItemDownloaded(audioUri, false);
                            }
                            else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (allowCaching && activity.cachedFileExists(item.fileName))
                                    activity.audioCacheService.setItemDownloaded(audioUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The flag is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or a pass with no changes, skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored, so an invalid adapter position never moves the cursor.
        if (position < 0)
            return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then plays only if the adapter has an item at that index. The
     * service gets this playlist and a PLAY intent with the index; if it is not bound yet, the
     * same intent is used to bind so the connection callback refreshes the controls, otherwise
     * updateControls runs now.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio548181.this, audioService.getClass());
                intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes updateControls treat the title as needing a
                // refresh, so the new track's text replaces the old one.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateControls();
            }
        }
    }

    /**
     * State of the two track-info dialogs, kept in fields so onSaveInstanceState can carry it
     * across recreation; a non-null trackInfoItem means a lookup is pending or about to start.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by differsFromLastBadHtml; a live stream whose uri equals it
     * skips the network lookup and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
     * OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels the lookup,
     * drops the pending item and calls removeDialog, which discards the cached dialog so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs each time a managed dialog is shown, including when one is shown again after
     * recreation. For the info dialog each optional section's heading, divider line and text are
     * visible only when its value is non-empty. For the progress dialog, preparation itself starts
     * the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title shows the placeholder text instead of a blank
                    // line.
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the text is laid out; it restores
                            // the saved offset after rotation and 0 for a freshly opened dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // With no pending item, such as a restored progress dialog whose lookup had
                // already finished, there is nothing to fetch, so removal is posted to run after
                // preparation returns.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }

                // Live streams use a network lookup on their uri; a uri matching lastBadHtml skips
                // it and shows the dialog with empty metadata.
                if (trackInfoItem.streamInfo.isLiveStream()) {
                    if (differsFromLastBadHtml(trackInfoItem.uri)) {
                        AudioItem item = trackInfoItem;

                        LiveStreamInfoTask.ItemCallback callback = new Audio548181ItemCallback(Audio548181.this, item);

                        LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(callback);
                        trackInfoTask = liveStreamInfoTask;
                        liveStreamInfoTask.execute(new String[]{item.uri});
                    }
                    else
                        showTrackInfo(trackInfoItem, TrackMetadata.empty());
                }
                else {
                    final AudioItem item = trackInfoItem;

                    TrackInfoCallback callback = new Audio548181TrackInfoCallback(Audio548181.this, item);

                    // Asset tracks are opened by path inside the assets; the playlist's folder is
                    // prefixed when it is set and non-empty.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fromUri = item.uri;
                            // A dialog restored after a rotation is prepared before the list loads:
                            // the assets then lie in this screen's folder.
                            String folderUri = playlist != null ? playlist.folder : "Audio548181/playlist_990661_869516_548181";
                            if (folderUri != null && !"".equals(folderUri))
                                fromUri = folderUri + "/" + fromUri;
                            AssetFileDescriptor afd = getAssets().openFd(fromUri);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio548181.this, getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any other track is inspected by path or uri in the background.
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * One listener serves both buttons; callers switch on which, and back or outside-touch
     * cancellation goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses a single Toast so quick mode changes replace the message instead of queueing toasts;
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called by the lookup callbacks. The pending task and item are cleared at once; the dialog
     * work is posted to the main handler. With real metadata, the stream title is appended below
     * the item title after two line separators and a status block of online state, listeners,
     * peak, maximum and bitrate is built; with null or the shared empty instance only title and
     * description show. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title, shoutcastText;
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        title = item.title;

                        shoutcastText = "";
                        String cr = System.getProperty("line.separator");

                        String str = metadata.getStreamTitle();
                        if (str.length() > 0)
                            title += cr + cr + str;

                        // A non-zero status is shown as online, zero as offline.
                        if (metadata.status != 0)
                            str = getString(R.string.metadata_status_online);
                        else
                            str = getString(R.string.metadata_status_offline);
                        shoutcastText += str;

                        shoutcastText += cr;
                        // Current and unique listener counts share one formatted line; each later
                        // line comes from its own string resource.
                        str = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcastText += str;

                        shoutcastText += cr;
                        str = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcastText += str;

                        shoutcastText += cr;
                        str = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcastText += str;

                        shoutcastText += cr;
                        str = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcastText += str;
                    }
                    else {
                        title = item.title;
                        shoutcastText = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh result opens the dialog from the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows the track info dialog from its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup has ended: nothing is pending any more.
     */
    void stopTrackInfoRefresh() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * False for a null uri, so a live item without a uri never starts a network lookup.
     */
    private boolean differsFromLastBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. With a connected service it may start a track: the auto-play
     * index, or track 0 when resuming, but only if the service is stopped, or paused on a
     * different playlist, since && binds tighter than ||. resumePlayback is cleared after either
     * branch; without a request the method returns early.
     */
    private void setupRecycler() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio548181.this, Audio548181.this, Audio548181.this, playlist, R.layout.audio_list_row_audio548181));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameAudio)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (resumePlayback) {
                boolean isSameAudio = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameAudio)
                    playTrackAt(0);
            }
            else
                return;
            resumePlayback = false;
        }
    }

    /**
     * The item id carries the row position and the group id the action, as added by the context
     * menu. Groups 1 to 3 set a sound, asking for write-settings access first when needed; 4
     * shares; 6 opens track info; 11, 12 and 13 download with autoplay, queue or cancel a
     * download; 14 and 15 play; 16, 17 and 18 pause, stop or rewind the playing row; 19 deletes
     * the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestSetSound(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSetSound(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSetSound(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                return true;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text is the row's formatted title, with the app-name
                            // message as fallback.
                            String messageText = buildNowPlayingText(audioItem);
                            if (messageText.length() == 0)
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                return true;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.streamInfo.isLiveStream();
                        // Setting the pending item before showDialog matters: onPrepareDialog
                        // starts the lookup for whatever trackInfoItem holds.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream()) {
                        // Both pending intents get distinct request codes from IdGenerator; with
                        // flags 0 a pending intent matching an existing one would be returned with
                        // its old extras, so unique codes keep the index and playlist extras
                        // current.
                        int requestCode = IdGenerator.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dravitix.md.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX", Audio548181_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dravitix.md.extra.TITLE", title);
                        // The play intent also carries a pending intent that asks the playlist
                        // manager to load Audio548181_playlist.json, next to the playlist id and
                        // manager prefix.
                        Intent loadIntent = Audio548181_PlaylistManager.createLoadIntent(this, "Audio548181_playlist.json");
                        playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a pending intent the download could not start playback, so
                        // nothing is queued and a toast is shown.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the service.
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        else {
                            Intent intent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                            intent.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream()) {
                        // Queues without autoplay; the unbound path sends AUTOPLAY false with no
                        // autoplay intent.
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dravitix.md.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                return true;

            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and rewind only act when this row is the service's current item
                    // of this playlist; any other row is ignored.
                    boolean isPlayingThisItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isPlayingThisItem) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isPlayingThisItem) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            // Rewinds: when this row is playing, the live track seeks to 0; with a cache service
            // the row's saved progress is zeroed whether or not it plays. The list redraws only
            // when progress was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean savedProgress = false;
                    boolean isPlayingThisItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (isPlayingThisItem) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        savedProgress = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        savedProgress = true;
                    }
                    if (savedProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.dravitix.md.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Formats "title (artist, album, year)", including only the parts present with commas between
     * them, then appends the uri when the item is shareable; for example title T, artist A and
     * year Y give "T (A, Y)". With no title the uri alone is used. The result is always wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackName = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                boolean haveMetadata = false;
                String artistName = audioItem.artist;
                String collectionName = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveCollection = (collectionName != null && collectionName.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                haveMetadata = (haveArtist || haveCollection || haveYear);
                if (haveMetadata) {
                    title += " (";
                    if (haveArtist) {
                        title += artistName;
                        if (haveCollection)
                            title += ", " + collectionName;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveCollection) {
                        title += collectionName;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear)
                        title += year;
                    title += ")";
                }

                if (audioItem.isShareable()) {
                    String urlText = audioItem.uri;
                    if (title.length() > 0)
                        title += " ";
                    title += urlText;
                }
                trackName = title;
            }
            else {
                String urlText = audioItem.uri;
                if (urlText != null && urlText.length() > 0)
                    trackName = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Built per row: the row position becomes each entry's item id and the group id selects the
     * action in onContextItemSelected. The info entry needs an actual item; the ringtone entry
     * also needs a phone radio. Rows outside the playlist get no menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && hasCellularRadio())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

}
