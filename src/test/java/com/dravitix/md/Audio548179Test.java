/*
 * Drives screen Audio548179 end to end through an AppDriver. Each test feeds the driver text
 * commands such as open=, tap=, long=<row>/<menu entry>, press=, menu= and wait=. It then checks
 * the screen's views, toasts, dialogs, notifications and ringtone defaults, plus the AudioService
 * and AudioCacheService that it looks up by class name. JUnit runs open() before every test, so
 * each test begins on the opened screen, and runs close() afterwards. Row numbers in commands are
 * 1-based while adapter positions and playlist indexes are 0-based, so tap=2 is expected to play
 * titles[1] and long=4 acts on item(3).
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The first screen's jobs, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio548179Test {
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own driver and
     * never shares one with another test.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void open() throws Exception {
        // start() comes before any act call. The screen is opened by the same label that the first
        // test expects as its title.
        driver.start();
        driver.act("open=Audio 548179");
    }

    @After
    public void close() {
        driver.stop();
    }

    /**
     * Casts whatever activity is on top, so it fails after the up command until the screen is
     * opened again; the shuffle test sees HomeActivity on top at that point.
     */
    private Audio548179 screen() {
        return (Audio548179) driver.top();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden, which the blink check
     * in theBarAndMenuDriveThePlayback depends on.
     */
    private boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return (AudioService) driver.service(AudioService.class.getName());
    }

    /**
     * Reads the adapter item at a 0-based position. Tests set tags on the returned item and expect
     * the next Share of that row to include them.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * Takes the last intent the driver saw leave the app and fails unless it is a send action, so
     * every share check also requires that a share intent was fired.
     */
    private Intent shared() {
        Intent sent = driver.startedOutside;
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        RecyclerView list = screen().findViewById(R.id.recycler);
        String[] titles = screen().getResources().getStringArray(R.array.Audio548179_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals("Audio 548179", screen().getTitle().toString());
        assertEquals(screen().getString(R.string.no_track), text(R.id.track_title));

        // Row 2 is adapter position 1, hence titles[1] below. The 0.6 s wait lets playback advance
        // so the seek bar progress is above zero and the total time, in m:ss, is filled in.
        driver.act("tap=2");
        driver.act("wait=0.6");
        assertTrue(service().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Playing is expected to post exactly one notification.
        NotificationManager notifications = (NotificationManager) screen().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void aLiveStreamPlaysUntilItIsPausedOrStopped() throws Exception {
        // Row 5 is the live stream, which has no known length. Its total reads 0:00 and the seek
        // bar max is 0, and the 2 s wait gives the stream time to start.
        driver.act("tap=5");
        driver.act("wait=2");
        assertTrue(service().isPlaying());
        assertEquals("Live Radio 548179", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(0, ((SeekBar) screen().findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        // Pause comes from the player bar, Stop from the options menu; both are checked on the
        // service.
        driver.act("press=pause");
        assertTrue(service().isPaused());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
    }

    @Test
    public void theBarAndMenuDriveThePlayback() throws Exception {
        driver.act("tap=1");
        driver.act("press=pause");
        assertTrue(service().isPaused());
        // While paused, the current-time view is expected to toggle visibility within half a
        // second, so the test compares the state before and after the wait rather than a fixed
        // value.
        boolean timeShown = shown(R.id.time_current);
        driver.act("wait=0.5");
        assertTrue(timeShown != shown(R.id.time_current));
        driver.act("press=play");
        assertTrue(service().isPlaying());
        // Moving the bar to 900 is expected to put the service at exactly 900, so bar progress and
        // playback position use one unit.
        driver.act("seek=seekbar/900");
        assertEquals(900, service().getPosition());
        // Playback started on row 1 (index 0), so next goes to index 1 and prev back to 0.
        driver.act("press=next");
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        driver.act("press=prev");
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() throws Exception {
        // Each indicator press shows a toast. Repeat cycles off, then current song, then all
        // songs, then back to off in three presses.
        driver.act("press=indicator_shuffle");
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu entry sets repeat-all directly without the indicator cycle; after a tap starts
        // playback the service is expected to hold ALL_TRACKS.
        driver.act("menu=Repeat all tracks");
        driver.act("tap=1");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // Leaving and reopening the screen checks that both shuffle and repeat are kept, as read
        // from the checked menu items.
        driver.act("up");
        assertTrue(driver.top() instanceof HomeActivity);
        driver.act("open=Audio 548179");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat all tracks").isChecked());
    }

    @Test
    public void shareSendsTheTitleWithAlbumArtistAndYearAndTheLink() throws Exception {
        // With nothing playing and no row chosen, Share sends listening_to filled with a fixed
        // name.
        driver.act("menu=Share");
        assertEquals(screen().getString(R.string.listening_to, "Soundboard"), shared().getStringExtra(Intent.EXTRA_TEXT));
        AudioItem item = item(0);
        item.artist = "Band";
        item.year = "1999";
        // Tags follow the title in parentheses as album, artist, year with missing parts left out.
        // With artist Band and year 1999 the text ends (Band, 1999); once album Tones is also set
        // it ends (Tones, Band, 1999).
        driver.act("long=1/Share");
        assertEquals("Listening to Low Tone (Band, 1999)", shared().getStringExtra(Intent.EXTRA_TEXT));
        item.album = "Tones";
        // Row 4 is the remote track, whose share text carries its link after the title instead of
        // tags.
        driver.act("long=4/Share");
        assertEquals("Listening to Harbor Horn http://127.0.0.1:8765/media/548179_remote.wav", shared().getStringExtra(Intent.EXTRA_TEXT));
        driver.act("long=1/Share");
        assertEquals("Listening to Low Tone (Tones, Band, 1999)", shared().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpandedAgain() throws Exception {
        // Before anything has played, Go to current track only shows the no_current_track toast.
        driver.act("menu=Go to current track");
        assertEquals(screen().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The saved playlist is deleted, and Refresh is invoked through onOptionsItemSelected so
        // the expanded spinner can be checked before the wait. Half a second later the view is
        // collapsed and the file exists again.
        screen().getApplicationContext().deleteFile("Audio548179_playlist.json");
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertTrue(screen().getFileStreamPath("Audio548179_playlist.json").exists());
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() throws Exception {
        // The launch extra is tested from the home screen: up leaves the screen, then autoplay
        // reopens it asking for row 3, which is expected to play as index 2.
        driver.act("up");
        driver.act("autoplay=Audio 548179/3");
        assertTrue(service().isPlaying());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        // Row 1 carries tags, so its artist is shown; row 2 has none, so its artist view is GONE.
        driver.act("long=1/Track info");
        assertEquals("Dravitix Placeholder", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        driver.act("dialog=OK");
        driver.act("long=2/Track info");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        driver.act("dialog=OK");
        // Row 5's dialog shows the stream server's status, which must include both the listener
        // limit and the bitrate.
        driver.act("long=5/Track info");
        String status = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains("Max listeners: 32") && status.contains("Bitrate: 128 kbps"));
        // After rotation the dialog is expected to be showing again with the same status text.
        driver.act("rotate");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(status, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAStoppedStreamServerHasNoFigures() throws Exception {
        // With the stream server stopped, the status view is GONE and the screen's pendingInfoItem
        // is expected to be null after the failed lookup.
        driver.stopServer();
        driver.act("long=5/Track info");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen().pendingInfoItem);
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // Only the first set goes through the steps: confirm the dialog, allow in system settings,
        // then grant the permission. Rows 2 and 3 are then set with no further steps. The 0.3 s
        // waits let the writes finish before the defaults are read.
        driver.act("long=1/Set as ringtone");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=allow");
        driver.act("wait=0.3");
        driver.act("long=2/Set as notification sound");
        driver.act("long=3/Set as alarm sound");
        driver.act("wait=0.3");
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), type));
        }
        // A live stream cannot become a sound default; the toast names the kind that was asked
        // for.
        driver.act("long=5/Set as alarm sound");
        assertEquals(screen().getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingASettingsStepSetsNothing() throws Exception {
        // The first attempt stops at the settings refusal, and the second passes settings but is
        // denied the permission. Neither attempt may leave a ringtone default.
        driver.act("long=1/Set as ringtone");
        driver.act("dialog=OK");
        driver.act("settings=deny");
        driver.act("long=1/Set as ringtone");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=deny");
        driver.act("wait=0.3");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aRemoteTrackIsCachedPlayedFromTheCacheStoppedAndDeleted() throws Exception {
        // Downloading row 4 must leave both a file at the cache path for its uri and the cache
        // item marked downloaded.
        driver.act("long=4/Download");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        String uri = item(3).uri;
        File cached = new File(cache.getCachePath(uri));
        assertTrue(cached.exists());
        assertTrue(cache.getItem(uri).downloaded);
        // Playing a cached track is expected to play without streaming.
        driver.act("long=4/Play");
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        driver.act("long=4/Delete download");
        driver.act("wait=0.3");
        assertFalse(cached.exists());

        // slow=4000 slows the download so Stop download lands before it finishes and downloaded
        // stays false. slow=0 restores full speed, so the next Download and play completes within
        // 0.5 s and leaves row 4, index 3, current.
        driver.act("slow=4000");
        driver.act("long=4/Download and play");
        driver.act("long=4/Stop download");
        driver.act("wait=0.5");
        assertFalse(cache.getItem(uri).downloaded);
        driver.act("slow=0");
        driver.act("long=4/Download and play");
        driver.act("wait=0.5");
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(3, service().getPlaylist().getCurrentIndex());
    }
}
