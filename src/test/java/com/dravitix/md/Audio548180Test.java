/*
 * Drives screen Audio548180 through an AppDriver with text commands, then checks its views,
 * toasts, dialogs, notifications, ringtone defaults and the AudioService and AudioCacheService
 * looked up by class name. JUnit runs open() before every test to launch the screen from the
 * launcher and close() after it. Rows in commands are 1-based and playlist indexes 0-based, so
 * tap=3 plays titles[2] and long=4 acts on index 3. Tests that leave with up must reopen the
 * screen before calling screen() again, since it casts the top activity.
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

/**
 * The jobs of screen Audio548180 (three asset sounds, the second one tagged, a remote track and a
 * live stream), run from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio548180Test {
    /**
     * JUnit creates a fresh instance, and so a fresh driver, for each test method.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void open() throws Exception {
        // start() must run before the first act call.
        driver.start();
        driver.act("open=Audio 548180");
    }

    @After
    public void close() {
        driver.stop();
    }

    /**
     * Casts the top activity, which only holds while this screen is in front.
     */
    private Audio548180 screen() {
        return (Audio548180) driver.top();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return (AudioService) driver.service(AudioService.class.getName());
    }

    /**
     * Fails unless the last intent sent out of the app is a send action, then returns its text
     * extra for comparison.
     */
    private String shared() {
        assertEquals(Intent.ACTION_SEND, driver.startedOutside.getAction());
        return driver.startedOutside.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Reads a text view from the most recently shown dialog, which after a rotate is the dialog
     * shown again.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        RecyclerView list = screen().findViewById(R.id.recycler);
        String[] titles = screen().getResources().getStringArray(R.array.Audio548180_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals(screen().getString(R.string.no_track), text(R.id.track_title));

        // Row 3 is position 2, hence titles[2]. The 0.6 s wait lets playback move the seek bar and
        // fill in the m:ss total.
        driver.act("tap=3");
        driver.act("wait=0.6");
        assertTrue(service().isPlaying());
        assertEquals(titles[2], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // One notification is expected while a track plays.
        NotificationManager notifications = (NotificationManager) screen().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theBarAndMenuDriveThePlayback() throws Exception {
        driver.act("tap=2");
        driver.act("press=pause");
        assertTrue(service().isPaused());
        // While paused, the current-time view is expected to change visibility within 0.5 s, so
        // the before and after states must differ.
        boolean timeShown = shown(R.id.time_current);
        driver.act("wait=0.5");
        assertTrue(timeShown != shown(R.id.time_current));
        driver.act("press=play");
        assertTrue(service().isPlaying());
        // The service position must equal the bar value exactly, 900.
        driver.act("seek=seekbar/900");
        assertEquals(900, service().getPosition());
        // Playback began on row 2 (index 1), so next gives index 2 and prev returns to 1.
        driver.act("press=next");
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        driver.act("press=prev");
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void theLaunchExtraPlaysItsTrackWhileTheServiceIsStopped() throws Exception {
        // The screen is left first, then autoplay opens it asking for row 3, expected as index 2
        // and playing.
        driver.act("up");
        driver.act("autoplay=Audio 548180/3");
        assertTrue(service().isPlaying());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() throws Exception {
        // Repeat presses step off, current song, all songs, off, each with its own toast.
        driver.act("press=indicator_shuffle");
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu sets ONE_TRACK directly; after a tap the service is expected to report it.
        driver.act("menu=Repeat current track");
        driver.act("tap=1");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // Reopening the screen checks that shuffle and repeat-one are kept in the menu's checked
        // items.
        driver.act("up");
        driver.act("open=Audio 548180");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat current track").isChecked());
    }

    @Test
    public void shareSendsThePlayingTitleOrTheRowWithAlbumAndYear() throws Exception {
        // Before anything plays, Share falls back to listening_to with a fixed name.
        driver.act("menu=Share");
        assertEquals(screen().getString(R.string.listening_to, "Soundboard"), shared());
        // Once row 3 plays, the menu Share uses the playing track's title alone, since it has no
        // tags.
        driver.act("tap=3");
        driver.act("menu=Share");
        assertEquals("Listening to Wind Whistle", shared());
        // Album and year with no artist give (Tones, 1999): missing tags are left out of the
        // parenthesis.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(0);
        item.album = "Tones";
        item.year = "1999";
        driver.act("long=1/Share");
        assertEquals("Listening to Bird Call (Tones, 1999)", shared());
    }

    @Test
    public void trackInfoShowsTheTagsOfATaggedSoundOnly() throws Exception {
        // Row 2 is the tagged sound, so both artist and year are filled in.
        driver.act("long=2/Track info");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
        assertEquals("2017", dialogText(R.id.year_text));
        driver.act("dialog=OK");
        // Row 1 has no tags, so its artist view is GONE while its title still shows. The screen's
        // pendingTrackInfoItem is expected to be null after the dialog opens.
        driver.act("long=1/Track info");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        assertEquals("Bird Call", dialogText(R.id.title_text));
        assertNull(screen().pendingTrackInfoItem);
        // After rotation the same dialog is expected to be showing with the same title.
        driver.act("rotate");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bird Call", dialogText(R.id.title_text));
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // The first set needs the dialog, the settings allow and the permission grant. Later sets
        // of rows 2 and 3 need no more steps, and the waits let each write finish.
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
    }

    @Test
    public void refusingASettingsStepSetsNothing() throws Exception {
        // One attempt is refused in settings and one is refused the permission, so no ringtone
        // default may be set.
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
    public void refreshSpinsWhileThePlaylistIsExpandedAndSaved() throws Exception {
        // With the saved playlist deleted, Refresh is called directly so the expanded spinner can
        // be seen before the wait. Afterwards the list is rebuilt with five rows and saved again.
        screen().deleteFile("Audio548180_playlist.json");
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertEquals(5, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(screen().getFileStreamPath("Audio548180_playlist.json").exists());
    }

    @Test
    public void theRemoteTrackIsDownloadedAndPlayedFromItsFile() throws Exception {
        // Download and play on row 4 must both cache the file and play it from there, not as a
        // stream, as the current index 3.
        driver.act("long=4/Download and play");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        String uri = service().getPlaylist().getItem(3).uri;
        assertTrue(cache.getItem(uri).downloaded && new File(cache.getCachePath(uri)).exists());
        assertEquals(3, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
    }
}
