/*
 * Robolectric tests that open the Audio548185 screen through AppDriver and drive it with text
 * commands: taps, long-press menu entries, bar buttons, dialog and permission answers, and waits.
 * After each step they check what a user would see in views, dialogs and toasts, and what
 * AudioService, AudioCacheService and the system default sounds hold. JUnit runs the @Before and
 * @After methods around every test, so each test starts from a freshly opened screen. Positions in
 * command strings count from one, while item() and getCurrentIndex() count from zero:
 * "long=5/Download" acts on item(4).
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

/** Audio548185's jobs, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio548185Test {
    /**
     * JUnit builds a new instance of the class for every test method, so each test gets its own
     * driver and no state carries over from another test.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void open() throws Exception {
        driver.start();
        // The screen is opened by its launcher label before any test body runs, so screen() can
        // cast the top activity straight away.
        driver.act("open=Audio 548185");
    }

    @After
    public void close() {
        // @After runs even when an assertion fails, so the driver is stopped before the next test
        // starts.
        driver.stop();
    }

    private Audio548185 screen() {
        // The cast throws ClassCastException if another activity is on top, for example after an
        // "up" command and before the screen is opened again.
        return (Audio548185) driver.top();
    }

    private boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        // Reads from the dialog Robolectric saw shown most recently; it throws if that dialog has
        // no view with this id or the view is not a TextView.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return (AudioService) driver.service(AudioService.class.getName());
    }

    private AudioItem item(int position) {
        // The position is zero-based, and the returned item is the adapter's own object, so
        // setting fields on it changes what Share and Track info report.
        return ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String shared() {
        // Fails unless the last intent started outside the app is an ACTION_SEND share; the text
        // being shared is its EXTRA_TEXT.
        assertEquals(Intent.ACTION_SEND, driver.startedOutside.getAction());
        return driver.startedOutside.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        assertEquals(6, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Audio 548185", screen().getTitle().toString());
        // The title field shows the no_track string until a track is played.
        assertEquals(screen().getString(R.string.no_track), text(R.id.track_title));

        // tap=2 is the second row, which plays the track titled Buzzer with a total time of 0:01.
        driver.act("tap=2");
        driver.act("wait=0.6");
        assertTrue(service().isPlaying());
        assertEquals("Buzzer", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        // A progress above zero after the wait shows that the seek bar moves while the track
        // plays.
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() > 0);
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        NotificationManager notifications = (NotificationManager) screen().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theBarAndMenuDriveThePlayback() throws Exception {
        driver.act("tap=1");
        driver.act("press=pause");
        assertTrue(service().isPaused());
        // While paused, the current time blinks: its visibility half a second later must differ
        // from the value read here.
        boolean timeShown = shown(R.id.time_current);
        driver.act("wait=0.5");
        assertTrue(timeShown != shown(R.id.time_current));
        driver.act("press=play");
        assertTrue(service().isPlaying());
        // The seek bar value passes to the service unchanged: 900 set on the bar reads back as
        // position 900.
        driver.act("seek=seekbar/900");
        assertEquals(900, service().getPosition());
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
        // Each press of the repeat indicator moves one step through current song, all songs, off,
        // and shows a toast for that step.
        driver.act("press=indicator_shuffle");
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu entry sets ONE_TRACK even though the indicator left repeat off; the assertion
        // reads the service after a track has been tapped.
        driver.act("menu=Repeat current track");
        driver.act("tap=1");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // Going up and reopening the screen must show the saved shuffle and repeat choices as
        // checked menu items.
        driver.act("up");
        driver.act("open=Audio 548185");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat current track").isChecked());
    }

    @Test
    public void shareSendsTheTitleWithTheTagsOrTheLink() throws Exception {
        // With no track playing, menu Share sends the app name alone.
        driver.act("menu=Share");
        assertEquals("Listening to Soundboard", shared());
        // Once the item has tags, its share text adds them in brackets, artist before album:
        // "(Band, Tones)".
        item(0).artist = "Band";
        item(0).album = "Tones";
        driver.act("long=1/Share");
        assertEquals("Listening to School Bell (Band, Tones)", shared());
        // Row 5 is the remote track; with it playing, Share adds its link in place of tags.
        driver.act("tap=5");
        driver.act("menu=Share");
        assertEquals("Listening to Factory Siren http://127.0.0.1:8765/media/548185_remote.wav", shared());
    }

    @Test
    public void trackInfoShowsTagsOrTheStreamStatus() throws Exception {
        driver.act("long=1/Track info");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
        assertEquals("2021", dialogText(R.id.year_text));
        driver.act("dialog=OK");
        // The second row has no artist tag, so the artist view is hidden instead of showing an
        // empty value.
        driver.act("long=2/Track info");
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
        driver.act("dialog=OK");
        // Row 6 is a stream: the title holds the stream name, a blank line, then the current song,
        // and the status text lists listener and bitrate figures.
        driver.act("long=6/Track info");
        assertEquals("Live Radio 548185\n\nRainy Window", dialogText(R.id.title_text));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains("Max listeners: 32") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aStreamServerThatSendsNoPageGivesTheTitleAloneAndIsAskedAgain() throws Exception {
        // With the server stopped, the dialog shows the stream title alone and hides the status
        // view; nothing is kept in lastBadHtml and no track stays pending.
        driver.stopServer();
        driver.act("long=6/Track info");
        assertEquals("Live Radio 548185", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen().lastBadHtml);
        assertNull(screen().pendingTrackItem);
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // The first request takes three steps in order: confirm the dialog, allow the settings
        // step, then allow the permission.
        driver.act("long=1/Set as ringtone");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=allow");
        driver.act("wait=0.3");
        // Once both grants are given, the later kinds are set with no dialog or permission steps.
        driver.act("long=2/Set as notification sound");
        driver.act("long=4/Set as alarm sound");
        driver.act("wait=0.3");
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), type));
        }
        // A live stream cannot be set as a sound; the toast names the kind that was asked for.
        driver.act("long=6/Set as alarm sound");
        assertEquals(screen().getString(R.string.unable_to_set_live_stream, "alarm sound"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingASettingsStepSetsNothing() throws Exception {
        driver.act("long=1/Set as ringtone");
        // Cancelling the dialog drops the request, so the long press has to be made again before
        // the settings and permission steps are reached.
        driver.act("dialog=Cancel");
        driver.act("long=1/Set as ringtone");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=deny");
        driver.act("wait=0.3");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpandedAgain() throws Exception {
        // With the saved playlist deleted, Refresh keeps its action view expanded while the list
        // is built again, then collapses it and writes the file anew.
        screen().getApplicationContext().deleteFile("Audio548185_playlist.json");
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertTrue(screen().getFileStreamPath("Audio548185_playlist.json").exists());
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() throws Exception {
        driver.act("up");
        // The autoplay command carries a one-based position, so 3 plays the track at index 2.
        driver.act("autoplay=Audio 548185/3");
        assertTrue(service().isPlaying());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aRemoteTrackIsCachedPlayedFromTheCacheStoppedAndDeleted() throws Exception {
        // Download stores the remote row at the cache path for its uri; playing it afterwards must
        // not stream.
        driver.act("long=5/Download");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        String uri = item(4).uri;
        File cached = new File(cache.getCachePath(uri));
        assertTrue(cached.exists());
        driver.act("long=5/Play");
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        driver.act("long=5/Delete download");
        driver.act("wait=0.3");
        assertFalse(cached.exists());

        // A slow transfer leaves time to stop it before it ends, so the item stays not downloaded;
        // with the delay back at 0, Download and play finishes and plays index 4.
        driver.act("slow=4000");
        driver.act("long=5/Download and play");
        driver.act("long=5/Stop download");
        driver.act("wait=0.5");
        assertFalse(cache.getItem(uri).downloaded);
        driver.act("slow=0");
        driver.act("long=5/Download and play");
        driver.act("wait=0.5");
        assertTrue(cache.getItem(uri).downloaded);
        assertEquals(4, service().getPlaylist().getCurrentIndex());
    }
}
