/*
 * Runs the Audio 548183 screen's user tasks through an AppDriver: listing and playing, bar and
 * menu controls, shuffle and repeat, sharing, refresh, launching with a track to play, track info,
 * setting sounds and the remote track's cache. Each test opens the screen in its setup and sends
 * command strings, then checks the views, AudioService, AudioCacheService, toasts, the latest
 * dialog, the outgoing share text and the default ringtones. Commands number rows from one, while
 * item() and playlist indexes start at zero.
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

/** The Audio 548183 screen's jobs, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio548183Test {
    /**
     * JUnit creates a fresh instance for each test, so this driver lives for one test only.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void open() throws Exception {
        driver.start();
        driver.act("open=Audio 548183");
    }

    @After
    public void close() {
        driver.stop();
    }

    /**
     * This only works while this screen is the top activity. After "up" it fails until the screen
     * is opened again.
     */
    private Audio548183 screen() {
        return (Audio548183) driver.top();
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
     * The position is zero-based, so item(3) is the row long-press commands call "4". Field
     * changes made through it are seen by later share actions.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * Fails unless the latest dialog is still showing. The view is returned as is so tests can
     * check its visibility, which infoText cannot do.
     */
    private View info(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private String infoText(int id) {
        return ((TextView) info(id)).getText().toString();
    }

    /**
     * Only the text extra is read. Unlike the other tests, the intent's action is not checked.
     */
    private String shared() {
        return driver.startedOutside.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        String[] titles = screen().getResources().getStringArray(R.array.Audio548183_track_titles);
        assertEquals(titles.length, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Audio 548183", screen().getTitle().toString());
        driver.act("tap=3");
        // Row 3 is index 2. The 0.6 second wait is enough to move the seekbar past zero on a sound
        // whose total shows 0:01.
        driver.act("wait=0.6");
        assertTrue(service().isPlaying());
        assertEquals(titles[2], text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Exactly one notification is posted while playing.
        assertEquals(1, shadowOf((NotificationManager) screen().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void theBarAndMenuDriveThePlayback() throws Exception {
        // Row 1 is index 0, so next moves to 1 and prev returns to 0.
        driver.act("tap=1");
        driver.act("press=pause");
        assertTrue(service().isPaused());
        driver.act("press=play");
        assertTrue(service().isPlaying());
        // The seek sets the service position exactly, in milliseconds.
        driver.act("seek=seekbar/700");
        assertEquals(700, service().getPosition());
        driver.act("press=next");
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        driver.act("press=prev");
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatShowToastsAndAreRemembered() throws Exception {
        driver.act("press=indicator_shuffle");
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Repeat is left on the current song by the indicator. Picking the menu item and tapping
        // the first choice switches it to ALL_TRACKS.
        driver.act("menu=Repeat all tracks");
        driver.act("tap=1");
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Reopening rebuilds the menu, so the checked items prove both modes were kept beyond the
        // old activity.
        driver.act("up");
        driver.act("open=Audio 548183");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat all tracks").isChecked());
    }

    @Test
    public void shareSendsTheAppNameTheTrackWithItsDetailsOrItsLink() throws Exception {
        driver.act("menu=Share");
        assertEquals("Listening to Soundboard", shared());
        // Artist and year set on index 1 appear in parentheses after row 2's title. Album is not
        // set here, so it does not appear.
        item(1).artist = "Band";
        item(1).year = "1999";
        driver.act("long=2/Share");
        assertEquals("Listening to Elevator Chime (Band, 1999)", shared());
        // Row 4 is the remote track. Sharing it while it plays puts its address after the title,
        // and sharing it from its long-press menu ends with the same file name.
        driver.act("tap=4");
        driver.act("menu=Share");
        assertEquals("Listening to Train Horn http://127.0.0.1:8765/media/548183_remote.wav", shared());
        driver.act("long=4/Share");
        assertTrue(shared().endsWith("548183_remote.wav"));
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpandedAndSaved() throws Exception {
        // Deleting the saved playlist first makes the exists check show that refresh wrote it
        // again.
        screen().deleteFile("Audio548183_playlist.json");
        // Selecting the item directly lets the test see the spinner expanded before the wait lets
        // the refresh finish.
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertTrue(screen().getFileStreamPath("Audio548183_playlist.json").exists());
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() throws Exception {
        driver.act("up");
        // The number after the slash is one-based like a tap, so 2 makes index 1 current and
        // playing without any tap.
        driver.act("autoplay=Audio 548183/2");
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        // Row 1's tags include the artist, while row 2 has none, so its artist line is GONE and
        // the description from the row is shown.
        driver.act("long=1/Track info");
        assertEquals("Dravitix Placeholder", infoText(R.id.artist_text));
        driver.act("dialog=OK");
        driver.act("long=2/Track info");
        assertEquals(View.GONE, info(R.id.artist_text).getVisibility());
        assertEquals("Arriving at your floor.", infoText(R.id.description_text));
        driver.act("dialog=OK");
        // Row 5 is the stream. Its title ends with the song on air, and rotation must keep the
        // same status text.
        driver.act("long=5/Track info");
        assertTrue(infoText(R.id.title_text).endsWith("Coffee Morning"));
        String status = infoText(R.id.shoutcast_text);
        assertTrue(status, status.contains("Max listeners: 32") && status.contains("Bitrate: 128 kbps"));
        driver.act("rotate");
        assertEquals(status, infoText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoErrorsShowTheItemAloneOrAToast() throws Exception {
        // With the server down, the stream's status line is hidden but the dialog still opens.
        driver.stopServer();
        driver.act("long=5/Track info");
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
        driver.act("dialog=OK");
        // A missing file leaves only the row's own title, a hidden artist, and trackInfoItem null
        // after the lookup.
        item(0).uri = "missing.wav";
        driver.act("long=1/Track info");
        assertEquals("Microwave Ding", infoText(R.id.title_text));
        assertEquals(View.GONE, info(R.id.artist_text).getVisibility());
        assertNull(screen().trackInfoItem);
        driver.act("dialog=OK");
        // Calling showDialog directly, with no row chosen, shows the unable_to_get_track_info
        // toast, and the wait lets the dialog close.
        screen().showDialog(3);
        driver.act("wait=0.1");
        assertEquals(screen().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // The first set goes through the explanation dialog, settings grant and runtime
        // permission. The later two picks need no prompts and still set their defaults.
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
        // Row 5 is the live stream, which cannot be set as a sound, so a toast names the kind
        // instead.
        driver.act("long=5/Set as ringtone");
        assertEquals(screen().getString(R.string.unable_to_set_live_stream, "ringtone"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingAPermissionStepSetsNothing() throws Exception {
        // Cancel on the explanation dialog stops the first attempt. The second passes settings but
        // is denied the permission, so no notification sound is set.
        driver.act("long=2/Set as notification sound");
        driver.act("dialog=Cancel");
        driver.act("long=2/Set as notification sound");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=deny");
        driver.act("wait=0.3");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRemoteTrackIsCachedPlayedResetStoppedAndDeleted() throws Exception {
        // Row 4 is index 3, the remote track. The download must both flag the cache item and write
        // a file at its cache path.
        driver.act("long=4/Download");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        String uri = item(3).uri;
        File cached = new File(cache.getCachePath(uri));
        assertTrue(cache.getItem(uri).downloaded && cached.exists());
        driver.act("long=4/Play");
        // After 1.1 s of playing the cached copy, isStreaming is false. The reset is checked as
        // under 500 ms because playback keeps moving after the position returns to 0.
        driver.act("wait=1.1");
        assertFalse(service().isStreaming());
        driver.act("long=4/Reset position");
        assertTrue(service().getPosition() < 500);
        driver.act("long=4/Stop");
        assertTrue(service().isStopped());
        driver.act("long=4/Delete download");
        driver.act("wait=0.3");
        assertFalse(cached.exists());

        // The slow setting keeps the transfer running long enough for the stop to leave it
        // undownloaded. Reset to 0, the next download finishes and starts index 3 playing.
        driver.act("slow=4000");
        driver.act("long=4/Download and play");
        driver.act("long=4/Stop download");
        driver.act("wait=0.5");
        assertFalse(cache.getItem(uri).downloaded);
        driver.act("slow=0");
        driver.act("long=4/Download and play");
        driver.act("wait=0.5");
        assertTrue(service().isPlaying());
        assertEquals(3, service().getPlaylist().getCurrentIndex());
    }
}
