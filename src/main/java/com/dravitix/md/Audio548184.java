/*
 * Runs an audio player screen: it builds or loads a playlist, shows it in a RecyclerView and
 * drives a bound AudioService through start intents, while a second bound AudioCacheService tracks
 * downloaded copies of the tracks. onCreate either builds the playlist straight from resource
 * arrays or, for an expandable list, asks Audio548184_PlaylistManager to load or expand it; the
 * answer comes back as a local broadcast to PlaylistManagerReceiver. onStart binds both services
 * and registers both receivers, and onStop saves an expandable playlist and undoes those bindings
 * and registrations. Playback state, position and error broadcasts from the service update the
 * seek bar, title and play/pause buttons. Shuffle and repeat modes are kept in shared preferences
 * and copied into the playlist and the service; track info, sound settings, sharing and cache
 * actions come from the rows' context menu.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The Audio 548184 screen. Its playlist holds a remote track and a live stream, so it is
 * expandable: Audio548184_PlaylistManager loads it from, or expands it from the resource arrays
 * and saves it to, "Audio548184_playlist.json". The track info lookups report back through the
 * helpers Audio548184ItemCallback (live stream), Audio548184TrackInfoCallback (tags),
 * Audio548184ResetRunnable (an asset that cannot be opened) and Audio548184ErrorRunnable
 * (nothing pending).
 */
public class Audio548184 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Asset folder of the tracks: the path given to both playlist builders, and the folder used to
     * open an asset when no playlist has been loaded yet.
     */
    private static final String PLAYLIST_FOLDER = "Audio548184/playlist_990661_869516_548184";
    /**
     * Name of the saved playlist file that the manager loads, saves and expands into;
     * download-and-play also sends it inside a load intent.
     */
    private static final String PLAYLIST_FILE = "Audio548184_playlist.json";

    /**
     * Set from AppInfo in onCreate and used only to get the app name for the fallback share text;
     * stays -1 before that.
     */
    int appId = -1;

    /**
     * Scroll offset of the track info dialog's ScrollView, saved across rotation and restored in
     * onPrepareDialog; updateTrackInfoViews puts it back to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * These strings back the track info dialog (id 2). showTrackInfo or the tag callbacks fill
     * them, onPrepareDialog copies them into the views, and onSaveInstanceState keeps them so a
     * rotated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    /**
     * True while the track info dialog is meant to be visible: set just before showDialog(2),
     * cleared by its OK button or by cancelling. onCreate also uses it to accept a saved playlist
     * of any age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info the progress dialog (id 3) looks up; set from the context menu and cleared
     * by stopTrackInfoRefresh. It is not kept in the instance state.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info lookup, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream whose status page could not be read, as Audio548184ItemCallback keeps it.
     */
    volatile String lastBadHtml;
    /**
     * Stays null for an expandable list until PlaylistManagerReceiver delivers it; the adapter is
     * only created in setupRecycler once it is set, so row callbacks see a playlist.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after onStop it can still hold
     * the instance from the last binding.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    /**
     * A refresh spin was requested while no refresh menu item existed; onCreateOptionsMenu starts
     * it then clears the flag through startRefreshAnimation.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; true for an expandable playlist, and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Background pass that reconciles row cache states; created on each cache connect and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Set only once the cache service has connected, and cleared on unbind in onStop or on
     * disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Looked up again by updatePlayerControls and set to null in onStop, so progressRunnable and
     * position broadcasts leave the bar alone while the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * True from onServiceConnected until disconnect or onStop; playTrack uses it to decide whether
     * to bind again.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until the unbind in onStop, so a second onStart before the
     * connection arrives does not bind twice.
     */
    private boolean bindRequested = false;
    /**
     * One Toast is reused, so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Defaults for the control tints; applyToolbarColors replaces both when the toolbar theme
     * attribute resolves.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Shared by every instance of this screen; only used to answer isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Last text put in the track title view. Several checks compare it with the no_track string to
     * decide whether the title may be overwritten, and it is restored from the instance state.
     */
    private String statusText;
    /**
     * Created with the activity, so it posts to the main thread; dialog work from lookup callbacks
     * goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Track to start once, taken from the launch intent's "AutoPlayTrack" extra; -1 means none.
     * Whichever of onServiceConnected and setupRecycler runs with both playlist and service
     * present uses it and resets it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Listens for the service's local broadcasts while the screen is started: state changes, seek
     * position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playlist, or arriving before the service is
            // connected, are dropped here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws if the extra is missing or holds a name that is not a
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.dravitix.md.extra.STATE"));

                switch (state) {
                    // Preparing already shows the pause button and a zeroed seek bar, so the
                    // controls look busy before audio starts.
                    case Preparing: {
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        resetSeekBar();
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop, any title other than the no_track text is cleared; the
                        // no_track text itself is left showing.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the position but makes the current time blink until a
                    // Preparing, Stopped or Playing state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every handled state change redraws all rows, so a row's look can follow the new
                // state.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the seek bar's maximum, which
                    // updatePlayerControls sets from getDuration.
                    int seekPos = intent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string. A real text is blanked while the
                // service is stopped and the title shows something other than no_track, matching
                // the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.dravitix.md.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                // An error message becomes the title and statusText; because updatePlayerControls
                // only overwrites a null or no_track status, the message stays until a state
                // change or new text replaces it.
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Links this screen to AudioService; connect makes the two agree on one playlist and then
     * starts any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service object itself, so calls below go straight to it.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updatePlayerControls();

            if (isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service already has a non-empty playlist, this screen adopts that instance
            // only when it is the same playlist, so the rows follow the playing copy; another
            // screen's playlist is left untouched. Otherwise the service is given this screen's
            // playlist.
            Playlist temp = audioService.getPlaylist();
            if (temp != null && temp.size() != 0) {
                if (playlist != null && playlist.isSamePlaylist(temp)) {
                    playlist = temp;
                    // startIndex 0 and no resume playback are set together wherever this screen
                    // hands a playlist to the service.
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(temp);
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
            }

            // The track from the launch intent is played once.
            if (playlist != null && autoPlayTrackIndex >= 0) {
                playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }

            // The icons read the stored modes, not the service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    // Makes the current time blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the view between visible and invisible; stopBlinking makes it
                // visible again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Polls the service once a second while it plays; it stops rescheduling itself as soon as
     * playback is not playing or the seek bar has been dropped in onStop. updatePlayerControls
     * starts it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getPosition();
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, plus whichever of album, artist and year are
     * non-empty, in brackets. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)". The result always goes through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = item.title != null ? item.title : "";
        String details = "";
        for (String detail : new String[] { item.album, item.artist, item.year }) {
            if (detail != null && detail.length() > 0) {
                details += (details.length() > 0 ? ", " : "") + detail;
            }
        }
        // Details are used only with a title: an item with no title but artist "Band" gives the
        // listening_to text with an empty argument, not "(Band)".
        if (text.length() > 0 && details.length() > 0) {
            text += " (" + details + ")";
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored rather than passed to playTrack.
        if (position >= 0) {
            playTrack(position);
        }
    }

    private void setAsSound(int position, int soundType) {
        // Refuses with a toast when external storage is not mounted or there is no item. Otherwise
        // the work goes to SetRingtoneService together with the playlist's asset folder.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (!playlist.isValidIndex(position)) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (playlist.getItem(position).streamInfo.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else {
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", playlist.getItem(position));
            // The folder lets the service find an asset track, whose uri is relative to it.
            serviceIntent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", soundType);
            startService(serviceIntent);
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action, read back by
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if (playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The ringtone entry is only offered where hasTelephony reports a phone.
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548184_activity_title);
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

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548184_activity_title);

        // The controls are inflated from a stub before any findViewById below; NO_ID lets the
        // inflated layout keep its own id.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        controlStub.setLayoutResource(R.layout.music_controls);
        controlStub.setInflatedId(ViewStub.NO_ID);
        controlStub.inflate();

        // All six controls route to onClick, which tells them apart by view id.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        appId = AppInfo.getAppId(this);

        // Keys must match those written in onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again at once, before the service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back only from the saved state; they decide the refresh menu
            // item and spin while a manager request is still running.
            progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read on every create, including after rotation, so a still-present extra can start the
        // track again.
        autoPlayTrackIndex = getIntent().getIntExtra("AutoPlayTrack", -1);

        // While the manager is still loading or expanding, no second request is sent: its result
        // arrives through PlaylistManagerReceiver after onStart registers it.
        if (!Audio548184_PlaylistManager.isLoading(this)) {
            // Expandable is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548184_track_types, R.array.Audio548184_track_files);
            if (playlistExpandable) {
                // The refresh menu item is kept for expandable lists only.
                needRefreshAction = true;
                // A saved playlist younger than one day is used; while track info is shown, any
                // saved one is.
                loadPlaylist(showingTrackInfo ? 0 : 86400000L);
            } else {
                // The playlist uses this screen's folder, the class name as id, and the saved
                // shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                                     R.array.Audio548184_track_files,
                                     R.array.Audio548184_track_titles,
                                     R.array.Audio548184_track_descriptions,
                                     R.array.Audio548184_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The list is ready at once, so the adapter can be created here.
                setupRecycler();
            }
        } else {
            // A fresh start during a running manager request recomputes the flags; a recreated
            // screen keeps the saved ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio548184_track_types, R.array.Audio548184_track_files);
            }
            // An expansion already under way shows the spin; its end is reported to
            // PlaylistManagerReceiver.
            if (Audio548184_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        applyToolbarColors();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys must match those read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (showingTrackInfo &&
            trackInfoView != null) {
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);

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
     * Coming back to the screen: an expanded playlist is expanded again, and a saved one is
     * reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Any status other than EXPANDED or SAVED leaves the current list as it is.
            PlaylistStatus status = Audio548184_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsAndSet. The result code is
        // not used; the permission is checked directly. Granted: the pending sound request goes on
        // to the storage permission step. Denied: the request is dropped.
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
    protected void onStart() {
        super.onStart();

        // Bind only if not already bound or waiting for a connection.
        if (!serviceBound &&
            !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent bindIntent = new Intent("com.dravitix.md.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service unless it is already bound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receiver is registered once per start, then unregistered and cleared in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            // Manager results arrive here from onStart on; a result sent while the screen is
            // stopped is not received.
            IntentFilter filter = new IntentFilter(Audio548184_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio548184_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio548184_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio548184_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this shows idle controls, unless audioService still holds
        // the instance from an earlier start.
        updatePlayerControls();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the stored track info fields; dialog 3 is the progress dialog, and
        // preparing it starts the lookup.
        if (id == 2) {
            if (showingTrackInfo &&
                trackInfoView != null) {
                String title = trackInfoTitle;
                if (title == null ||
                    title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(title);

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

                // Restore the scroll position of a long description. Posted, so the scroll runs
                // after the description has been laid out at its full height.
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                scrollView.post(new Runnable() {

                    @Override
                    public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        } else if (id == 3) {
            AudioItem item = pendingInfoItem;
            if (item == null) {
                // With no pending item, for instance a progress dialog restored after rotation,
                // Audio548184ErrorRunnable is posted instead of a lookup.
                handler.post(new Audio548184ErrorRunnable(this));
            } else if (item.streamInfo.isLiveStream()) {
                // A stream whose status page was found bad before opens without its figures.
                if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                    LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio548184ItemCallback(this, item));
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            } else if (!item.isAsset()) {
                // Items that are not assets have their tags read by FileInfoTask from their uri.
                FileInfoTask task = new FileInfoTask(new Audio548184TrackInfoCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                AssetInfoTask task = new AssetInfoTask(new Audio548184TrackInfoCallback(this, item));
                trackInfoTask = task;
                // openFd throws IOException for an asset it cannot open as a file descriptor, such
                // as one stored compressed; Audio548184ResetRunnable is then posted instead of
                // running the lookup.
                try {
                    // Asset paths are relative to the playlist folder.
                    // A dialog restored after a rotation is prepared before the list loads: the
                    // assets then lie in this screen's folder.
                    AssetFileDescriptor asset = getAssets().openFd((playlist != null ? playlist.folder : PLAYLIST_FOLDER) + "/" + item.uri);
                    task.execute(new AssetFileDescriptor[] { asset });
                } catch (IOException exception) {
                    exception.printStackTrace();
                    handler.post(new Audio548184ResetRunnable(this, item));
                }
            }
        }
    }

    // Shows a section's heading, line and text together, only when its field is non-empty.
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Example: a null or "" value gives GONE for all three views; "1999" makes them VISIBLE.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is built once per id and reused by showDialog until removeDialog drops it.
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                                     .setTitle(R.string.track_info_dialog_title)
                                     .setView(trackInfoView)
                                     .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                             @Override
                                             public final void onClick(DialogInterface dialog, int which) {
                                                 // Closing the dialog either way clears the flag, so
                                                 // it is not shown again after a rotation.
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
            }
            case 3: {
                // Indeterminate progress for the lookup started in onPrepareDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, clears the pending item and removes the
                        // dialog, so the next showDialog(3) builds and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            stopTrackInfoRefresh();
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
        int id = view.getId();
        if (id == R.id.play) {
            // Play always hands this playlist to the service and plays its current index. Nothing
            // happens before the service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service plays the playlist's current index, which may not be a valid index
                // if no row was chosen yet.
                serviceIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", playlist.getCurrentIndex());
                serviceIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // While the service plays this list, prev and next go to it as rewind and skip
            // actions. Otherwise only the playlist's current index moves and the rows are redrawn;
            // no playback starts.
            if (isPlayingCurrentPlaylist()) {
                String action = id == R.id.prev ? audioService.getRewindAction() : audioService.getSkipAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with its toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the default case is
            // reached from ALL_TRACKS.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The refresh action exists only for an expandable playlist. A spin requested before the
        // menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This overload of the base class takes the inflater and the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items are checked from the stored modes each time the menu opens. Example: a
        // stored ONE_TRACK checks repeat_mode_single.
        SubMenu subMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);

        subMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
        Playlist.RepeatMode mode = getRepeatMode();
        subMenu.findItem(mode == Playlist.RepeatMode.OFF ? R.id.repeat_mode_off : (mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_all)).setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                // A null message makes showToast skip the toast for menu choices.
                setShuffleMode((id == R.id.shuffle_mode_off) ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                setRepeatMode((id == R.id.repeat_mode_off) ? Playlist.RepeatMode.OFF : ((id == R.id.repeat_mode_single) ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS), null);
                return true;
            }
            case R.id.refresh: {
                expandPlaylist();
                return true;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case R.id.share: {
                // Share text comes from the service's now-playing text if it has a track and the
                // text is real, else from the playlist's current item, else from the app name. A
                // service with a track but an empty text falls through to the app name, not to the
                // playlist item.
                String text = "";

                if (audioService != null &&
                    audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null &&
                        nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                } else if (playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                share(text);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void share(String text) {
        // A plain text ACTION_SEND started straight away.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
    }

    /**
     * The item id is the track position and the group id is the action, as set up in
     * onCreateContextMenu. An id of -1 marks an entry not built that way and goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        int group = item.getGroupId();

        // Invalid rows go to the base class too.
        if (position == -1 || !playlist.isValidIndex(position)) {
            return super.onContextItemSelected(item);
        }

        if (group == 6) {
            // The info lookup is started by onPrepareDialog once dialog 3 is shown.
            pendingInfoItem = playlist.getItem(position);
            showDialog(3);
        } else if (group >= 1 && group <= 3) {
            // Groups 1 to 3 double as permission request codes; write-settings comes first, then
            // the storage permission in applySoundWithPermission.
            if (canWriteSettings()) {
                applySoundWithPermission(group, position);
            } else {
                requestWriteSettingsAndSet(group, position);
            }
        } else if (group == 4) {
            share(buildNowPlayingText(playlist.getItem(position)));
        } else if (group == 11) {
            // Download and play: the cache service starts this play intent once the track is
            // downloaded. Two request codes keep the two PendingIntents apart.
            AudioItem audioItem = playlist.getItem(position);
            Intent playIntent = new Intent("com.dravitix.md.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", playlist.id);
            // The play intent carries the playlist id, the manager prefix, the title if there is
            // one, and a PendingIntent that loads PLAYLIST_FILE through the manager.
            playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX", Audio548184_PlaylistManager.get_Prefix());
            if (audioItem.title != null && !audioItem.title.isEmpty()) {
                playIntent.putExtra("com.dravitix.md.extra.TITLE", audioItem.title);
            }
            Intent loadIntent = Audio548184_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, IdGenerator.next(), playIntent, 0);
            // A bound cache service gets the download call directly; otherwise the same request
            // goes as a start intent with the autoplay PendingIntent.
            if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
            } else {
                Intent intent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                intent.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
            }
        } else if (group == 12) {
            // Group 12 queues the download without autoplay.
            if (audioCacheService != null) {
                audioCacheService.queueDownload(playlist.getItem(position).uri);
            } else {
                Intent intent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dravitix.md.extra.FROM_URI", playlist.getItem(position).uri);
                intent.putExtra("com.dravitix.md.extra.AUTOPLAY", false);
                startService(intent);
            }
        } else if (group == 13) {
            // Cancelling needs the bound cache service; without it nothing happens.
            if (audioCacheService != null) {
                audioCacheService.cancelDownload(playlist.getItem(position).uri);
            }
        } else if (group == 14 || group == 15) {
            // Groups 14 and 15 both start the row.
            playTrack(position);
        } else if (group == 16 || group == 17) {
            // Pause, stop and reset act on the service only when this row is its current track.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                startService(new Intent(group == 16 ? audioService.getPauseAction() : audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (group == 18) {
            // Reset: the current track starts again from 0; any track's stored progress is zeroed.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);
                audioService.seekTo(0);
            }
            if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getItem(position).uri, 0);
            }
            notifyListChanged();
        } else if (group == 19) {
            if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(playlist.getItem(position).uri);
            } else {
                Intent intent = new Intent("com.dravitix.md.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dravitix.md.extra.FROM_URI", playlist.getItem(position).uri);
                startService(intent);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is saving or expanding, which
        // saves it anyway.
        if (playlistExpandable && !Audio548184_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A running sync pass is cancelled, so its onPostExecute does not redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unbinding does not call onServiceDisconnected, so the flags are cleared here; this also
        // runs if the connection never arrived.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The seek bar is looked up again after the next start.
        seekBar = null;
        // Any spin stops; onRestart starts a new expansion and its spin if the list was expanded.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the pending item dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        stopTrackInfoRefresh();

        audioService = null;
        super.onDestroy();
    }

    /**
     * Shows a live stream's status in the track info dialog; Audio548184ItemCallback calls it
     * with the stream server's answer, or with the empty result when there was none.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        // The pending lookup is cleared at once; the dialog work is posted to the main thread.
        stopTrackInfoRefresh();

        handler.post(new Runnable() {

            @Override
            public final void run() {
                // The progress dialog is removed before the info dialog is shown.
                removeDialog(3);

                String nl = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // The empty result is compared by identity: it leaves the status block blank and
                // keeps the plain item title.
                if (trackInfo != null &&
                    trackInfo != TrackMetadata.empty()) {
                    // With a stream title, the dialog title reads the item title, a blank line,
                    // then the stream title. A status of 0 shows offline, any other value online.
                    if (trackInfo.getStreamTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + trackInfo.getStreamTitle();
                    }
                    // Example: status 1 gives the online line, followed by lines for current and
                    // unique listeners, peak listeners, max listeners and bitrate, each separated
                    // by the line separator.
                    trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + nl + getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))
                            + nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))
                            + nl + getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))
                            + nl + getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
                }
                // A stream item has no tags, so these are blanked; its description still comes
                // from the item.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                updateTrackInfoViews();
                showingTrackInfo = true;
                showDialog(2);
            }
        });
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
     * Tells the cache service its index file and this screen's cache file on every connect, then
     * brings the rows' cache states in line.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            // The cache file name is this screen's own, while the current file name is shared.
            audioCacheService.loadCache("Audio548184_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // The activity is set before execute, because doInBackground reads its fields.
            cacheSyncTask.activity = Audio548184.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    /**
     * Off the main thread, brings the rows' cache states in line with the cached files and the
     * player: a downloaded flag stays only while caching is allowed and the file exists, queued
     * downloads start when background loading is allowed, and the current track's state follows
     * the service. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio548184 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Playlist, cache service and audio service are read once at the start of the pass.
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.audioCacheService;
            AudioService service = activity.audioService;
            // Without a playlist or cache service the pass reports no change, so nothing is
            // redrawn.
            if (playlist == null || cacheService == null) {
                return false;
            }
            boolean allowCaching = NetworkUtils.isCacheAllowed();
            boolean allowBackgroundLoading = NetworkUtils.isDownloadAllowed();
            boolean playingThisPlaylist = service != null && playlist.isSamePlaylist(service.getPlaylist());
            // When this playlist is not playing, the empty item is used and isCurrent stays false
            // for every row.
            AudioItem currentItem = playingThisPlaylist ? service.getCurrentItem() : AudioItem.empty();
            // The loop stops early once the task is cancelled.
            for (int index = 0; index < playlist.size() && !isCancelled(); index++) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null) {
                    continue;
                }
                String audioUri = audioItem.uri;
                boolean isCurrent = playingThisPlaylist && audioItem.isSameAs(currentItem);
                if (cacheService.isCached(audioUri)) {
                    CacheItem item = cacheService.getItem(audioUri);
                    // A copy counts as available only if caching is allowed and its file exists in
                    // the cache path.
                    boolean available = allowCaching && activity.cachedFileExists(item.fileName);
                    // Cases: flagged downloaded but not available gets the flag cleared; not
                    // flagged but in state DOWNLOADED gets the flag set if available, or state
                    // NONE if not. A flagged and available item is left as is.
                    if (item.downloaded) {
                        if (!available) {
                            cacheService.setItemDownloaded(audioUri, false);
                            changed = true;
                        }
                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                        if (available) {
                            cacheService.setItemDownloaded(audioUri, true);
                        } else {
                            cacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                    // Play states are checked only with the audio service at hand.
                    if (service != null) {
                        if (allowBackgroundLoading && item.state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream()) {
                                cacheService.queueDownload(audioUri);
                            }
                        } else if ((item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING) && !isCurrent) {
                            cacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }
                // isCurrent can only be true with a non-null service. This runs for cached and
                // uncached rows alike: paused gives PAUSED, streaming gives STREAMING, otherwise
                // PLAYING.
                if (isCurrent && (service.isPlaying() || service.isPaused())) {
                    cacheService.setItemStatus(audioUri, service.isPaused() ? CacheItem.CacheState.PAUSED : service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    changed = true;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; rows are redrawn only if the pass changed something and was
            // not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                activity.notifyListChanged();
            }
        }
    }

    private boolean cachedFileExists(String fileName) {
        // A null or empty file name counts as missing, as does a missing cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void notifyListChanged() {
        // Before setupRecycler has run there is no adapter, and nothing is redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Receives the playlist manager's answers: a loaded or expanded playlist replaces the list's
     * (with the stored modes), a playlist that was not loaded is expanded instead, and the spin
     * stops once the expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio548184_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) || Audio548184_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // LOADED and EXPANDED share the replace step and differ only in what follows it.
                boolean loaded = Audio548184_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action);
                Playlist newPlaylist = Audio548184_PlaylistManager.getCurrentPlaylist();
                // With no current playlist nothing is replaced, but an expansion still stops the
                // spin below.
                if (newPlaylist != null) {
                    // The stored modes win over whatever the file carried.
                    newPlaylist.repeatMode = getRepeatMode();
                    newPlaylist.shuffleMode = getShuffleMode();
                    playlist = newPlaylist;
                    syncServicePlaylist(newPlaylist);
                    setupRecycler();
                    updateModeIcons();
                    // Only a load refreshes the controls and blinking; an expansion leaves them as
                    // they are.
                    if (loaded) {
                        updatePlayerControls();
                        if (isPlayingCurrentPlaylist() && audioService.isPaused()) {
                            startBlinking();
                        }
                    }
                }
                if (!loaded) {
                    stopRefreshAnimation();
                }
            } else if (Audio548184_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A list the manager did not load is expanded from the resource arrays instead.
                expandPlaylist();
            } else if (Audio548184_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only an ERROR_EXPANDING status stops the spin; other errors leave it running.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra(Audio548184_PlaylistManager.EXTRA_STATUS))) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service, unless the service holds another
     * screen's playlist; the current track keeps its place in the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist currentPlaylist = audioService.getPlaylist();
        // A service without a playlist just takes the new one, without a copied player state.
        if (currentPlaylist != null) {
            // If the service's playlist matches this screen's current one, the new playlist keeps
            // its own index; otherwise the new list is handed over only when it is the same
            // playlist as the service's.
            if (!currentPlaylist.matches((Object) playlist)) {
                if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service playlist's index is trusted only while it points at the item the
                // service is on; otherwise that item is looked up in the new playlist.
                int currentIndex = currentPlaylist.getCurrentIndex();
                AudioItem currentItem = audioService.getCurrentItem();
                // Example: the service's index is 2 but item 2 is no longer the playing item, so
                // the playing item is searched for in the new list, first as an item and then by
                // uri.
                if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), currentItem)) {
                    currentIndex = currentItem != null ? newPlaylist.indexOf(currentItem) : -1;
                    if (currentIndex == -1 && currentItem != null) {
                        currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                }
                // A position of -1 or out of range leaves the new playlist's own index.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * The first call creates the adapter, later calls swap its playlist. A track from the
     * launching intent plays once, unless the service is playing or is paused on this playlist.
     */
    private void setupRecycler() {
        if (recyclerView.getAdapter() == null) {
            // This screen serves as the click listener and context menu creator for every row.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio548184));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }

        if (audioService != null && autoPlayTrackIndex >= 0) {
            // && binds before ||: the track plays if the service is stopped, or if it is paused on
            // another playlist.
            if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                playTrack(autoPlayTrackIndex);
            }
            // The index is cleared whether or not it played, so only one attempt is made; without
            // a service it waits for onServiceConnected.
            autoPlayTrackIndex = -1;
        }
    }

    /**
     * The manager fills an empty playlist with this screen's folder, id and stored modes from the
     * four resource arrays, and saves it. The spin stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio548184_PlaylistManager.ACTION_EXPAND, null, getApplicationContext(), Audio548184_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // Handed over before startService, so the manager finds it when the intent runs.
        Audio548184_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four arrays match those read by Playlist.isExpandable and the non-expandable builder
        // in onCreate.
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio548184_track_files);
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio548184_track_titles);
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio548184_track_descriptions);
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio548184_track_types);
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The expanded list is saved to PLAYLIST_FILE, so a later load can find it.
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which expands the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(Audio548184_PlaylistManager.ACTION_LOAD, null, this, Audio548184_PlaylistManager.class);
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // 86400000L is 24 × 60 × 60 × 1000 ms, one day; 0 is the value onCreate passes while track
        // info is shown.
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio548184_PlaylistManager.ACTION_SAVE, null, this, Audio548184_PlaylistManager.class);
        intent.putExtra(Audio548184_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Like expandPlaylist, the playlist is handed to the manager before the intent is started.
        Audio548184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a refresh item yet, the spin starts once the options menu is created.
     */
    private void startRefreshAnimation() {
        // The flag is set first and cleared only once the action view has really been expanded.
        progressWhenActionReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenActionReady = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not start a
     * spin.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenActionReady = false;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the button; a dismissal
        // goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound, the playlist is not loaded, or the service holds
        // another playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayerControls() {
        // The seek bar is looked up on every call, since onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's maximum is the duration, so positions from the service map straight
                // onto it.
                seekBar.setMax(audioService.getDuration());

                // The title is overwritten only while no status text is set or the no-track text
                // is showing.
                if (statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                seekBar.setProgress(seekPos);
                setCurrentTimeText(TimeFormatter.format(seekPos));

                int duration = audioService.getDuration();
                ((TextView)findViewById(R.id.time_total)).setText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second polling of progressRunnable.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the service; progress set from code is ignored.
                    if (fromUser) {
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
            // Not playing this list: controls idle, title no_track, blinking stopped, and the rows
            // redrawn.
            seekBar.setEnabled(false);
            resetSeekBar();
            updatePlayPauseButtons(false);
            ((TextView)findViewById(R.id.time_total)).setText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            notifyListChanged();
        }
    }

    private void updatePlayPauseButtons(boolean playPause) {
        // Example: a true argument with the service on another playlist still shows the play
        // button.
        boolean pause = playPause && isPlayingCurrentPlaylist();

        findViewById(R.id.play).setVisibility(pause ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(pause ? View.VISIBLE : View.GONE);
    }

    private void resetSeekBar() {
        ((SeekBar)findViewById(R.id.seekbar)).setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is kept because other checks compare against it and it is saved with the
        // instance state.
        statusText = title;
        ((TextView)findViewById(R.id.track_title)).setText(title);
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and kept; the blinker and stopBlinking only act once it is set.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        currentTimeView.setText(text);
    }

    private String getSoundTypeName(int soundType) {
        // ALARM and NOTIFICATION have their own names; any other type is called a ringtone.
        return getString(soundType == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                         : (soundType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone));
    }

    // Request codes 1, 2 and 3 are the context menu's ringtone, notification and alarm groups.
    private static int getSoundType(int requestCode) {
        // Any code other than 1 or 2 gives the alarm type; 3 gives TYPE_ALARM.
        return requestCode == 1 ? RingtoneManager.TYPE_RINGTONE
               : (requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; the single Toast is reused.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) no runtime write-settings permission is needed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
               Settings.System.canWrite(this);
    }

    /**
     * The sound request (1 to 3) and row waiting on a permission answer; -1 means none. Neither is
     * saved with the instance state.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request, then: with storage permission granted it sets the sound now and clears
     * it; if a rationale is due it asks through a dialog first; otherwise it asks at once. The
     * request code is the group number, which onRequestPermissionsResult turns back into a sound
     * type.
     */
    private void applySoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setAsSound(trackIndex, getSoundType(requestCode));

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request),
                                 new DialogInterface.OnClickListener() {
                                     @Override
                                     public final void onClick(DialogInterface dialog, int which) {
                                         if (which == DialogInterface.BUTTON_POSITIVE) {
                                             ActivityCompat.requestPermissions(Audio548184.this,
                                                                               new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                               pendingRequestCode);
                                         } else {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     }
                                 },
                                 pendingCanceller);
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }

    // Cancelling a permission dialog drops the pending action.
    private final DialogInterface.OnCancelListener pendingCanceller = new DialogInterface.OnCancelListener() {

        @Override
        public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * OK opens the system write-settings screen for this package with request code 50, answered in
     * onActivityResult; Cancel or a dismissal drops the request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     if (which == DialogInterface.BUTTON_POSITIVE) {
                                         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                         intent.setData(Uri.parse("package:com.dravitix.md"));
                                         startActivityForResult(intent, 50);
                                     } else {
                                         pendingRequestCode = -1;
                                         pendingTrackIndex = -1;
                                     }
                                 }
                             },
                             pendingCanceller);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only codes 1 to 3 belong to this screen; a grant applies the pending row. If the pending
        // fields were lost, for instance after recreation, the row is -1 and setAsSound ends at
        // its invalid-item toast.
        if (requestCode >= 1 && requestCode <= 3) {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, getSoundType(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after any result, including codes passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist index is moved first; the service then plays that track. If the service is not
     * bound yet, the play intent doubles as the bind intent and the controls update on connect.
     */
    private void playTrack(int position) {
        // The index moves even when nothing can play, so the selection changes without playback.
        playlist.setCurrentIndex(position);

        if (playlist.isValidIndex(position) && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            if (!serviceBound) {
                bindRequested = true;
                // The play intent doubles as the bind intent.
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
        // ONE_TRACK gets the repeat-one image; OFF and ALL_TRACKS get the plain repeat image.
        icon.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        // OFF is tinted with the accent color, both repeat modes with the primary color.
        icon.setColorFilter(mode == Playlist.RepeatMode.OFF ? accentColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // SEQUENTIAL is tinted with the accent color and SHUFFLE with the primary color.
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView icon = (ImageView)findViewById(R.id.indicator_shuffle);
        icon.setColorFilter(mode == Playlist.ShuffleMode.SEQUENTIAL ? accentColor : primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Both indicators are redrawn from the stored preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes live in this named file, shared by the audio screens.
        return getSharedPreferences("com.dravitix.md.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service, the playlist, the icon and the getPrefs file, which
     * getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            // The service gets the mode only while it is bound; the stored value still applies to
            // the playlist it gets later.
            audioService.setRepeatMode(mode);
        }
        playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        // commit writes synchronously, so getRepeatMode reads the new value at once.
        getPrefs().edit().putString(PREF_REPEAT_MODE, mode.name()).commit();
        showToast(toastMessage);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Switching to SEQUENTIAL only sets the mode field; any reordering is left to Playlist.
        playlist.shuffleMode = mode;
        if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Only reshuffle the service's playlist when it does not already follow this activity's order
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                !servicePlaylist.hasSameOrder(playlist)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        // The shuffle mode is stored under PLAYLIST_MODE, not a shuffle key.
        getPrefs().edit().putString(PREF_PLAYLIST_MODE, mode.name()).commit();
        showToast(toastMessage);
    }

    // The stored preference, defaulting to OFF; valueOf throws if the stored name is not a RepeatMode.
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Defaults to SEQUENTIAL; like getRepeatMode, valueOf throws on a stored name that is not a
     * ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPrefs().getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    // Colors the player controls from the toolbar theme: the buttons and texts take its primary
    // color, the mode indicators its secondary color.
    private void applyToolbarColors() {
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A theme id of 0 means the attribute did not resolve, and the default colors stay.
        if (themeId != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeId));
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, themeId), primaryColor);
        }

        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            ((ImageView)findViewById(id)).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat }) {
            ((ImageView)findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            ((TextView)findViewById(id)).setTextColor(primaryColor);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone; only PHONE_TYPE_NONE hides the ringtone
        // entry.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        blinker.start();
    }

    void stopBlinking() {
        // Stops only once the time view exists, and leaves it visible in case a tick hid it.
        if (currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keys in the shared getPrefs file; PLAYLIST_MODE holds the shuffle mode and REPEAT_MODE the
     * repeat mode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
}
