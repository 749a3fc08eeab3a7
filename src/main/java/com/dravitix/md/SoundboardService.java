/*
 * Soundboard playback service on top of AudioService: it supplies the action strings and
 * notification ids the base class asks for, and routes each start intent by action to the base
 * class's request handlers. Audio focus is transient with ducking allowed; on API 26 and later it
 * goes through one cached AudioFocusRequest, on older devices through the int-based requestFocus
 * and abandonFocus calls. A receiver registered in onCreate and unregistered in onDestroy turns
 * the system's becoming-noisy broadcast into a PAUSE intent passed straight to onStartCommand. The
 * playback event hooks are empty.
 */
package com.dravitix.md;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily and then reused, so the request and the later abandon use the very same object,
     * which the platform matches focus requests by.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The intent is not sent through the system; it is handed directly to this
                // instance's onStartCommand, where its action selects the PAUSE branch.
                Intent pauseIntent = new Intent("com.dravitix.md.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.dravitix.md.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    /**
     * These strings must stay identical to the literals compared in onStartCommand, or intents
     * built from them will match no branch.
     */
    @Override
    public final String getPlayAction() {
        return "com.dravitix.md.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.dravitix.md.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.dravitix.md.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.dravitix.md.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.dravitix.md.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getPauseNotificationId() {
        return 2;
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onTrackChanged(String title) {
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackProgress(String title, long position) {
    }

    // A new play request while already playing restarts the current sound from the beginning
    @Override
    final void startPlayback(Intent intent) {
        // All three checks must pass; if there is no player or it lacks SEEK_TO, a repeat play
        // request is left entirely to super.startPlayback.
        if (this.playbackState == AudioService.PlaybackState.Playing && this.playerControl != null && this.playerControl.isActionSupported(PlaybackControl.PlayerAction.SEEK_TO)) {
            this.playerControl.seekTo(0);
        }
        // Runs in every case, after the optional seek to 0.
        super.startPlayback(intent);
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        if (this.audioFocusRequest == null) {
            // MAY_DUCK asks for short focus that others may share at lower volume;
            // willPauseWhenDucked makes the system send a duck loss to the listener instead of
            // lowering volume itself; delayed gain allows the request to be granted later when
            // focus is held elsewhere.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.audioFocusListener).build();
        }
        return this.audioFocusRequest;
    }

    @Override
    final void updateAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older devices take the else branch with no
        // request object.
        if (Build.VERSION.SDK_INT >= 26) {
            // The state moves to NoFocusNoDuck only when abandoning succeeds; on failure it stays
            // Focused, so the next call tries again.
            if (this.focusState == AudioService.FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.abandonFocus(getAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.NoFocusNoDuck;
            }
        } else if (this.focusState == AudioService.FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.abandonFocus()) {
            this.focusState = AudioService.FocusState.NoFocusNoDuck;
        }
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Skips the request when already Focused, so repeated play calls do not stack
            // requests; the state becomes Focused only on success.
            if (this.focusState != AudioService.FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.requestFocus(getAudioFocusRequest())) {
                this.focusState = AudioService.FocusState.Focused;
            }
        } else if (this.focusState != AudioService.FocusState.Focused && this.audioFocusListener != null && this.audioFocusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            this.focusState = AudioService.FocusState.Focused;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context, so onDestroy must unregister on that same
            // context; any exception here is caught so service creation continues.
            getApplicationContext().registerReceiver(this.becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this catch absorbs.
            getApplicationContext().unregisterReceiver(this.becomingNoisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the MediaPlayer is prepared; state and notification switch to playing before
        // the player starts, e.g. title Bell shows Bell followed by the localized playing text in
        // parentheses.
        setState(AudioService.PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing but still returns START_NOT_STICKY.
        if (intent != null) {
            String action = intent.getAction();
            // Comparing from the constant side keeps a null action from throwing; an action
            // matching no branch is ignored.
            if ("com.dravitix.md.soundboard.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.dravitix.md.soundboard.action.PAUSE".equals(action)) {
                processPauseRequest(true);
            } else if ("com.dravitix.md.soundboard.action.SKIP".equals(action)) {
                processSkipRequest();
            } else if ("com.dravitix.md.soundboard.action.STOP".equals(action)) {
                processStopRequest();
            } else if ("com.dravitix.md.soundboard.action.REWIND".equals(action)) {
                processRewindRequest();
            } else if ("com.dravitix.md.soundboard.action.URL".equals(action)) {
                processUrlRequest(intent);
            } else if ("com.dravitix.md.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.dravitix.md.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }
}
