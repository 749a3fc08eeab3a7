/*
 * Drives the Audio548182 screen through an AppDriver the way a user would. Each test starts the
 * driver, opens the screen by its launcher label, then sends text commands: taps, button presses,
 * long-press menu picks, seeks, waits and permission answers. It then checks the screen's views,
 * the AudioService and AudioCacheService, toasts, dialogs, the shared intent and the default
 * ringtone settings. The helpers read all of this through the activity on top, so they only work
 * while the screen is open. Row numbers in commands count from one, while item() and the playlist
 * index count from zero, so "tap=3" plays the item at index 2.
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Audio548182's jobs, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio548182Test {
    /**
     * JUnit makes a new instance of this class for each test method, so every test gets its own
     * driver, which open starts and close stops.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * The screen has to be open before any helper runs, because every helper goes through the
     * activity that this step puts on top.
     */
    @Before
    public void open() throws Exception {
        driver.start();
        driver.act("open=Audio 548182");
    }

    @After
    public void close() {
        // An After method runs even when an assertion has failed, so a failing test still stops
        // its driver.
        driver.stop();
    }

    /**
     * The cast throws ClassCastException if a different activity is on top, as happens after "up"
     * until the screen is opened again.
     */
    private Audio548182 screen() {
        return (Audio548182) driver.top();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return (AudioService) driver.service(AudioService.class.getName());
    }

    /**
     * The position is zero-based, so item(4) is the row that long-press commands call "5". Tests
     * change fields on the returned item before sharing or opening track info, and the screen then
     * reads the changed values.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * The action is checked first, so an intent that is not a send fails here with a plain
     * mismatch rather than handing back a null text.
     */
    private String shared() {
        assertEquals(Intent.ACTION_SEND, driver.startedOutside.getAction());
        return driver.startedOutside.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Returns null when the view is hidden, which lets a test assert that a tag line such as the
     * artist is left out. It also fails if the latest dialog is no longer showing.
     */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        // The expected row count comes from the resource array, so the check follows the resource
        // rather than a fixed number.
        String[] titles = screen().getResources().getStringArray(R.array.Audio548182_track_titles);
        assertEquals(titles.length, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Audio 548182", screen().getTitle().toString());
        assertEquals(screen().getString(R.string.no_track), text(R.id.track_title));

        // Row 3 is index 2, which the title check against titles[2] confirms. The 1.2 second wait
        // lets the two-second sound pass 0:01, and a progress of at least 1000 shows the seekbar
        // counts in milliseconds.
        driver.act("tap=3");
        driver.act("wait=1.2");
        assertTrue(service().isPlaying());
        assertEquals(titles[2], text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() >= 1000);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Playback should post exactly one notification.
        NotificationManager notifications = (NotificationManager) screen().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theBarAndMenuDriveThePlayback() throws Exception {
        // The playlist index is traced through the steps: the tap makes it 2, next makes it 3 and
        // prev brings it back to 2.
        driver.act("tap=3");
        driver.act("press=pause");
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play));
        driver.act("press=play");
        assertTrue(service().isPlaying());
        // The seek must land exactly, so the service reports 900 ms.
        driver.act("seek=seekbar/900");
        assertEquals(900, service().getPosition());
        driver.act("press=next");
        assertEquals(3, service().getPlaylist().getCurrentIndex());
        driver.act("press=prev");
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() throws Exception {
        // Each press of the repeat indicator moves to the next state in the order current song,
        // all songs, off, and each state has its own toast.
        driver.act("press=indicator_shuffle");
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Repeat is off after the three presses. Picking the menu item and then tapping the first
        // choice sets ONE_TRACK, and the check reads the service rather than the indicator.
        driver.act("menu=Repeat current track");
        driver.act("tap=1");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // Leaving and reopening builds the menu again, so the checked items show that shuffle and
        // repeat outlive the old activity.
        driver.act("up");
        driver.act("open=Audio 548182");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat current track").isChecked());
    }

    @Test
    public void shareSendsTheAppTheNowPlayingTitleOrTheRowWithItsTags() throws Exception {
        // With nothing playing, share falls back to the app name inside the listening_to string.
        driver.act("menu=Share");
        assertEquals(screen().getString(R.string.listening_to, "Soundboard"), shared());
        driver.act("tap=1");
        driver.act("menu=Share");
        assertEquals("Listening to Clock Tick", shared());
        // The tap on row 1 shares that row's bare title. Album and year set on index 1 then show
        // up in parentheses after row 2's title when it is shared from its long-press menu.
        item(1).album = "Tones";
        item(1).year = "1999";
        driver.act("long=2/Share");
        assertEquals("Listening to Glass Ping (Tones, 1999)", shared());
    }

    @Test
    public void trackInfoShowsTheTagsOfATaggedSound() throws Exception {
        // Row 3 is the sound whose artist and year come back from its tags.
        driver.act("long=3/Track info");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        // Rotation recreates the activity, and the dialog must return with the same tag text.
        driver.act("rotate");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
        driver.act("dialog=OK");
        driver.act("long=1/Track info");
        assertEquals("Clock Tick", dialogText(R.id.title_text));
        // An untagged sound hides its artist line, so the helper returns null.
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsServerStatusOrNone() throws Exception {
        // Row 6 is the live stream. Its status text starts with the online state, holds the
        // listener limit and ends with the bitrate, and the title ends with the song now on air.
        driver.act("long=6/Track info");
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Online") && status.contains("Max listeners: 32") && status.endsWith("Bitrate: 128 kbps"));
        assertTrue(dialogText(R.id.title_text).endsWith("City Lights"));
        driver.act("rotate");
        assertEquals(status, dialogText(R.id.shoutcast_text));
        driver.act("dialog=OK");

        // With the server down, the stream's dialog falls back to the row's own title, hides the
        // status, and leaves the screen's pendingItem null after the failed lookup.
        driver.stopServer();
        driver.act("long=6/Track info");
        assertEquals("Live Radio 548182", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(screen().pendingItem);
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpandedAndSaved() throws Exception {
        driver.act("tap=3");
        // Deleting the saved playlist first means the later exists check shows that refresh wrote
        // it again, not that an old copy remained.
        screen().deleteFile("Audio548182_playlist.json");
        // Calling onOptionsItemSelected directly lets the test see the spinner expanded before the
        // wait gives the refresh time to finish.
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertTrue(screen().getFileStreamPath("Audio548182_playlist.json").exists());
        // Refresh keeps all six rows and leaves index 2, chosen by the earlier tap, current and
        // playing.
        assertEquals(6, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void theRemoteTrackIsCachedPlayedPausedResetStoppedAndDeleted() throws Exception {
        // Row 5 is index 4, the remote track. After the download, the cache must both flag it as
        // downloaded and have a file at its cache path.
        driver.act("long=5/Download");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        String uri = item(4).uri;
        File cached = new File(cache.getCachePath(uri));
        assertTrue(cache.getItem(uri).downloaded && cached.exists());
        driver.act("long=5/Play");
        assertTrue(service().isPlaying());
        // isStreaming being false shows the player took the cached copy instead of the network
        // source.
        assertFalse(service().isStreaming());
        driver.act("seek=seekbar/900");
        driver.act("long=5/Pause");
        assertTrue(service().isPaused());
        // Reset position takes the track from the 900 ms seek back to 0.
        driver.act("long=5/Reset position");
        assertEquals(0, service().getPosition());
        driver.act("long=5/Stop");
        assertTrue(service().isStopped());
        driver.act("long=5/Delete download");
        driver.act("wait=0.3");
        assertFalse(cached.exists());

        // With the slow setting in place, the stop command arrives before the transfer finishes,
        // so the item stays undownloaded. Setting it back to 0 lets the second download finish
        // within half a second.
        driver.act("slow=4000");
        driver.act("long=5/Download and play");
        driver.act("long=5/Stop download");
        driver.act("wait=0.5");
        assertFalse(cache.getItem(uri).downloaded);
        driver.act("slow=0");
        driver.act("long=5/Download and play");
        driver.act("wait=0.5");
        assertTrue(cache.getItem(uri).downloaded);
        // Download and play makes index 4 the current track.
        assertEquals(4, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoOfAMissingSoundFileShowsTheRowAlone() throws Exception {
        // Pointing the row at a file that does not exist makes the tag read fail, so the dialog
        // shows only the row's title and description.
        item(2).uri = "gone.wav";
        driver.act("long=3/Track info");
        assertEquals("Rising Note", dialogText(R.id.title_text));
        assertEquals("A note held for a while.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(screen().pendingItem);
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // Setting a sound takes an OK on the explanation dialog, then the settings grant, then the
        // runtime permission, and the wait lets the setting be written. After that, the
        // notification and alarm picks need no prompts.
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
        // With external storage unmounted, setting a sound fails with a toast that names the sound
        // kind.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        driver.act("long=4/Set as alarm sound");
        assertEquals(screen().getString(R.string.unable_to_set_no_external_storage, "alarm sound"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingASettingsStepSetsNothing() throws Exception {
        // The first attempt stops at a denied settings step, and the second passes settings but is
        // refused the permission, so no ringtone is set.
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
}
