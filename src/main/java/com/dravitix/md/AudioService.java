/*
 * Keeps one MediaPlayer for the current track of a playlist that the screens hand over through
 * setPlaylist, and drives it from the actions that onStartCommand receives. playCurrentItem
 * releases any old player, builds a new one on an asset, a cached download or a URI and prepares
 * it asynchronously. onPrepared then starts it and raises the service to the foreground, and
 * onCompletion asks the playlist for the next track or stops. Every state change goes through
 * setState, which copies it into the playlist and broadcasts it. While a track plays, a
 * main-thread handler sends the position once a second.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist in the background: the screens bind it, hand it their playlist and
 * send it the play, pause, stop, skip and rewind actions. It tells them what it does through
 * local broadcasts and shows a notification while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Receivers get these values by name() in STATE_CHANGED, and they are also copied into
     * playlist.playerState, so renaming one changes what both see.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Records whether this service holds audio focus, so that requestAudioFocus and
     * updateAudioFocus only call the helper when the state would actually change.
     */
    enum FocusState { Focused, NoFocusNoDuck }

    static final String NOTIFICATION_CHANNEL = "audio";
    private static final String ACTION = "com.dravitix.md.audio.action.";
    private static final String BROADCAST = "com.dravitix.md.broadcast.";
    private static final String EXTRA = "com.dravitix.md.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 1000L;

    /** The running instance, if any, for the playlist managers' hooks. */
    private static AudioService running;

    /**
     * Apart from this initial value, only setState changes it in this class. The player calls
     * elsewhere rely on playerControl being non-null whenever the state is Playing or Paused.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null while no player exists. It is created in playCurrentItem and released and set to null
     * in processStopRequest or when a data source fails.
     */
    PlaybackControl playerControl;
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusHelper audioFocusListener;
    /** Where the next prepared track starts, in milliseconds, when playback resumes. */
    int startIndex;

    private Playlist playlist;
    /** The track the player holds, which may belong to a playlist handed over before. */
    private AudioItem loadedItem;
    /**
     * Kept apart from the playlist so that setPlaylist can copy it into each playlist the service
     * takes over.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Only onPrepared reads this flag, and only together with startIndex.
     */
    private boolean resumePlayback;
    /**
     * Set again for each track in playCurrentItem.
     */
    private boolean streaming;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Reschedules itself every second while the state is Playing. Once the state leaves Playing,
     * the next run posts nothing and the chain ends, until startMediaPlayer posts it again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                int position = getPosition();
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
                onPlaybackProgress(getCurrentTitle(), position);
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY and unregistered in onDestroy. It
     * pauses playback and gives up audio focus.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pauseIfPlaying();
        }
    };

    /**
     * A playlist manager loaded a playlist: a running service that plays the same playlist takes
     * the loaded copy, on its current track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The check and the swap run on the main thread, where the service's other callbacks run,
        // whatever thread the playlist manager calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A copy is only taken when it is the same playlist as the one held but does not
                // match it, so an unchanged reload is ignored.
                if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist) && !loaded.matches(service.playlist)) {
                    AudioItem current = service.playlist.getCurrentItem();
                    if (current != null) {
                        // The current track is found again by its URI, because its index may
                        // differ between the two copies.
                        loaded.setCurrentIndex(loaded.indexOfUri(current.uri));
                    }
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist: a running service that plays the same playlist takes
     * the expanded copy, on its current track, as it takes a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The playlist managers' hooks reach the service through this field until onDestroy clears
        // it.
        running = this;
        // A Handler built with no looper uses the thread running onCreate, the main thread, so
        // progressRunnable runs there.
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        audioFocusListener = new AudioFocusHelper(this);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // From API 26, a notification needs its channel to exist before it is posted. This one
        // uses low importance.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Stopping first releases the player, audio focus and the notifications before the
        // receiver goes.
        processStopRequest();
        unregisterReceiver(noisyReceiver);
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            processPauseRequest(true);
        } else if (getStopAction().equals(action)) {
            processStopRequest();
        } else if (getSkipAction().equals(action)) {
            processSkipRequest();
        } else if (getRewindAction().equals(action)) {
            processRewindRequest();
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * The screens must send these exact strings as intent actions for onStartCommand to act on
     * them.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    int getNotificationId() {
        return R.id.audio_notification;
    }

    /**
     * The paused notification has its own id, so it stays visible after stopForeground(true)
     * removes the playing one.
     */
    int getPauseNotificationId() {
        return R.id.audio_pause_notification;
    }

    /**
     * Empty hooks for subclasses, each called after the matching state change has been made and
     * broadcast.
     */
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onTrackChanged(String title) {
    }

    protected void onPlaybackProgress(String title, long position) {
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The player keeps playing, and loadedItem still names its track, so startPlayback can
     * recognise that track in the new playlist.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track plays from the network, not from an asset or a file. */
    boolean isStreaming() {
        return streaming && hasTrack();
    }

    /** A track is being prepared, played or paused. */
    boolean hasTrack() {
        return playerControl != null && playbackState != PlaybackState.Stopped;
    }

    /** The current track's length in milliseconds, or -1 while none is ready. */
    int getDuration() {
        // The player is only asked while a prepared track is playing or paused. -1 marks that no
        // length is known, while getPosition reports 0 in the same case.
        return isPlaying() || isPaused() ? playerControl.player.getDuration() : -1;
    }

    int getPosition() {
        return isPlaying() || isPaused() ? playerControl.player.getCurrentPosition() : 0;
    }

    void seekTo(int position) {
        // The requested position is broadcast as given, without reading back where the player
        // actually landed.
        if ((isPlaying() || isPaused()) && playerControl.isActionSupported(PlaybackControl.PlayerAction.SEEK_TO)) {
            playerControl.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    String getNowPlayingText() {
        return hasTrack() ? getCurrentTitle() : getString(R.string.no_track);
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // The playlist's own value wins, since code holding the playlist can change it directly.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    /**
     * Plays track TRACK_INDEX of the playlist, or resumes it when it is the paused track.
     */
    void startPlayback(Intent intent) {
        // The same error string covers both a missing playlist and an invalid index.
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Without TRACK_INDEX the playlist's current track is meant. For example, if track 2 is
        // paused, TRACK_INDEX 2 resumes it without preparing again, and TRACK_INDEX 3 moves the
        // playlist to 3 and prepares a new player.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_no_playlist));
        } else if (AudioItem.areSame(loadedItem, playlist.getItem(index)) && (isPaused() || isPlaying() || playbackState == PlaybackState.Preparing)) {
            if (isPaused()) {
                setState(PlaybackState.Playing);
                updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                startMediaPlayer();
            }
        } else {
            playlist.setCurrentIndex(index);
            playCurrentItem();
        }
    }

    /**
     * onFocusLost passes false, because focus is already gone and focusState has already been
     * cleared. A track that is still preparing is not paused.
     */
    void processPauseRequest(boolean abandonFocus) {
        if (isPlaying()) {
            playerControl.player.pause();
            setState(PlaybackState.Paused);
            if (abandonFocus) {
                updateAudioFocus();
            }
            // The service leaves the foreground, and a separate paused notification, not bound to
            // it, takes the place of the playing one.
            stopForeground(true);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getPauseNotificationId(),
                buildNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")"));
            onPlaybackPaused();
        }
    }

    /**
     * It can be called repeatedly. onPlaybackStopped only fires when the state really changes to
     * Stopped.
     */
    void processStopRequest() {
        handler.removeCallbacks(progressRunnable);
        if (playerControl != null) {
            playerControl.player.release();
            playerControl = null;
        }
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
        updateAudioFocus();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getPauseNotificationId());
    }

    void processSkipRequest() {
        // next returns -1 when the playlist has no track to go to. The current track then keeps
        // playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
            playCurrentItem();
        }
    }

    void processRewindRequest() {
        if (playlist != null && playlist.previous() != -1) {
            playCurrentItem();
        }
    }

    /** Plays the URL in the intent's data as a playlist of its own. */
    void processUrlRequest(Intent intent) {
        String title = intent.getStringExtra(EXTRA + "TITLE");
        // The URL becomes a one-track REMOTE playlist. Its title falls back to the URL and its
        // description is empty.
        setPlaylist(new Playlist.PlaylistBuilder(null, title).addTracks(new String[] { intent.getDataString() },
            new String[] { title != null ? title : intent.getDataString() }, new String[] { "" }, new String[] { "REMOTE" }).build());
        playlist.setCurrentIndex(0);
        playCurrentItem();
    }

    void pauseIfPlaying() {
        processPauseRequest(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // PLAYER_TYPE is always 0 here.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    /** Shows the playing notification, which opens the playlist's screen again. */
    void updateNotification(String text) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getPauseNotificationId());
        // Cancelling the paused notification first leaves only one notification visible.
        // startForeground keeps the service running while the track plays.
        startForeground(getNotificationId(), buildNotification(text));
    }

    private Notification buildNotification(String text) {
        // playlist.id is used as an activity class name to reopen, and HomeActivity is used when
        // it is null. The request code 0 with FLAG_UPDATE_CURRENT makes each new notification
        // update the extras of the earlier pending intent.
        Intent open = new Intent().setClassName(this, playlist.id != null ? playlist.id : HomeActivity.class.getName())
            .putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .build();
    }

    /**
     * Focus is requested before start. Removing any pending progress run before posting keeps a
     * single once-a-second chain.
     */
    void startMediaPlayer() {
        requestAudioFocus();
        playerControl.player.start();
        handler.removeCallbacks(progressRunnable);
        handler.post(progressRunnable);
        onPlaybackStarted();
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
            .setOnAudioFocusChangeListener(audioFocusListener).build();
    }

    void requestAudioFocus() {
        // focusState only changes when the helper reports success, so a refused request is tried
        // again on the next start.
        if (focusState != FocusState.Focused && audioFocusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.Focused;
        }
    }

    void updateAudioFocus() {
        if (focusState == FocusState.Focused && audioFocusListener.abandonFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    /** Focus went to another app: playback pauses. */
    void onFocusLost() {
        focusState = FocusState.NoFocusNoDuck;
        processPauseRequest(false);
    }

    /** Prepares the playlist's current track: an asset under the playlist's folder, a file or a URL. */
    private void playCurrentItem() {
        // loadedItem is set before anything can fail, so startPlayback matches this track while it
        // prepares. Each track gets a fresh MediaPlayer, and the old one is released first.
        AudioItem item = playlist.getCurrentItem();
        loadedItem = item;
        handler.removeCallbacks(progressRunnable);
        if (playerControl != null) {
            playerControl.player.release();
        }
        MediaPlayer player = new MediaPlayer();
        playerControl = new PlaybackControl(player, item.streamInfo.isLiveStream());
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3". With a null or
                // empty folder, the path is "a.mp3".
                String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor asset = getAssets().openFd(path);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else {
                // A remote track with a downloaded copy in the screens' cache index plays from that file.
                AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
                // The cache counts only if the map knows the URI and the file also exists on disk.
                boolean cached = cache != null && cache.isAvailable(item.uri) && new File(cache.getPath(item.uri)).exists();
                // Only an http or https URI without a cached copy counts as streaming. A REMOTE
                // track that is a plain file path does not.
                streaming = item.isShareable() && !cached;
                player.setDataSource(cached ? cache.getPath(item.uri) : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // On failure the player is dropped, the state goes to Stopped and an error naming the
            // track is broadcast. The method returns before prepareAsync, so onPrepared never runs
            // for this track.
            playerControl.player.release();
            playerControl = null;
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_error_playing, item.title));
            return;
        }
        // The Preparing state and the new title are broadcast before prepareAsync. onPrepared
        // follows later, on the main thread.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getCurrentTitle()));
        onTrackChanged(getCurrentTitle());
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // startIndex is only used when resumePlayback is set and it is above 0. For example, 30000
        // seeks to 30 seconds before start. Neither value is reset here.
        if (resumePlayback && startIndex > 0 && playerControl.isActionSupported(PlaybackControl.PlayerAction.SEEK_TO)) {
            playerControl.seekTo(startIndex);
        }
        startMediaPlayer();
    }

    /** At a track's end the playlist goes on by its repeat and shuffle modes, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // TRACK_ENDED lets the playlist apply its repeat and shuffle modes. If it returns -1, the
        // player is released and playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED) != -1) {
            playCurrentItem();
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called as well.
        String title = getCurrentTitle();
        processStopRequest();
        broadcastError(getString(R.string.audio_error_playing, title));
        return true;
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
