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

public class Audio599919 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Texts shown by the track info dialog (id 2). showTrackInfo fills them for live streams and
     * the file or asset info callback fills them for other tracks; onSaveInstanceState writes them
     * and onCreate reads them back, so a reopened dialog shows the same content after the activity
     * is recreated.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState, reset to 0 for each newly fetched track, and applied by a runnable that
     * onPrepareDialog posts to the ScrollView.
     */
    int trackInfoScrollY;
    /**
     * Swatch colour received by onToolbarSwatchReady; used as the background of the music control
     * bar.
     */
    private int toolbarColor;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it. Every result or failure path sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose details were requested from the context menu. It is set before showDialog(3) and
     * read in onPrepareDialog, which starts the lookup; when it is null there the progress dialog
     * removes itself at once. It is saved as a Parcelable, and a restored value makes onCreate
     * load the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * When this equals a live stream's URL, onPrepareDialog skips the network lookup and shows the
     * dialog with empty metadata. It is written by the lookup's error callback and kept across
     * recreation under the key "LastBad7Html"; volatile makes each write visible to any thread
     * that later reads it.
     */
    volatile String lastBadHtml;
    /**
     * The screen's own playlist object. The service may hold a different object for the same list,
     * so isPlaylistPlaying compares them with isSamePlaylist; it is replaced on load and expand
     * broadcasts and, when the service already plays the same list, by the service's object on
     * connection.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null while unbound between onStop and the next connection. Callers check it for null
     * before use, or rely on isPlaylistPlaying, which includes that check.
     */
    private AudioService audioService;
    /**
     * Set when the cache binding connects; it stays set after onStop unbinds, so callers that use
     * it directly may reach a service this activity no longer binds.
     */
    private AudioCacheService cacheService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * True only between a player connection callback and onStop or a disconnect; playTrackAt
     * rebinds when it is false.
     */
    private boolean serviceBound;
    /**
     * Mirrors the cache binding; onStart binds again only while it is false, and onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound;
    /**
     * -1 means "not yet resolved"; onCreate fills it from AppInfo.
     */
    int appNameRes = -1;
    /**
     * -1 in pendingRequestCode and pendingItemPosition means no set-sound request is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position handed to setAsSound once both permissions allow it;
     * startSetSoundWithPermission and requestWriteSettingsPermission fill it together with
     * pendingRequestCode.
     */
    private int pendingItemPosition = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass started each time the cache binding connects; onStop cancels it and drops
     * the reference, so a later connection starts a fresh one.
     */
    private PlaylistCacheSyncTask syncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheApi pendingRequest;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already created
     * instead of making another Toast for each tap.
     */
    private Toast toast = null;
    /**
     * Starting tints, used until applyToolbarColors replaces them. defaultTint colours active
     * controls and text; inactiveTint colours the shuffle and repeat indicators when their mode is
     * off.
     */
    private int defaultTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Records that bindService was called for the player, even before the connection arrives. It
     * stops onStart from binding twice and tells onStop that an unbind is due.
     */
    private boolean bindRequested = false;
    private MenuItem refreshItem;
    /**
     * These four flags gate the context menu entries and the share menu entry; all start true and
     * nothing in this class assigns them again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resource arrays need expanding by the playlist manager
     * (Playlist.isExpandable). It selects the manager-based load path in onCreate, enables saving
     * in onStop and reloading in onRestart, and survives recreation in the saved state.
     */
    private boolean playlistExpandable;
    private boolean resumePending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh entry stays in the menu; set whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK button and cancel listener clear it. A true
     * value restored in onCreate makes the playlist load with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a refresh animation requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it has found that item.
     */
    private boolean refreshProgress;
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity. Info callbacks go through it to add and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten, and it
     * is saved and restored with the instance state.
     */
    private String statusText;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by the player connection or by refreshAdapter, and then set back to -1 so the track
     * starts only once.
     */
    private int autoPlayTrack = -1;
    private static boolean enabled = true;
    /**
     * Obtained in onCreate, before onStart uses it to register the three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Builds share text for one track: the title, then a parenthesised list of whichever of album,
     * artist and year are non-empty, separated by commas, then the URI when the item is shareable,
     * all inserted into the listening_to string. For example title "Song", album empty, artist
     * "Band" and year "1999" give "Song (Band, 1999)"; with no non-empty field the parentheses are
     * left out entirely.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                String titleBlock = title;
                if (haveAlbum || haveArtist || haveYear) {
                    titleBlock += " (";
                    if (haveAlbum) {
                        titleBlock += album;
                        if (haveArtist) {
                            titleBlock += ", " + artist;
                        }
                        if (haveYear) {
                            titleBlock += ", " + year;
                        }
                    } else if (haveArtist) {
                        titleBlock += artist;
                        if (haveYear) {
                            titleBlock += ", " + year;
                        }
                    } else if (haveYear) {
                        titleBlock += year;
                    }
                    titleBlock += ")";
                }
                // A shareable item gets its URI appended after a single space; the length check
                // only decides whether that separator is needed.
                if (item.isShareable()) {
                    if (titleBlock.length() > 0) {
                        titleBlock += " ";
                    }
                    titleBlock += item.uri;
                }
                nowPlaying = titleBlock;
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // Callers fall back to the app name only when this whole formatted string comes back
        // empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * requestCode is 1, 2 or 3 (ringtone, notification, alarm). itemIndex is the playlist
     * position of the track. Both are parked in the pending fields because the permission result
     * and the rationale dialog arrive later.
     */
    private void startSetSoundWithPermission(int requestCode, int itemIndex) {
        // Both values are parked before any branch: the rationale dialog's OK button reuses
        // pendingRequestCode as the permission request code, and onRequestPermissionsResult later
        // reads pendingItemPosition.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the request waits behind a confirmation dialog
            // whose two buttons share one listener; only OK goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Cancel, an unknown button and the cancel listener all clear
                                    // the pending pair, so a later result callback finds nothing
                                    // to act on.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the same 1, 2 or 3 that selected the
                                        // sound type, so onRequestPermissionsResult can map it
                                        // back to a RingtoneManager type.
                                        ActivityCompat.requestPermissions(Audio599919.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                // No rationale needed: the permission is requested straight away with the caller's
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: the code maps to a RingtoneManager type (1 ringtone, 2
            // notification, 3 alarm) and the sound is set at once; any other code does nothing,
            // and the pending pair is cleared in either case.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, telling it how old a
     * saved file may be. onCreate passes 0 when track info is showing or a lookup is pending,
     * otherwise 86400000, that is 24 × 60 × 60 × 1000 ms, and onRestart passes the same one-day
     * value. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dravitix.md.Audio599919.PlaylistManager.action.LOAD", null, this,
                Audio599919_PlaylistManager.class);
        loadIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio599919_playlist.json");
        loadIntent.putExtra("com.dravitix.md.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Result path for live-stream lookups. The pending lookup is cleared at once, and the dialog
     * work is posted through handler so that removing the progress dialog (3) and showing the info
     * dialog (2) run on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 String shoutcastInfo = "";
                                 // Both null and the TrackMetadata.empty() instance, compared by
                                 // identity, mean no stream data: the title stays as the track
                                 // title and the shoutcast section stays empty, so onPrepareDialog
                                 // hides it.
                                 if (metadata != null && metadata != TrackMetadata.empty()) {
                                     String br = System.getProperty("line.separator");
                                     if (metadata.getStreamTitle().length() > 0) {
                                         // A non-empty stream title follows the track title after
                                         // a blank line, for example "Radio", two line separators,
                                         // then "Artist - Song".
                                         infoTitle = item.title + br + br;
                                         infoTitle += metadata.getStreamTitle();
                                     } else {
                                         infoTitle = item.title;
                                     }
                                     // A non-zero status picks the online text, zero the offline
                                     // text; the listener counts and bitrate follow on separate
                                     // lines.
                                     shoutcastInfo += getString(metadata.status != 0 ?
                                             R.string.metadata_status_online : R.string.metadata_status_offline);
                                     shoutcastInfo += br
                                             + getString(R.string.metadata_current_listeners,
                                             metadata.currentListeners, metadata.uniqueListeners) + br
                                             + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br
                                             + getString(R.string.metadata_max_listeners, metadata.maxListeners) + br
                                             + getString(R.string.metadata_bitrate, metadata.bitrate);
                                 } else {
                                     infoTitle = item.title;
                                 }
                                 infoShoutcast = shoutcastInfo;
                                 // Live streams carry no artist, album or year here; empty strings
                                 // make onPrepareDialog hide those sections.
                                 infoArtist = "";
                                 infoAlbum = "";
                                 infoYear = "";
                                 infoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                                 shouldFetchInfo(item.uri);
                             }
                         }
            );
        }
    }

    /** Shows the track info dialog from its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The lookup has ended: nothing is pending any more. */
    void stopTrackInfoRefresh() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * separate object, then updates the indicator, stores the mode under PLAYLIST_MODE with a
     * synchronous commit and shows the optional toast. Menu entries pass null to skip the toast;
     * the indicator button passes a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list is reshuffled only when shuffle is on and its order differs from the
        // activity's (or there is no activity list), so two lists that already share an order are
        // not shuffled apart.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // getShuffleModeSetting reads the stored value back, so the preference written below, not
        // the playlist field, drives later indicators and menu checks.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Inactive states (sequential, repeat off) use inactiveTint and active ones use defaultTint.
     * SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets the single-track repeat icon and every other mode the plain repeat icon; OFF
     * and unrecognised modes use inactiveTint and the two repeating modes end up with defaultTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist whenever each exists, refreshes
     * the indicator, stores the mode under REPEAT_MODE, which getRepeatModeSetting reads back, and
     * shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back or an outside touch reaches the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows one of the two buttons: pause only when the caller reports playing and the service is
     * playing this screen's playlist, play otherwise. Both buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; the same test guards the live-stream
     * lookup in onPrepareDialog.
     */
    private boolean shouldFetchInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used when Settings.System.canWrite is false. It parks the request, then on OK opens the
     * system write-settings screen for this package with request code 50; onActivityResult checks
     * again and, if allowed, continues with startSetSoundWithPermission for the storage permission
     * step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The result comes back through onActivityResult with request code
                                // 50; the pending pair stays set while the settings screen is
                                // open.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dravitix.md"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored rather than showing an empty toast.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * initColor -1 means "derive from the toolbar theme". defaultTint keeps its previous value
     * when no toolbar theme is set. inactiveTint falls back to defaultTint when the theme gives no
     * secondary colour.
     */
    private void applyToolbarColors(final int initColor) {
        int toolbarTheme;
        if (initColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                defaultTint = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
            }
        } else {
            defaultTint = initColor;
        }
        inactiveTint = defaultTint;
        // The toolbar theme is resolved again here so inactiveTint is derived from the theme even
        // when an explicit initColor was given; play, pause, previous, next and the time and title
        // texts get defaultTint, the two indicators inactiveTint.
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.obtainStyle(this, toolbarTheme), defaultTint);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(defaultTint);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(defaultTint);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tview = (TextView) findViewById(R.id.time_total);
        if (tview != null) {
            tview.setTextColor(defaultTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for ringtones that the device has telephony; the first
     * failing check shows a long toast, several of them naming the sound type. On success the
     * item, the playlist folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setAsSound(int indexInTrackList, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(indexInTrackList) ?
                        playlist.getItem(indexInTrackList) : null;
                if (item != null) {
                    if (!item.streamInfo.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony test; hasTelephony also
                        // answers true when no TelephonyManager is available.
                        if (this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent svc = new Intent(this, SetRingtoneService.class);
                            svc.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_ITEM", item);
                            svc.putExtra("com.dravitix.md.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svc.putExtra("com.dravitix.md.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(svc);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look up their view once and cache it; onStop leaves these caches in place,
     * while it clears trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the activity playlist's current index, then, only if the adapter has an item at that
     * position and the service reference exists, hands this playlist to the service and sends its
     * play action with TRACK_INDEX. If the connection is down it binds again and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent svc = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            svc.putExtra("com.dravitix.md.extra.TRACK_INDEX", index);
            this.startService(svc);
            // Dropping the cached title view makes updatePlaybackUi treat the title as unset and
            // write the new now-playing text into it.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Builds a playlist with this screen's path, stored modes and class name as id, without
     * calling fromResources, and publishes it through the manager's static current-playlist slot.
     * It then asks the manager service to expand it from the four track resource arrays and save
     * it to the JSON file. The refresh animation starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dravitix.md.Audio599919.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio599919_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio599919/playlist_990661_869516_599919";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.id = this.getClass().getName();
        Audio599919_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599919_track_files);
        expandIntent.putExtra("com.dravitix.md.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599919_track_titles);
        expandIntent.putExtra("com.dravitix.md.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599919_track_descriptions);
        expandIntent.putExtra("com.dravitix.md.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599919_track_types);
        expandIntent.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio599919_playlist.json");
        expandIntent.putExtra("com.dravitix.md.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service still holds a list matching the activity's old playlist, the
                // index is not recomputed and only the player state is copied. Otherwise a service
                // list that is not the same playlist as the new one is left alone by the early
                // return, which also skips handing the new list over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only if its item is the service's
                    // current item; otherwise that item is searched in the new list by equality,
                    // then by URI, giving -1 if neither matches or the service has no current
                    // item.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, whether or not
                // the index was remapped.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached unless the early return fired; the service then holds the new list, also
            // when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Connection for bindService calls made in onStart and playTrackAt.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service comes from the binder's reference; the null checks that follow allow for
            // that reference returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // If this screen's playlist is paused in the service, the time label starts blinking
            // straight away.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }
            // Adopts playlists: a service with no list or an empty one receives the activity's
            // list; a service already playing the same playlist keeps its object, and the activity
            // and adapter switch to it so both share one current index and state. A different
            // non-empty list in the service keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                if (playingList == null || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(playingList)) {
                    playlist = playingList;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingList);
                    }
                }

                // A launch-intent track plays once and is cleared, taking precedence over resuming
                // from track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrackAt(0);
                    resumePending = false;
                }
            }
            // Indicators follow the stored settings, not the service's playlist fields.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connection it names the cache files, loads this screen's cache, then starts a new sync
     * task pointed at this activity. Each connection starts a fresh task; onStop cancels the
     * current one.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadCache("Audio599919_cache.dat");

            syncTask = new PlaylistCacheSyncTask();
            syncTask.activity = Audio599919.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the time blink
     * while paused; ticks do nothing until the view has been looked up, and stopBlinkingTime stops
     * the timer and leaves the view visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posts itself on the seek bar every 1000 ms while the service reports playing, so the chain
     * ends by itself once playback pauses or stops. A position of -1 is written to the bar as it
     * is, but the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both take the manager's current
     * playlist, apply the stored repeat and shuffle modes over the file's own, sync the service,
     * refresh the list and indicators; LOADED also saves the list back to file, refreshes playback
     * controls and may start blinking, while EXPANDED stops the refresh animation. NOT_LOADED
     * falls back to expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed against the old playlist before it is replaced: true when the
                // service has no list or holds the same playlist. The service is then handed the
                // new list explicitly, even if syncServicePlaylist returned early.
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio599919_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    savePlaylistToFile();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager found no usable saved playlist, so it is rebuilt from the resource
                // arrays and saved afterwards.
                expandPlaylist();
            } else if ("com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist expandedPlaylist = Audio599919_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dravitix.md.Audio599919.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.dravitix.md.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING acts, stopping the animation that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on an AsyncTask worker thread and reads the activity's fields through the activity
     * reference assigned before execute. For each track with a cache entry it reconciles the
     * downloaded flag with whether the cached file exists and caching is allowed, re-queues QUEUED
     * downloads when downloads are allowed, and marks play states against the service's current
     * track. It returns whether anything changed, and onPostExecute redraws the list only then.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Audio599919 activity;

        @Override
        final protected Object doInBackground(Object[] voids) {
            boolean hadChanges = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean isCacheAllowed = NetworkUtils.isCacheAllowed();
                final boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingItem is AudioItem.empty();
                    // isPlayingItem is always combined with isSamePlaylist below, so no row of
                    // this list is marked as playing then.
                    AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean isFileAvailable;
                                // Two repairs: an entry flagged downloaded whose file is missing,
                                // or for which caching is not allowed, loses the flag; an
                                // unflagged entry in DOWNLOADED state gets the flag when the file
                                // exists, or drops back to NONE when it does not. Either repair of
                                // the second kind counts as a change.
                                if (cacheItem.downloaded) {
                                    isFileAvailable = isCacheAllowed &&
                                            activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isFileAvailable) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        hadChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFileAvailable = isCacheAllowed &&
                                            activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (isFileAvailable) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hadChanges = true;
                                }
                                // The state was read before the repairs above, so a stale
                                // DOWNLOADED state is not considered here. QUEUED downloadable,
                                // non-live tracks are queued again only when downloads are
                                // allowed.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamInfo.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one turns into STOPPED.
                                    if (!isPlayingItem || !isSamePlaylist) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        hadChanges = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, PAUSED while paused; in any other state its status is left as
                            // it was.
                            if (isPlayingItem && isSamePlaylist) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hadChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run; play states are left as they are.
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isCached(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean isFileAvailable;
                                if (cacheItem.downloaded) {
                                    isFileAvailable = isCacheAllowed &&
                                            activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!isFileAvailable) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        hadChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFileAvailable = isCacheAllowed &&
                                            activity.cacheService != null &&
                                            (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (isFileAvailable) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(hadChanges);
        }

        @Override
        final protected void onPostExecute(Object r) {
            // Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
            // drawn.
            Boolean changed = (Boolean) r;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every player broadcast is ignored while the service plays another screen's playlist
            // or no service is known.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.dravitix.md.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.dravitix.md.extra.STATE");
                intent.getIntExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Playing refreshes all controls and stops the blink; Paused shows the play
                    // button and starts blinking the time.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped resets the bar and time and clears the title, unless the title
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTime();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // any position exists.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show its playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dravitix.md.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once the seek bar has been looked up.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dravitix.md.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string; a non-empty text is blanked
                // while the service is stopped and the title shows something other than no_track,
                // matching the Stopped branch above.
                String nowPlaying = intent.getStringExtra("com.dravitix.md.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dravitix.md.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dravitix.md.broadcast.ERROR".equals(action)) {
                // An error message from the player replaces the title; a missing message changes
                // nothing.
                String errorMsg = intent.getStringExtra("com.dravitix.md.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599919_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up and wired,
     * the RecyclerView and its layout manager exist before refreshAdapter may run, and saved state
     * is read before choosing how to get the playlist, because an open or pending track info
     * lookup changes the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio599919_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with their own id instead of the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; the share paths pass it to AppInfo.getAppName when no track text is
        // available.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppId(this);
        }
        boolean waitingForMetadata = false;
        // The keys mirror onSaveInstanceState; a restored statusText is written to the title at
        // once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                waitingForMetadata = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // -1 when the extra is absent, meaning no track is started automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        // If the manager is not loading, an expandable list is requested from it and anything else
        // is built from the resource arrays and shown at once. If it is already loading, its
        // broadcast will supply the list: on a fresh start the expandable flag is recomputed, and
        // an expansion in progress shows the refresh animation.
        if (!Audio599919_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599919_track_types, R.array.Audio599919_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while track info is showing or pending, otherwise one day in milliseconds.
                long maxAgeMillis = (showingTrackInfo || waitingForMetadata) ? 0L : 86400000L;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously, so no manager broadcast follows.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio599919/playlist_990661_869516_599919";
                builder = builder.fromResources(this,
                        R.array.Audio599919_track_files,
                        R.array.Audio599919_track_titles,
                        R.array.Audio599919_track_descriptions,
                        R.array.Audio599919_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio599919_track_types, R.array.Audio599919_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio599919_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // The group id selects the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info), read back in onContextItemSelected. Track info appears only for an existing item,
        // the ringtone entry also needs telephony, and the rest depend only on their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Radio entries are checked from the stored preferences so they agree with the indicators;
        // any shuffle mode other than SEQUENTIAL checks the shuffle-on entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = sub.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = sub.findItem(selectedId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured here, so a startRefreshAnimation call made earlier only set
        // refreshProgress, which is replayed now. Without a refresh action refreshItem stays null
        // and the start and stop calls only touch the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Shuffle entries apply their mode but leave handled false, so the superclass's result is
        // returned for them.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat entries need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The list scroll position is saved before the playlist is rebuilt.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share: {
                // Share text prefers the service's now-playing text (skipping the no_track text)
                // wrapped in listening_to, with the current item's URI appended when shareable;
                // otherwise it is built from the activity playlist's current item. If everything
                // comes out empty the app name is shared in listening_to.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isShareable()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }
                        trackTitle += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    trackTitle = buildNowPlayingText(item);
                }
                // Example: no track and no current index leave the text empty, so listening_to is
                // filled with the app name.
                if (trackTitle.length() == 0) {
                    String appName = AppInfo.getAppName(this, appNameRes);
                    trackTitle = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                startActivity(sendIntent);
            }
            handled = true;
            break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int messageTitleResId;

        // Item ids carry the playlist position of the long-pressed row (see
        // onCreateContextMenu). A missing id (-1) is left to the superclass.
        final int contextIndex = item.getItemId();
        if (contextIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int selectedGroup = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog starts
        // the actual lookup.
        if (selectedGroup == 6) {
            AudioItem audioItem = this.playlist != null ? this.playlist.getItem(contextIndex) : null;
            if (audioItem != null) {
                audioItem.streamInfo.isLiveStream();
                pendingInfoItem = audioItem;
                showDialog(3);
            }
            return true;
        }
        // Groups 1 to 3 go straight to the storage permission step when writing settings is
        // allowed (always below Android M), or first through the system settings screen; the group
        // number becomes the request code. A disallowed group breaks out and still returns true.
        switch (selectedGroup) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.startSetSoundWithPermission(1, contextIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, contextIndex);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        this.startSetSoundWithPermission(2, contextIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, contextIndex);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        this.startSetSoundWithPermission(3, contextIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, contextIndex);
                    }
                    return true;
                }
                break;
            case 4: {
                // A share that cannot find the playlist or row shows a toast naming the cause and
                // still reports the item as handled.
                if (shareAllowed) {
                    Intent sendIntent = null;
                    messageTitleResId = -1;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(contextIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String appName = AppInfo.getAppName(this, appNameRes);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            messageTitleResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageTitleResId = R.string.error_no_playlist;
                    }
                    if (sendIntent == null) {
                        Toast.makeText(this, messageTitleResId, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(sendIntent);
                        return true;
                    }
                }
            }
            break;
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(contextIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamInfo.isLiveStream()) {
                        // Download-then-play: the play intent for this row and playlist is wrapped
                        // in a PendingIntent with a fresh IdGenerator request code, so
                        // PendingIntents for different rows, whose intents differ only in extras,
                        // are not merged. The cache service starts it once the download finishes.
                        int intentId = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dravitix.md.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.dravitix.md.extra.TRACK_INDEX", contextIndex);
                        playIntent.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio599919_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dravitix.md.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio599919_PlaylistManager.createLoadIntent(this,
                                "Audio599919_playlist.json");
                        // The play intent also carries a PendingIntent that reloads this screen's
                        // saved playlist, built with its own request code.
                        playIntent.putExtra("com.dravitix.md.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent starts the service with the same autoplay
                        // PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent svc = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                            svc.putExtra("com.dravitix.md.extra.AUTOPLAY", true);
                            svc.putExtra("com.dravitix.md.extra.AUTOPLAY_INTENT", pendingIntent);
                            this.startService(svc);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Queues a download without playback; live streams and non-downloadable rows fall
                // through to the final return.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(contextIndex);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        boolean isLiveStream = audioItem.streamInfo.isLiveStream();
                        if (!isLiveStream) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent svc = new Intent("com.dravitix.md.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                svc.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                                svc.putExtra("com.dravitix.md.extra.AUTOPLAY", false);
                                this.startService(svc);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it nothing happens and the
                // item still counts as handled.
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups simply play the chosen row.
                playTrackAt(contextIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && this.playlist != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isSamePlaylist && this.playlist.isCurrentIndex(contextIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent svc = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(svc);
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && this.playlist != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isSamePlaylist && this.playlist.isCurrentIndex(contextIndex);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent svc = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(svc);
                        return true;
                    }
                }
                break;
            }
            case 18: {
                // The current track seeks to 0 and also has its stored progress reset; any other
                // row only has its stored progress reset, which needs the cache service.
                if (audioService != null && this.playlist != null) {
                    boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = isSamePlaylist && this.playlist.isCurrentIndex(contextIndex);
                    boolean updated = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(this.playlist.getUri(contextIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(this.playlist.getUri(contextIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19: {
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when unbound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(contextIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent svc = new Intent("com.dravitix.md.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            svc.putExtra("com.dravitix.md.extra.FROM_URI", audioItem.uri);
                            this.startService(svc);
                        }
                        return true;
                    }
                }
                break;
            }
            // Unknown groups go to the superclass; every other group ends by reporting the item as
            // handled.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        Intent svc;
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Hands this screen's playlist to the service and plays its current index, or index 0
        // without a playlist; nothing happens before the service reference exists.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                svc = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                svc.putExtra("com.dravitix.md.extra.TRACK_INDEX", index);
                svc.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
                startService(svc);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                svc = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                svc = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next become the service's rewind and
            // skip; otherwise they only move the activity playlist's cursor and redraw the rows,
            // without starting playback.
            if (isPlaylistPlaying()) {
                svc = new Intent(audioService.getRewindAction(), null,
                        this, audioService.getClass());
                startService(svc);
            } else {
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
            if (isPlaylistPlaying()) {
                svc = new Intent(audioService.getSkipAction(), null,
                        this, audioService.getClass());
                startService(svc);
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
            // Toggles between the two shuffle modes; any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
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
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed from the manager's last status: EXPANDED re-expands
        // from resources, SAVED reloads with a one-day max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio599919_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        Intent svc;
        // The player is bound only once per start cycle; onStop unbinds it and clears
        // bindRequested.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            svc = new Intent("com.dravitix.md.audio.action.START", null, this, AudioService.class);
            svc.putExtra("com.dravitix.md.extra.PLAYER_TYPE", 0);
            bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache triggers a new sync pass through cacheConnection.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // clears the field, so the pair stays balanced across start and stop.
        if(audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dravitix.md.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.dravitix.md.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravitix.md.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravitix.md.Audio599919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravitix.md.Audio599919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio599919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, matching
        // the bindService call in onStart or playTrackAt.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start; audioService
        // stays set until onDestroy.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list's scroll position and playlist state to the activity's preferences, which
        // refreshAdapter reads back.
        savePlaybackPosition();
        // Resets the flag set when the instance was last retained.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog's ScrollView only while the dialog is showing;
        // otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the write-settings screen opened by
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a pair already cleared leaves nothing to
                // resume, and permission refused clears it.
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    startSetSoundWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 mean ringtone, notification and alarm, matching the
        // context-menu groups. pendingItemPosition carries the playlist position of the chosen
        // track; the RingtoneManager type comes from the request code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the superclass, so an old
        // request cannot act on a later result.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the activity as retaining its instance until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Dialog 2 is the track info dialog; its view is inflated once per created dialog,
                // kept in trackInfoView and filled afresh in onPrepareDialog each time it is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and removes the dialog
                // so the next showDialog(3) builds a fresh one; with no task it only closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        final String trackTitle;
        super.onPrepareDialog(id, dialog);
        // Dialog 2: the title falls back to the track_has_no_title text, and each of the five
        // sections (artist, album, year, shoutcast, description) shows its heading, line and text
        // only when its text is non-empty. Dialog 3: starts the lookup for pendingInfoItem.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView heading = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (heading != null) {
                    // Example: an empty infoTitle shows the track_has_no_title text instead.
                    trackTitle = (infoTitle != null && infoTitle.length() > 0) ?
                            infoTitle : getString(R.string.track_has_no_title);
                    heading.setText(trackTitle);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = infoArtist != null && infoArtist.length() > 0;
                // The same show-or-hide pattern repeats below for album, year, shoutcast and
                // description.
                if (hasArtist) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = infoAlbum != null && infoAlbum.length() > 0;
                if (hasAlbum) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = infoYear != null && infoYear.length() > 0;
                if (hasYear) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = infoShoutcast != null && infoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = infoDescription != null && infoDescription.length() > 0;
                if (hasDescription) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The stored scroll offset is applied in a posted runnable so it runs
                        // after the dialog's views are set up; it is applied only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams query stream metadata unless the URL matches lastBadHtml, in which case
            // the dialog opens at once with empty metadata. Assets are read from the playlist
            // folder and other tracks from their URI. With no pending item the progress dialog
            // removes itself.
            if (pendingInfoItem != null) {
                final AudioItem item = pendingInfoItem;
                boolean isLiveStream = item.streamInfo.isLiveStream();
                if (isLiveStream) {
                    String url = pendingInfoItem.uri;
                    boolean canFetchInfo = url != null && !url.equals(lastBadHtml);
                    if (canFetchInfo) {
                        pendingInfoItem = item;
                        LiveStreamInfoTask.ItemCallback callback = new LiveStreamInfoTask.ItemCallback() {
                            @Override
                            public void onItemResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String message, int code) {
                                // Only codes -1 and -3 keep the URL in lastBadHtml, so that stream
                                // is not queried again.
                                if (code == -1 || code == -3) {
                                    // Other error codes leave lastBadHtml as it was.
                                    lastBadHtml = message;
                                }
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(callback);
                        infoTask = task;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    // Result path for asset and file tracks; it fills the fields, opens dialog 2,
                    // clears the pending lookup, then posts removal of the progress dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            // Missing artist, album, year or description are replaced by their
                            // track_has_no_* strings, so these sections get fallback text rather
                            // than being hidden, while the shoutcast section is cleared.
                            String artist = metadata != null ? metadata.artist : null;
                            if (artist == null || artist.length() == 0) {
                                artist = getString(R.string.track_has_no_artist);
                            }
                            String album = metadata != null ? metadata.album : null;
                            if (album == null || album.length() == 0) {
                                album = getString(R.string.track_has_no_album);
                            }
                            String year = metadata != null ? metadata.year : null;
                            if (year == null || year.length() == 0) {
                                year = getString(R.string.track_has_no_year);
                            }
                            String description = item.description;
                            if (description == null || description.length() == 0) {
                                description = getString(R.string.track_has_no_description);
                            }
                            infoTitle = item.title;
                            infoArtist = artist;
                            infoAlbum = album;
                            infoYear = year;
                            infoShoutcast = "";
                            infoDescription = description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            shouldFetchInfo(item.uri);
                            infoTask = null;
                            pendingInfoItem = null;
                            // Removing the progress dialog goes through handler, like the
                            // live-stream path.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the AssetManager; the task receives an
                    // AssetFileDescriptor rather than a path.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String assetPath;
                            String url = item.uri;
                            // A dialog restored after a rotation is prepared before the list loads:
                            // the assets then lie in this screen's folder.
                            String folder = playlist != null ? playlist.folder : "Audio599919/playlist_990661_869516_599919";
                            // The asset path joins folder and URI with a slash, for example folder
                            // "music" and URI "one.mp3" give "music/one.mp3"; a null or empty
                            // folder uses the URI alone.
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + url;
                            } else {
                                assetPath = url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            // An asset that cannot be opened clears the lookup and posts both
                            // removal of the progress dialog and a toast naming the URI.
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String errorMessage = getString(R.string.metadata_unable_to_open_file, item.uri);
                                        Toast.makeText(Audio599919.this, errorMessage, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read by FileInfoTask from their URI string.
                        FileInfoTask task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup and releases the pending item and the service reference, since
        // onStop leaves them set.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void savePlaylistToFile() {
        Intent svc = new Intent("com.dravitix.md.Audio599919.PlaylistManager.action.SAVE", null,
                this, Audio599919_PlaylistManager.class);
        svc.putExtra("com.dravitix.md.PlaylistManager.extra.FILENAME", "Audio599919_playlist.json");
        // The intent carries only the file name, so the playlist is handed over through the
        // manager's static slot before the service starts.
        Audio599919_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(svc);
    }

    private SharedPreferences getAppPreferences() {
        // Shared preferences file for the shuffle and repeat modes; list position and track state
        // go to getPreferences, a separate file keyed by this activity class.
        return getSharedPreferences("com.dravitix.md.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences prefs = getAppPreferences();
        // With a preferences object the stored name or OFF is parsed, and valueOf throws for a
        // name that is not a RepeatMode; the playlist and service fallbacks run only when no
        // preferences object is returned.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences prefs = getAppPreferences();
        // Same scheme as the repeat mode, defaulting to SEQUENTIAL under the key PLAYLIST_MODE.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use and later only given the new playlist, which keeps
        // the RecyclerView's adapter object stable.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio599919);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the first fully visible row saved by savePlaybackPosition, or row 0 if none
        // was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        // With both a playlist and a service, a pending launch track or resume plays only when the
        // service is stopped, or paused on another playlist: stopped always plays, paused on the
        // same list does not. The launch track is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSame).
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (resumePending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            resumePending = false;
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // Without a track the bar is enabled but left at 0, and the times and title are
                // not touched.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when no title view is cached, no text is recorded,
                    // or it shows the no_track text, so broadcast text and error messages are not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString;
                    int position = audioService.getPosition();
                    // Example: a position of -1 and a duration of -1 both display as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);
                    // Starts the once-a-second progress updates only while the service is actually
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh; it acts only on user drags, so
                // programmatic setProgress calls never turn into seeks.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Dragging while another playlist plays updates the time label without
                        // seeking.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
                // Idle display: disabled bar, zero times, no_track title, no blinking, rows
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingTime();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    void stopBlinkingTime() {
        // Acts only once the time view has been looked up, then forces it visible since the blink
        // may have left it hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlaylistPlaying() {
        // Means this screen's playlist is the service's playlist, paused or stopped included, not
        // that audio is playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS needs an explicit user grant from Android M; earlier versions always
        // allow it here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means none.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is remembered in refreshProgress and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgress = false;
        } else {
            refreshProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }

    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is fully visible (-1).
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored alongside
                        // the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int initColor) {
        // A swatch colour of -1 leaves the control bar background unchanged; the controls are
        // recoloured with initColor either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(initColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout used in onCreate.
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
}
