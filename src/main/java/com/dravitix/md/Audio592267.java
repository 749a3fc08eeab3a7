/*
 * Runs an Android screen that lists the audio tracks of one playlist and plays them through a
 * bound AudioService, while a bound AudioCacheService keeps track of downloaded copies. The
 * playlist is either built straight from array resources or loaded and expanded by the
 * Audio592267_PlaylistManager service. That service answers with local broadcasts to
 * PlaylistManagerReceiver, and both paths end in refreshAdapter and, once the audio service is
 * bound, in syncServicePlaylist or the reconciliation inside audioConnection. onStart binds both
 * services and registers the receivers, and onStop undoes each step, so view and service fields
 * can be null between those calls and are checked before use. AudioServiceReceiver turns playback
 * broadcasts into updates of the seek bar, title, buttons and blink, shuffle and repeat choices
 * persist in shared preferences, and a per-row context menu offers track info, ringtone, share,
 * download and cache actions.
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
 * Audio activity that shows a playlist and controls its playback through {@link AudioService}.
 */
public class Audio592267 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean defaultEnabled = true;
    /**
     * One helper shared by every instance of the screen; isParentReachable is its only reader
     * here.
     */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    /**
     * Group ids and dialog ids. The group ids are checked in onContextItemSelected. The context
     * menu also uses the literal groups 1 to 4 for ringtone, notification sound, alarm sound and
     * share, so any new group id must stay clear of 1 to 4 and of these values. The two dialog ids
     * go to showDialog and removeDialog and are matched in onCreateDialog and onPrepareDialog.
     */
    static final int
            TRACK_INFO_ACTION_GROUP_ID = 6,
            DOWNLOAD_ACTION_GROUP_ID = 11,
            DOWNLOAD_ONLY_ACTION_GROUP_ID = 12,
            DELETE_CACHED_ACTION_GROUP_ID = 13,
            PLAY_NOW_ACTION_GROUP_ID = 14,
            PLAY_NEXT_ACTION_GROUP_ID = 15,
            PAUSE_PLAYING_TRACK_ACTION_GROUP_ID = 16,
            STOP_PLAYING_TRACK_ACTION_GROUP_ID = 17,
            CLEAR_TRACK_ELAPSED_TIME_ACTION_GROUP_ID = 18,
            DELETE_DOWNLOAD_ACTION_GROUP_ID = 19,
            DIALOG_TRACK_INFO = 2,
            DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the "com.dravitix.md.AudioActivity" preferences file. Each value is an enum
     * constant's name(), and the getters read it back with valueOf, which throws on a name the
     * enum no longer has. Renaming an enum constant therefore breaks settings saved earlier.
     */
    private static final String
            PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE",
            REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * Background colour from the toolbar swatch, copied onto the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    private SeekBar seekBar;

    /**
     * Looked up lazily by the setters that write them. playTrack and onStop set some of them back
     * to null, so a recreated layout is found again.
     */
    private TextView
        timeCurrentView,
        timeTotalView,
        trackTitleView;
    private ImageButton
    playButton,
    pauseButton;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved in the
     * instance state, and it is compared with the no_track string to decide whether service text
     * may overwrite the title.
     */
    private String statusText;

    /**
     * Contents of the track info dialog. fillTrackInfo or the tag callback in onPrepareDialog
     * fills them, onPrepareDialog shows them, and onSaveInstanceState and onCreate carry them
     * across a recreation.
     */
    String
    trackInfoTitle,
    trackInfoAlbum,
    trackInfoArtist,
    trackInfoYear,
    trackInfoShoutcast,
    trackInfoDescription;

    /**
     * playlistExpandable means the playlist manager service builds the list, and it gates loading,
     * saving and refreshing. startProgressWhenReady remembers a refresh spinner requested before
     * the options menu existed. needRefreshAction decides whether the refresh item stays in the
     * menu.
     */
    private boolean
            playlistExpandable,
            autoPlayPending,
            startProgressWhenReady,
            needRefreshAction;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    protected RecyclerView
            recyclerView;
    protected LinearLayoutManager
            layoutManager;

    /**
     * Playlist shown in the list. When the service already holds the same playlist,
     * audioConnection swaps in the service's instance, so both sides share one current index and
     * state.
     */
    private Playlist
            playlist;
    /**
     * Refresh menu item, or null before the menu is built or when refresh was removed from it.
     * showRefreshAction and hideRefreshAction act on it only when it is set.
     */
    private MenuItem
            refreshMenuItem;
    private boolean paused;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched again in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View
            trackInfoView;
    /**
     * Track whose info is being looked up. A non-null value means a lookup is under way. It is
     * saved as a parcelable, so a recreated screen runs the lookup again when its progress dialog
     * is prepared.
     */
    AudioItem
            pendingTrackItem;
    /**
     * trackInfoScrollY is the dialog's description scroll offset, restored with a posted scrollTo.
     * appInfoId stays -1 until onCreate asks AppInfo for it, and it is used for the share text
     * fallback.
     */
    int
            trackInfoScrollY,
            appInfoId = -1;
    /**
     * Ringtone request carried across the permission prompt and the write settings screen. The
     * type holds the context menu group 1, 2 or 3, and -1 in both fields means nothing is pending.
     * Every path that ends or rejects the request sets both back to -1.
     */
    private int
            pendingRingtoneType = -1,
            pendingItemPosition = -1;
    /**
     * Compared with a stream uri in isNewBadHtml, and saved and restored under the key
     * "LastBad7Html".
     */
    volatile String
            lastBadHtml;
    /**
     * Created while the activity is constructed on the main thread, so work posted here from task
     * callbacks runs on the main thread and can touch views and dialogs.
     */
    private final Handler
            handler = new Handler();
    /**
     * Lookup task behind the progress dialog. It is cancelled when that dialog is cancelled and in
     * onDestroy, and set to null once its result arrives.
     */
    TrackInfoTask
            trackInfoTask;
    /**
     * A single toast, reused so that a new message replaces the one on screen instead of queuing
     * after it.
     */
    private Toast
            toast = null;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private Audio592267.CacheSyncTask
            cacheSyncTask;

    /**
     * Switches for the context menu actions. onCreateContextMenu adds an entry only when its
     * switch is set, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility used on the blink timer's next tick; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Set when bindService is called and cleared only in onStop. It keeps onStart and playTrack
     * from binding twice, and it makes onStop unbind even when the connection never arrived.
     */
    private boolean bindRequestedFlag = false;
    private boolean serviceBound = false;

    /**
     * Defaults of mostly opaque white. applyToolbarTheme replaces them: activeColor tints the
     * controls and the enabled indicators, and inactiveColor tints the disabled shuffle and repeat
     * indicators.
     */
    private int activeColor = 0xdfffffff,
            inactiveColor = 0xdfffffff;

    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager
            localBroadcastManager;

    /**
     * Track index from the AutoPlayTrack extra, or -1. It is used once, by onServiceConnected or
     * by refreshAdapter, whichever first has both a playlist and the service, and then reset to -1
     * so the track does not start twice.
     */
    private int
        pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType
        playerType = PlayerType.STREAM;
    /**
     * Set only while the cache connection is up. Each caller checks it for null and, for downloads
     * and deletes, falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService
        audioCacheService;
    private AudioCacheApi
        cacheServiceHandle;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Connection to AudioService. On connect it brings the controls up to date and reconciles the
     * screen's playlist with the one the service already holds.
     */
    private ServiceConnection
        audioConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder carries a reference to the running service. Everything below
                    // relies on this field and on serviceBound being set first.
                    audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                    serviceBound = true;
                    // Runs before the playlist checks so the controls reflect the service as it
                    // was at connect time.
                    bindPlayerControls();
                    // A service that is paused on this playlist resumes the blinking elapsed time
                    // that AudioServiceReceiver would otherwise start.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                    // Reconciliation. If the service already plays the same playlist, its instance
                    // replaces the local one. If it holds nothing, or an empty list, it receives
                    // the local playlist. A different non-empty playlist in the service is left
                    // alone.
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.isSamePlaylist(servicePlaylist)) {
                                // Sharing one instance keeps the current index, shuffle order and
                                // player state identical on both sides, and the adapter is pointed
                                // at it so the rows draw the same object.
                                playlist = servicePlaylist;
                                audioService.startIndex = 0;
                                audioService.setResumePlayback(false);
                                PlaylistAdapter adapter =
                                                (PlaylistAdapter) recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                        }

                        // A pending index from the launch intent takes precedence over the generic
                        // auto-play flag. Both are cleared so refreshAdapter will not start
                        // playback a second time.
                        if (pendingTrackIndex >= 0) {
                            playTrack(pendingTrackIndex);
                            pendingTrackIndex = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // Icons follow the saved preferences, not the service's modes.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared. bindRequestedFlag stays set, so onStop still
                    // calls unbindService and a later onStart does not bind a second time.
                    serviceBound = false;
                }
            };

    private ServiceConnection
        cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is pointed at its files before the sync task starts. CacheSyncTask
            // reads cache entries, so it has to start after loadCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadCache("Audio592267_cache.dat");

            // The task reads the activity through this field from its background thread, so the
            // field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio592267.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer
            blinkTimer = new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Each tick flips the elapsed time between visible and invisible. hideBlink
                    // stops the timer and leaves the view visible, so the text is never left
                    // hidden.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private Runnable progressRunnable =
        new Runnable() {
            @Override
            public final void run() {
                // Progress ticker started by bindPlayerControls. It reposts itself every 1000 ms
                // only while the service reports playing, so the chain ends by itself on pause or
                // stop and is started again by the next bindPlayerControls.
                if (audioService != null) {
                    if (Audio592267.this.seekBar != null) {
                        int progress = audioService.getPosition();
                        // getPosition returns -1 when there is no position. The seek bar
                        // then receives -1, which ProgressBar clamps to 0, and the text shows
                        // 0:00.
                        if (progress != -1) {
                            Audio592267.this.seekBar.setProgress(progress);
                            Audio592267.this.setCurrentTime(TimeFormatter.format(progress));
                        } else {
                            Audio592267.this.seekBar.setProgress(progress);
                            Audio592267.this.setCurrentTime("0:00");
                        }
                        // isPlaying is checked after the update, so the final position is still
                        // drawn once after playback stops.
                        if (Audio592267.this.audioService.isPlaying()) {
                            Audio592267.this.seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };

    /**
     * Builds the share text. Example: title "Song", album "A" and year "Y" give "Song (A, Y)",
     * while artist "B" alone gives "Song (B)". Remote items get their uri appended after a space.
     * An item without a title is described by its uri alone. A non-empty text is wrapped in
     * R.string.listening_to; a null item, or one with neither title nor uri, yields "", so the
     * callers fall back to the app name.
     */
    private String
    describeTrack(AudioItem trackInfo) {
        String trackText = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null &&
                    title.length() > 0) {
                String albumTitle = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.year;
                boolean hasAlbum, hasArtist, hasYear;
                hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);
                // A separator goes only between parts that are present. For example, album missing
                // with artist "B" and year "Y" gives "Song (B, Y)", and year "Y" alone gives "Song
                // (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += albumTitle;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is added after the bracket whenever isShareable is true, even when
                // album, artist and year are missing. Example: "Song" and uri "u" give "Song u".
                if (trackInfo.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackInfo.uri;
                }
                trackText = title;
            } else {
                String uri = trackInfo.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = trackInfo.uri;
                }
            }
        }
        // The whole text goes into the listening_to string as its single argument.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    private void
    requestRingtonePermission(int requestCode, int itemIndex) {
        // requestCode doubles as the permission request code (1, 2 or 3), so
        // onRequestPermissionsResult can map the answer back to a ringtone type through the same
        // numbers.
        this.pendingRingtoneType = requestCode;
        this.pendingItemPosition = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the confirm dialog appears first and only its
            // positive button sends the request. Cancelling the dialog or pressing the negative
            // button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dlg, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio592267.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dlg) {
                            pendingRingtoneType = -1;
                            pendingItemPosition = -1;
                        }
                    });
                return;
            }
            // No rationale needed: ask at once. The pending fields stay set until
            // onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the group number maps straight to a RingtoneManager type: 1
        // ringtone, 2 notification, 3 alarm. Any other value does nothing, and the pending fields
        // are cleared either way.
        switch (requestCode) {
            case 1:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemPosition = -1;
    }

    private void
    schedulePlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist file. The answer arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second triggers
        // expandPlaylist. The age limit decides how old a saved file may be and still count.
        Intent loadIntent = new Intent("com.dravitix.md.Audio592267.PlaylistManager.action.LOAD", null, this,
                Audio592267_PlaylistManager.class);
        loadIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio592267_playlist.json");
        loadIntent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void
    fillTrackInfo(AudioItem trackInfo, TrackMetadata metadata) {
        String shoutcast;
        // Stream metadata counts only when it is not the shared empty instance, compared by
        // reference. A live lookup that gave up passes TrackMetadata.empty() and gets the plain
        // title with no stream section.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // The stream's current title goes under the item title after a blank line. Example:
            // title "Radio" and stream title "Song" give "Radio", an empty line, then "Song". An
            // empty stream title leaves "Radio" alone.
            trackInfoTitle = (metadata.getStreamTitle().length() > 0 ?
                    trackInfo.title + newLine + newLine + metadata.getStreamTitle() : trackInfo.title);
            // Five lines: online when status is non-zero and offline when it is zero, then current
            // and unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // by its string resource.
            shoutcast =
                    getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
                            getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = trackInfo.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked for this path, so onPrepareDialog hides those three
        // rows and shows only title, stream section and description.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfo.description;
    }

    void
    showTrackInfo(final AudioItem trackInfo,
            final TrackMetadata metadata
            ) {
        // Cleared at once, on the calling thread, so onSaveInstanceState stops saving the item as
        // an unfinished lookup even before the posted dialog work runs.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;

        if (this.handler != null) {
            // The result may arrive off the main thread, so dialog work goes through the handler.
            // The progress dialog is removed before the info dialog is shown, so both are never
            // open together.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(trackInfo, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackInfo.uri);
                }
            });
        }
    }

    /** Shows the track info dialog from its top. */
    void
    updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The lookup has ended: nothing is pending any more. */
    void
    stopTrackInfoRefresh() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    private void
    updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL resets the drawable and uses inactiveColor. SHUFFLE keeps the current
        // drawable and uses activeColor. Any other value resets to inactive and returns before the
        // shared colour filter line.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void
    setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // The local playlist is shuffled first, so the check below compares the service's playlist
        // with the new local order.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist gets the same mode. When both fields hold one shared instance,
        // hasSameOrder finds the order already changed and the second shuffle is skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Avoid shuffling the same instance twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // commit writes synchronously, so getSavedShuffleMode, which onClick and
        // onPrepareOptionsMenu call next, reads the new value at once.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    private void
    updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            // OFF uses the plain repeat icon with inactiveColor. ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain icon, both ending with activeColor at the final colour
            // filter line.
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void
    setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // The mode goes to the service, the local playlist, the icon and the preferences in turn,
        // so all four agree. The service step and the playlist step are each skipped when their
        // object is missing.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void
    showConfirmDialog(String message,
                      DialogInterface.OnClickListener clickListener,
                      DialogInterface.OnCancelListener cancelListener
                      ) {
        // Both buttons share one click listener, so each caller switches on the button value it
        // receives. The cancel listener handles Back and taps outside the dialog, which call
        // neither button.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void
    updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when the service is playing and holds this screen's
        // playlist. When both buttons are found, exactly one of them is visible.
        boolean showPauseButton =
                (isPlaying && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean
    cachedFileExists(String path) {
        // False at once without a cache service or with a null or empty name. Otherwise the
        // service maps the name to a path and the file's presence on disk is tested.
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    private boolean
    isNewBadHtml(String html) {
        boolean newBadHtml = false;
        // True when the uri is non-null and differs from lastBadHtml. While lastBadHtml is null,
        // every non-null uri counts as new.
        if (html != null &&
                !html.equals(this.lastBadHtml)) {
            newBadHtml = true;
        }
        return newBadHtml;
    }

    private void
    requestWriteSettingsPermission(final int ringtoneType, int itemIndex) {
        int phraseId = R.string.write_settings_permission_request;
        // The request is stored before the dialog opens, because onActivityResult reads it back
        // when the settings screen returns.
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemPosition = itemIndex;
        String message = getString(phraseId);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system page where the user allows this package to modify
                            // system settings. Request code 50 is the value onActivityResult waits
                            // for to continue the ringtone request.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dravitix.md"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingItemPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dlg) {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                }
            }
        );
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected when possible.
    private void
    syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist still matches the local one, only the player state
                // is copied. A service playing a different playlist keeps it, and the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the item the service is
                    // playing. Otherwise the item is searched in the new list, first as an item
                    // and then by uri. Example: the playing track sat at index 3 and is now at 5,
                    // so indexOf returns 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records whether the service is playing, paused or stopped
                // before it replaces the service's copy.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void
    showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text; later calls only change the text and show
            // it again.
            if (this.toast == null) {
                this.toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void
    applyToolbarTheme(int newColor) {
        // -1 asks for the theme's toolbar colour. If the theme has no such style, activeColor
        // keeps its previous value.
        if (newColor == -1) {
            int attrId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (attrId != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, attrId));
                this.activeColor = newColor;
            }
        } else {
            this.activeColor = newColor;
        }
        // The inactive colour defaults to the active one and is replaced by the style's secondary
        // colour when the style exists.
        this.inactiveColor = this.activeColor;
        int attrId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (attrId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, attrId), this.activeColor);
        }
        // Play, pause, previous, next, the title and both times take the active colour. The
        // shuffle and repeat indicators start inactive, and their update methods recolour them by
        // mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    private void
    setTrackAsRingtone(int position, int type) {
        String name = Environment.getExternalStorageState();
        Intent intent;
        AudioItem item = null;
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone radio for the ringtone type. Each failure shows its own toast and
        // stops.
        if (Environment.MEDIA_MOUNTED.equals(name)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused for every type, and getRingtoneTypeName puts the
                    // type's name into the message.
                    if (item.streamInfo.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in SetRingtoneService with the item, the playlist folder
                        // and the type. Its result comes back as a broadcast to
                        // SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void
    setTotalTime(String timeStr) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(timeStr);
        }
    }

    private void
    playTrack(int position) {
        if (playlist != null) {
            // The local playlist's index moves first, so the service receives a playlist already
            // pointing at this track.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item at the same position confirms the row exists. Without an adapter
        // item, or without a bound service, nothing is played.
        AudioItem trackInfo = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (trackInfo != null && this.audioService != null) {
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResumePlayback(false);
            // The service is started, not only bound, so playback can continue after this screen
            // unbinds in onStop.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", position);
            startService(intent);
            // With the cached view cleared, the next bindPlayerControls sees it as null and takes
            // the service's now-playing text, replacing any older status.
            this.trackTitleView = null;
            // If a bind is still pending, onServiceConnected will call bindPlayerControls.
            // Otherwise the controls are refreshed at once.
            if (!serviceBound) {
                bindRequestedFlag = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindPlayerControls();
            }
        }
    }

    private void
    setCurrentTime(String timeStr) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeStr);
        }
    }

    private static String
    getEventName() {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        String event = "Audio".toLowerCase();
        return event + "_event";
    }

    private String
    getRingtoneTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types used by this screen have names. Any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void
    setTrackTitle(String text) {
        // Recorded before the view check, so the text survives in the saved state even while the
        // view is missing.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void
    expandPlaylist() {
        Intent intent = new Intent("com.dravitix.md.Audio592267.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio592267_PlaylistManager.class);
        // A playlist with the same path, id and saved modes is published to the manager before the
        // service starts, so the EXPAND request has a playlist to fill.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio592267/playlist_990661_869516_592267";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Audio592267_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives the resource ids of the files, titles, descriptions and types
        // arrays, the file to save into, and a flag asking it to save once it has expanded.
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592267_track_files);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592267_track_titles);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592267_track_descriptions);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592267_track_types);
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio592267_playlist.json");
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
        // ERROR_EXPANDING status, hides it.
        this.showRefreshAction();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap the playlist, which keeps the
        // existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio592267));
        } else {
            PlaylistAdapter adapter =
                            (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scroll position from the activity's own preferences, which savePlaybackState writes, not
        // from the shared file that getPrefs opens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIdx =
                    prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIdx);
            }
        }

        // Without a service, any pending track is kept for onServiceConnected. Playback starts
        // only when the service is stopped, or paused on a different playlist, so a track already
        // playing here is never interrupted.
        if (this.playlist != null && this.audioService != null) {
            if (this.pendingTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.pendingTrackIndex);
                }
                // The pending index is used once whether or not it started playback.
                this.pendingTrackIndex = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes. It is separate from the
        // getPreferences file that holds the scroll position.
        return getSharedPreferences("com.dravitix.md.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With no stored value the default is OFF, so the fallback chain below runs only when
            // no preferences object is returned.
            String repeatModeStr = prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeStr);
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as the repeat mode, with SEQUENTIAL as the default.
            String shuffleModeStr = prefs.getString(PLAYLIST_MODE_PREF_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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

    private void
    savePlaybackState() {
        SharedPreferences.Editor editor;
        if (layoutManager != null) {
            // The first fully visible row is stored. -1, when no row is fully visible, becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // position, only when a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean
    isServicePlayingPlaylist() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null) {
            // True whenever the service holds a playlist that isSamePlaylist accepts, whether it
            // is playing, paused or stopped. Most controls use this test to decide whether the
            // service's state belongs to this screen.
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlaying;
    }

    private boolean
    canWriteSettings() {
        boolean canWrite = true;
        // Before Android M no runtime grant exists for system settings, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean
    hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, for
        // example a tablet without a radio, reports false.
        boolean isTelephony = (telMgr == null
                || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isTelephony;
    }

    private void
    showRefreshAction() {
        // Before onCreateOptionsMenu has built the menu, the request is remembered in
        // startProgressWhenReady and carried out when the menu is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void
    hideRefreshAction() {
        // The flag is cleared even without a menu item, so a cancelled spinner request is not
        // replayed later.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void
    bindPlayerControls() {
        // The seek bar is looked up again on every call because onStop set the field to null.
        this.seekBar =
                (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service that holds this screen's playlist drives the bar. Otherwise every
            // control is reset below.
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so its progress is a position in
                    // the unit that getPosition returns.
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view yet, no status, or the
                    // no_track text. A status such as an error message set by AudioServiceReceiver
                    // stays. Example: status "no track" becomes the service's now-playing text,
                    // while "Error" is kept.
                    if (this.trackTitleView == null ||
                        this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int elapsedMillis = audioService.getPosition();
                    if (elapsedMillis == -1) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(elapsedMillis);
                        setCurrentTime(TimeFormatter.format(elapsedMillis));
                    }
                    int durationMillis = audioService.getDuration();
                    // -1 from getDuration means no known duration and shows "0:00".
                    String durationStr = durationMillis != -1 ? TimeFormatter.format(durationMillis) : "0:00";
                    setTotalTime(durationStr);
                    // Starts the progress ticker, which then reposts itself while playback lasts.
                    if (this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The setProgress calls from the ticker and
                        // the broadcasts report fromUser false and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    // The service seeks only when it holds this playlist, but the
                                    // time text follows the drag either way.
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The reset branch stops the blink and redraws every row, so no row keeps its
                // earlier playback state.
                hideBlink();
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void
    savePlaylist() {
        Intent intent = new Intent("com.dravitix.md.Audio592267.PlaylistManager.action.SAVE", null, this,
                Audio592267_PlaylistManager.class);
        // The playlist is published to the manager before the SAVE request starts, because the
        // service saves the current playlist the manager holds.
        intent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio592267_playlist.json");
        Audio592267_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void
    hideBlink() {
        // The timer is stopped only once the time view has been found. hideBlink then leaves the
        // text visible.
        if (this.blinkTimer != null &&
                this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void
    onItemClick(int position) {
        // Negative positions, such as a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void
    onCreateContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row position and the group id carries the action, and
        // onContextItemSelected reads both. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackInfo = playlist.getItem(position);
            if (trackInfo != null) {
                menu.setHeaderTitle(trackInfo.title);
                // Only a real item gets the track info entry; a null item keeps the generic
                // header.
                menu.add(TRACK_INFO_ACTION_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, which matches the check in
            // setTrackAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String
    getActivityTitleForAnalytics() {
        // Analytics title taken from the screen's title resource.
        return getString(R.string.Audio592267_activity_title);
    }

    @Override
    protected String
    getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean
    getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[]
    getParentClassNamesArray() {
        // Parent screen class names, read from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean
    isDetailActivity() {
        return false;
    }

    @Override
    protected boolean
    isParentReachable() {
        // Reachability of the parent screen, as answered by the shared helper for the "material"
        // style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean
    isToolbarEnabled() {
        return true;
    }

    @Override
    protected void
    onActivityResult(int requestCode, int responseCode, Intent intent) {
        // 50 is the request code used for the write settings page. If the user granted the right,
        // the pending ringtone request continues with the storage permission step. Otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 &&
                        this.pendingItemPosition != -1) {
                    requestRingtonePermission(
                            this.pendingRingtoneType,
                            this.pendingItemPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemPosition = -1;
            }
        }
        // The base class sees every result, including 50.
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void
    onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the current playlist to the service and starts the current index, or
                // 0 without a playlist. The service must be bound; otherwise the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the rows redraw, and nothing plays.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist field, so it agrees with the
                // icon that updateShuffleIcon drew from the same preference.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
                // each new mode.
                Playlist.RepeatMode savedMode = getSavedRepeatMode();
                switch (savedMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // -1 is not a row position, so such an item belongs to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            case TRACK_INFO_ACTION_GROUP_ID:
                if (this.playlist != null) {
                    // The lookup is not started here. Showing the progress dialog calls
                    // onPrepareDialog, which reads pendingTrackItem and starts the task that fits
                    // the item.
                    AudioItem trackInfo = this.playlist.getItem(itemId);
                    if (trackInfo != null) {
                        trackInfo.streamInfo.isLiveStream();
                        this.pendingTrackItem = trackInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Groups 1 to 3 set a ringtone, notification sound or alarm sound. The write settings
            // right is checked first, then requestRingtonePermission handles storage access and
            // the final step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(itemId);
                        if (trackInfo != null) {
                            // describeTrack returns "" for an item with neither title nor uri, and
                            // then the app name fills the share text.
                            String text = describeTrack(trackInfo);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appInfoId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case PLAY_NOW_ACTION_GROUP_ID:
            case PLAY_NEXT_ACTION_GROUP_ID:
                this.playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case DOWNLOAD_ACTION_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem trackInfo = this.playlist.getItem(itemId);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (trackInfo != null && trackInfo.isDownloadable() &&
                            !trackInfo.streamInfo.isLiveStream()) {
                        // A fresh request code makes each PendingIntent distinct. With flags 0,
                        // getService would otherwise return an earlier one made for another track,
                        // with its old extras.
                        int reqCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String name = trackInfo.title;
                        // The intent plays this track once its download finishes. It carries the
                        // playlist id, the manager prefix and, if present, the title, plus a
                        // PendingIntent that can reload the saved playlist.
                        intent = new Intent("com.dravitix.md.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.dravitix.md.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio592267_PlaylistManager.getPrefix());
                        if (name != null &&
                                !name.isEmpty()) {
                            intent.putExtra("com.dravitix.md.extra.TITLE", name);
                        }
                        Intent loadIntent = Audio592267_PlaylistManager.createLoadIntent(this, "Audio592267_playlist.json");
                        intent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playbackIntent = PendingIntent.getService(this, reqCode, intent, 0);
                        if (playbackIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        // The bound cache service is used directly. Without it, a DOWNLOAD intent
                        // with AUTOPLAY set starts the service and carries the same playback
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackInfo.uri, false, true, playbackIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dravitix.md.extra.FROM_URI", trackInfo.uri);
                            downloadIntent.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", playbackIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case DOWNLOAD_ONLY_ACTION_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem trackInfo = this.playlist.getItem(itemId);
                    if (trackInfo != null && trackInfo.isDownloadable() &&
                            !trackInfo.streamInfo.isLiveStream()) {
                        // Download only: the bound service queues the uri; otherwise
                        // AudioCacheService is started with AUTOPLAY set to false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackInfo.uri);
                            return true;
                        }
                        intent = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dravitix.md.extra.FROM_URI", trackInfo.uri);
                        intent.putExtra("com.dravitix.md.extra.AUTOPLAY", false);
                        this.startService(intent);
                    }
                }
                break;
            case DELETE_CACHED_ACTION_GROUP_ID:
                if (this.playlist != null &&
                        audioCacheService != null) {
                    AudioItem trackInfo = this.playlist.getItem(itemId);
                    if (trackInfo != null) {
                        // This group cancels the download of the selected uri through the bound
                        // service and does nothing without one.
                        audioCacheService.cancelDownload(trackInfo.uri);
                    }
                }
                break;
            case PAUSE_PLAYING_TRACK_ACTION_GROUP_ID:
                // Pause and stop apply only when the service holds this playlist and the selected
                // row is its current track. Other rows do nothing.
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_PLAYING_TRACK_ACTION_GROUP_ID:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CLEAR_TRACK_ELAPSED_TIME_ACTION_GROUP_ID:
                if (this.audioService != null && this.playlist != null) {
                    boolean cleared = false;
                    // For the current track the service seeks to 0 and the cache resets the saved
                    // progress. For any other row only the cache entry is reset. The rows redraw
                    // when either step ran.
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(
                                    this.playlist.getUri(itemId),
                                    0);
                        }
                        cleared = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(
                                this.playlist.getUri(itemId),
                                0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_DOWNLOAD_ACTION_GROUP_ID:
                if (this.playlist != null) {
                    AudioItem trackInfo = this.playlist.getItem(itemId);
                    if (trackInfo != null) {
                        // The bound service deletes the cached file at once. Without it, a DELETE
                        // intent starts the service to do the same.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackInfo.uri);
                            return true;
                        }
                        intent = new Intent("com.dravitix.md.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.dravitix.md.extra.FROM_URI", trackInfo.uri);
                        this.startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including groups whose checks skipped the action.
        return true;
    }

    @Override
    public void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also used in onStart and onStop to register and unregister the receivers.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio592267_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            viewStub.setInflatedId(View.NO_ID);
            // If inflation gives no view the stub is hidden, and each lookup below then finds
            // nothing and skips its listener.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain this view: the calls below and many other methods use it without
        // a null check.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appInfoId == -1) {
            this.appInfoId = AppInfo.getAppId(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the dialog contents, the pending lookup, the status text and the refresh flags
        // that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // A track index from the launching intent, or -1 when absent. It is played once the
            // playlist and the service are both ready.
            this.pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is made, and the
        // PlaylistManagerReceiver broadcast brings the playlist in.
        if (!Audio592267_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio592267_track_types, R.array.Audio592267_track_files);
            if (playlistExpandable) {
                // Ask the playlist manager to load the saved playlist; the result arrives in
                // PlaylistManagerReceiver. A saved playlist older than 24 hours is not used
                // unless track info is being shown.
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed while a track info dialog is showing or
                // being fetched.
                this.schedulePlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the array resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio592267/playlist_990661_869516_592267";
                builder = builder.fromResources(this,
                        R.array.Audio592267_track_files,
                        R.array.Audio592267_track_titles,
                        R.array.Audio592267_track_descriptions,
                        R.array.Audio592267_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = this.getClass().getName();
                // A playlist built this way never goes through the manager, so refreshAdapter
                // shows it at once.
                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start during a busy load, expandability is recomputed here; after a
            // recreation the saved flags already hold it.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio592267_track_types, R.array.Audio592267_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio592267_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the colours from the theme. onToolbarSwatchReady may
        // apply other colours later.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog
    onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so onSaveInstanceState stops
                            // saving the dialog as open.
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd =
                        new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup, forgets the item, and removes
                // the dialog so the next request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean
    onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share always shows as an action. Refresh stays only when needRefreshAction is set, and a
        // spinner requested before the menu existed starts now.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and the menu, with false for its options-menu flag.
        return super.onCreateOptionsMenu(inflater, menu, /* HasOptionsMenu */ false);
    }

    @Override
    public void
    onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void
    onDestroy() {
        // Cancels the lookup and drops the service reference, so work that finishes later sees no
        // service.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is expanded again.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu work only with a playlist. Without one the item
                // falls through to the base class.
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used whenever the service has a track, even
                // one from another playlist. Otherwise the playlist's current item is described.
                // An empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if (trackInfo != null && trackInfo.isShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackInfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report handled as false, so the base class also receives them
            // after the mode changes.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // An item nobody here handles goes to the base class, and its answer is returned.
        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected void
    onPause() {
        super.onPause();
        // Scroll position and playback state are written on every pause.
        savePlaybackState();
        this.paused = false;
    }

    @Override
    protected void
    onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of the artist, album, year, stream and description sections shows its
                // heading, rule and text only when its string is non-empty. Otherwise all three
                // are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows track_has_no_title.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text is laid out. Called
                                // directly, scrollTo would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Also reached after a recreation, because the restored pendingTrackItem makes the
                // screen show this dialog again and the lookup then runs again.
                final AudioItem trackInfo = this.pendingTrackItem;
                if (trackInfo != null) {
                    // Live streams are queried by LiveStreamInfoTask only when their uri is new to
                    // isNewBadHtml. Otherwise the dialog shows at once with empty metadata.
                    if (trackInfo.streamInfo.isLiveStream()) {
                        if (this.isNewBadHtml(trackInfo.uri)) {
                            this.pendingTrackItem = trackInfo;
                            // The callback object gets this activity and the item, and passes its
                            // result to showTrackInfo.
                            LiveStreamInfoTask task =
                                new LiveStreamInfoTask(new Audio592267ItemCallback(this, trackInfo));
                            this.trackInfoTask = task;
                            task.execute(new String[] { trackInfo.uri });
                        } else {
                            showTrackInfo(trackInfo, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingTrackItem = trackInfo;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                // Runs when a task reports tags. The task and item are cleared at
                                // once, and the dialog change is posted to the main thread.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Tags read from the file win, and without them the
                                            // item's own fields are used. The title and the
                                            // description always come from the item.
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoAlbum = tags != null ? tags.album : trackInfo.album;
                                            trackInfoArtist = tags != null ? tags.artist : trackInfo.artist;
                                            trackInfoYear = tags != null ? tags.year : trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfo.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are read through a file descriptor and other items through their
                        // uri string.
                        if (trackInfo.isAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(
                                    listener
                            );
                            this.trackInfoTask = task;
                            try {
                                String path = trackInfo.uri;
                                // Example: folder "music" and uri "a.mp3" open asset
                                // "music/a.mp3". A null or empty folder opens the uri as it is.
                                // A dialog restored after a rotation is prepared before the list
                                // loads: the assets then lie in this screen's folder.
                                String dir = playlist != null ? playlist.folder : "Audio592267/playlist_990661_869516_592267";
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + path;
                                }
                                // openFd throws for an asset it cannot open as a descriptor, such
                                // as a missing file. The catch below then shows the dialog with
                                // only the item's own fields.
                                task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            fillTrackInfo(trackInfo, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read by FileInfoTask from the uri string.
                            FileInfoTask task =
                                    new FileInfoTask(
                                    listener
                            );
                            this.trackInfoTask = task;
                            task.execute(new String[] { trackInfo.uri });
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so the progress dialog is
                    // removed in a posted step after this preparation returns.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        int firstItemId;
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the saved shuffle mode.
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    firstItemId = R.id.shuffle_mode_off;
                } else {
                    firstItemId = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(firstItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                // Repeat off is the default check, replaced for ONE_TRACK and ALL_TRACKS.
                firstItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        firstItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        firstItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(firstItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void
    onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission. Only a grant of the first permission
        // continues, using the position kept in pendingItemPosition.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every answer, including denials and codes handled by the base class.
        this.pendingRingtoneType = -1;
        this.pendingItemPosition = -1;
    }

    @Override
    protected void
    onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed. An expanded but unsaved playlist is expanded
        // again, and a saved one is reloaded if it is at most 24 hours old. Other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio592267_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.schedulePlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void
    onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void
    onResume() {
        super.onResume();
    }

    @Override
    public Object
    onRetainCustomNonConfigurationInstance() {
        this.paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void
    onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is under way, so a restored non-null item means the lookup
        // has to run again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key names must match those read in onCreate, including "LastBad7Html" and
        // "GettingTrackInfo".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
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
    protected void
    onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a bind is already requested. The connection callback
        // does the playlist reconciliation.
        if (!serviceBound && !bindRequestedFlag) {
            bindRequestedFlag = true;
            Intent intent = new Intent("com.dravitix.md.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; its callback loads the cache
        // and starts CacheSyncTask.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null and cleared in onStop, so
        // repeated starts never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravitix.md.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            this.localBroadcastManager
                    .registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravitix.md.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager
                    .registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravitix.md.Audio592267.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            this.localBroadcastManager
                    .registerReceiver(playlistManagerReceiver, filter);
        }
        // Called before either connection arrives. With no service it resets the controls, and
        // onServiceConnected calls it again.
        this.bindPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-built playlist is saved on leaving, unless the manager is still saving or
        // expanding.
        if (this.playlistExpandable && !Audio592267_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        // Unbinds whenever a bind was requested, connected or not. Clearing bindRequestedFlag lets
        // onStart bind again.
        if (this.bindRequestedFlag) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequestedFlag = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager
                    .unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are dropped because the setters and bindPlayerControls look them up again
        // after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        // -1 means the swatch gave no background colour, and the controls bar then keeps its
        // colour. The foreground colour goes to applyToolbarTheme, where -1 means the theme
        // colour.
        if (backColor != -1) {
            this.toolbarColor = backColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(foreColor);
    }

    @Override
    protected void
    onUserLeaveHint() {
    }

    @Override
    protected void
    setContentView() {
        // The layout that holds the music control stub, the recycler and the ad container used in
        // onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dravitix.md.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dravitix.md.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void
        onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service exists and holds
                // no playlist or the old local one. In that case the service is given the new
                // playlist below.
                boolean oldPlaying = Audio592267.this.audioService != null
                        && (Audio592267.this.audioService.getPlaylist() == null
                        || Audio592267.this.audioService.getPlaylist().isSamePlaylist(Audio592267.this.playlist));
                // The saved modes override whatever the loaded playlist carries, so the screen
                // keeps the user's last shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = Audio592267.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio592267.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio592267_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio592267.this.playlist = newPlaylist;
                    Audio592267.this.playlist.repeatMode = repeatMode;
                    Audio592267.this.playlist.shuffleMode = shuffleMode;
                    // The service's current index is carried over first, then the list and icons
                    // are redrawn from the new playlist.
                    Audio592267.this.syncServicePlaylist(Audio592267.this.playlist);
                    Audio592267.this.refreshAdapter();

                    Audio592267.this.updateShuffleIcon(
                            Audio592267.this.getSavedShuffleMode());
                    Audio592267.this.updateRepeatIcon(
                            Audio592267.this.getSavedRepeatMode());

                    // The loaded playlist is written back to the saved file through the manager.
                    Audio592267.this.savePlaylist();

                    if (oldPlaying) {
                        Audio592267.this.audioService.setPlaylist(Audio592267.this.playlist);
                        Audio592267.this.audioService.startIndex = 0;
                    }

                    Audio592267.this.bindPlayerControls();

                    // As in the connection callback, a service paused on this playlist starts the
                    // blink.
                    if (Audio592267.this.audioService != null &&
                            Audio592267.this.isServicePlayingPlaylist() &&
                            Audio592267.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it again from the resource arrays.
                Audio592267.this.expandPlaylist();
            }
            else if ("com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean oldPlaying = Audio592267.this.audioService != null
                        && (Audio592267.this.audioService.getPlaylist() == null
                        || Audio592267.this.audioService.getPlaylist().isSamePlaylist(Audio592267.this.playlist));
                Playlist.RepeatMode repeatMode = Audio592267.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio592267.this.getSavedShuffleMode();
                Playlist newPlaylist = Audio592267_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio592267.this.playlist = newPlaylist;
                    Audio592267.this.playlist.repeatMode = repeatMode;
                    Audio592267.this.playlist.shuffleMode = shuffleMode;
                    Audio592267.this.syncServicePlaylist(Audio592267.this.playlist);
                    Audio592267.this.refreshAdapter();
                    Audio592267.this.updateShuffleIcon(
                            Audio592267.this.getSavedShuffleMode());
                    Audio592267.this.updateRepeatIcon(
                            Audio592267.this.getSavedRepeatMode());

                    if (oldPlaying) {
                        Audio592267.this.audioService.setPlaylist(Audio592267.this.playlist);
                        Audio592267.this.audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager gave no playlist.
                Audio592267.this.hideRefreshAction();
            }
            else if (!"com.dravitix.md.Audio592267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dravitix.md.Audio592267.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio592267.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void
        onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a playlist other than this screen's.
            if (!Audio592267.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dravitix.md.extra.STATE");
                intent.getIntExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new track's title and the pause button, stops the blink,
                    // and zeroes the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up again because onStop may have cleared it. The
                    // title becomes empty unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebinds the controls, which sets the bar's maximum for the new
                        // track and restarts the progress ticker.
                        bindPlayerControls();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After every state change the rows redraw to show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes straight into the bar and the elapsed time. 0 is used when
                    // the extra is missing.
                    int seekPos = intent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText =
                        intent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new non-empty text is
                // blanked unless the title already shows no_track. Example: stopped with status
                // "Song A" and new text "Song B" gives "".
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (Audio592267.this.audioService != null &&
                            Audio592267.this.audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            Audio592267.this.statusText != null &&
                            !Audio592267.this.statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if (!"com.dravitix.md.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dravitix.md.broadcast.ERROR".equals(action)) {
                String audioServiceErrorMessage =
                        intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                if (audioServiceErrorMessage != null) {
                    setTrackTitle(audioServiceErrorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. The background step reads the playlist and
         * both services through it.
         */
        Audio592267 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread and returns whether any cache entry changed, so the main
            // thread redraws only then.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // With caching disabled, every entry marked as downloaded is set back to not
                // downloaded, whether or not its file exists.
                boolean cacheEnabled = NetworkUtils.isCacheAllowed();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item matches nothing, so
                    // no row counts as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded flag without a file loses the flag. A DOWNLOADED
                                // state without the flag gets the flag back if the file exists,
                                // and otherwise becomes NONE. Example: the file was deleted by
                                // hand, so the row no longer claims to be downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Entries still queued are queued again when downloading is
                                // allowed, but only for downloadable items that are not live
                                // streams.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. In any other state the
                            // entry is left alone.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flags are reconciled; playback
                    // states are not touched.
                    int itemCount = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // Flag and file agree, so nothing changes for this entry.
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    // Entries neither flagged nor in DOWNLOADED state are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped task passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread. A cancelled task, or one that changed
            // nothing, leaves the list alone.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
