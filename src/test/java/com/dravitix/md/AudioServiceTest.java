/*
 * Drives AudioService and SoundboardService through the intents the screens send, with MediaHost
 * giving Robolectric's player the real lengths of the WAV files. A local receiver splits
 * STATE_CHANGED and POSITION_CHANGED broadcasts into states and positions, depending on whether a
 * STATE extra is present. send delivers one action with a track index and then runs the main
 * looper, and idle advances the looper's clock, so track ends and position updates happen only
 * when a test lets time pass.
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The audio service's jobs, driven by the intents the screens send it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.dravitix.md.extra.";

    private final List<String> states = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private Application app;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Incremented on each send, so every start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        MediaHost.install();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.dravitix.md.broadcast.STATE_CHANGED");
        filter.addAction("com.dravitix.md.broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    // A broadcast without a position is recorded as -1.
                    positions.add(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                }
            }
        }, filter);
        start(AudioService.class);
    }

    private void start(Class<? extends AudioService> type) {
        controller = Robolectric.buildService(type).create();
        // Binding with the START action returns a binder whose serviceReference gives the service
        // itself.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent("com.dravitix.md.audio.action.START"))).serviceReference.get();
        // The screen's three sounds, without its remote track and live stream.
        int[] arrays = { R.array.Audio548180_track_files, R.array.Audio548180_track_titles, R.array.Audio548180_track_descriptions, R.array.Audio548180_track_types };
        String[][] rows = new String[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            // Arrays.copyOf keeps only the first three entries of each array.
            rows[i] = Arrays.copyOf(app.getResources().getStringArray(arrays[i]), 3);
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).addTracks(rows[0], rows[1], rows[2], rows[3]);
        // path and id are set directly on the builder, because addTracks is used instead of
        // fromResources.
        builder.path = "Audio548180/playlist_990661_869516_548180";
        builder.id = "com.dravitix.md.Audio548180";
        service.setPlaylist(builder.build());
    }

    private void send(String action, int track) {
        controller.withIntent(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", track)).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long millis) {
        // idleFor advances the clock by millis and runs the tasks that fall due; idle then runs
        // anything still queued, so idle(0) only runs work already pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aTappedSoundPlaysWithItsStateAndPositionAndNotification() {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states.toString());
        assertTrue(service.isPlaying());
        assertEquals("Alarm Beep", service.getNowPlayingText());
        // 2500 ms is the length read from track 1's WAV file.
        assertEquals(2500, service.getDuration());
        idle(1000);
        // After one second of simulated playback, a position broadcast of 1000 has been sent.
        assertTrue(positions.contains(1000));
        assertEquals(1, notifications().size());
        assertEquals("Alarm Beep (playing)", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        send(service.getStopAction(), 1);
        assertTrue(service.isStopped());
        // Once stopped, the service reports a duration of -1 and the no_track text, and removes
        // its notification.
        assertEquals(-1, service.getDuration());
        assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void pauseResumeSeekSkipAndRewind() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        idle(500);
        // While paused, the position stays at 0 although 500 ms pass.
        assertEquals(0, service.getPosition());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        service.seekTo(700);
        // Idling delivers the position broadcast that the seek triggered.
        idle(0);
        assertTrue(positions.contains(700));
        assertEquals(700, service.getPosition());
        send(service.getSkipAction(), 0);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getRewindAction(), 0);
        send(service.getRewindAction(), 0);
        // Two rewinds starting from index 1 end at index 2, the last of the three tracks.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackEndGoesOnByTheRepeatMode() {
        send(service.getPlayAction(), 2);
        idle(3100);
        // Track 2 is the last of the three, so when it ends playback stops here, before any repeat
        // mode is set.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle(3100);
        // With ALL_TRACKS, the end of the last track moves playback back to index 0.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1100);
        // With OFF, the end of a track that is not the last moves on to the next track, unlike the
        // last-track case above.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void focusLossAndBecomingNoisyPause() {
        send(service.getPlayAction(), 2);
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Calls the focus listener from the service's most recent focus request directly, as the
        // system would on a loss of focus.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(0);
        assertTrue(service.isPaused());

        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying());
        // Sent through the app context, which reaches receivers registered with a context but not
        // those registered with the local broadcast manager.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
    }

    @Test
    public void theSoundboardServicePlaysPausesAndRestartsOnItsIntents() {
        start(SoundboardService.class);
        send("com.dravitix.md.audio.action.PLAY", 1);
        // SoundboardService ignores the audio PLAY action and takes no track from it.
        assertFalse(service.hasTrack());
        send("com.dravitix.md.soundboard.action.PLAY", 1);
        assertTrue(service.isPlaying());
        idle(1500);
        send("com.dravitix.md.soundboard.action.PLAY", 1);
        // Playing the same track again after 1.5 s restarts it near 0 instead of resuming.
        assertTrue(service.getPosition() < 100);
        send("com.dravitix.md.soundboard.action.PAUSE", 1);
        assertTrue(service.isPaused());
        send("com.dravitix.md.soundboard.action.STOP", 1);
        assertTrue(service.isStopped());
    }
}
