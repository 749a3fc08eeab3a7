/*
 * Robolectric tests that open the Audio592267 screen through AppDriver and replay user steps: row
 * taps, long-press menu entries, bar buttons, dialog and permission answers, rotation and waits.
 * After each step they check the views, the latest dialog or toast, the intent sent outside, and
 * the state of AudioService, AudioCacheService and the default sounds. Every test starts from a
 * freshly opened screen and stops the driver afterwards. Command strings count rows from one,
 * while item() and getCurrentIndex() count from zero.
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

/** Screen 592267's jobs, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio592267Test {
    /**
     * A new driver is built for every test method, because JUnit makes a fresh instance of the
     * class for each one.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void open() throws Exception {
        driver.start();
        // Opening the screen here means screen() can cast the top activity in every test body.
        driver.act("open=Audio 592267");
    }

    @After
    public void close() {
        // Runs even after a failed assertion, so no test inherits a running driver.
        driver.stop();
    }

    private Audio592267 screen() {
        // The cast fails while another activity is on top, as between an "up" command and the next
        // open.
        return (Audio592267) driver.top();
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

    private AudioItem item(int position) {
        // Zero-based, and it returns the adapter's own item, so changes made to it show up in
        // later Share and Track info results.
        return ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as null, so assertNull checks that a view is not shown, not that it
        // holds no text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String sharedText() {
        // Fails unless the last intent started outside the app is an ACTION_SEND share, whose
        // EXTRA_TEXT is returned.
        assertEquals(Intent.ACTION_SEND, driver.startedOutside.getAction());
        return driver.startedOutside.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        RecyclerView list = screen().findViewById(R.id.recycler);
        String[] titles = screen().getResources().getStringArray(R.array.Audio592267_track_titles);
        // The row count must match the string array of track titles, so adding a title to the
        // array without a row fails here.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertEquals("Audio 592267", screen().getTitle().toString());
        assertEquals(screen().getString(R.string.no_track), text(R.id.track_title));

        driver.act("tap=2");
        // tap=2 plays titles[1]; after 1.2 seconds the bar shows 0:01 of 0:03 and the seek bar has
        // passed 1000.
        driver.act("wait=1.2");
        assertTrue(service().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() >= 1000);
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
        boolean timeShown = shown(R.id.time_current);
        driver.act("wait=0.5");
        // While paused the current time blinks, so its visibility must flip within half a second.
        assertTrue(timeShown != shown(R.id.time_current));
        driver.act("press=play");
        assertTrue(service().isPlaying());
        driver.act("seek=seekbar/900");
        // A seek bar value of 900 reads back as service position 900.
        assertEquals(900, service().getPosition());
        driver.act("press=next");
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        driver.act("press=prev");
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        // Stopping resets the current time on the bar to 0:00.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() throws Exception {
        // The repeat indicator steps from off to current song to all songs, each with its own
        // toast.
        driver.act("press=indicator_shuffle");
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        driver.act("tap=1");
        // Tapping a track keeps the mode chosen on the indicator; the menu entry then switches the
        // service to ONE_TRACK.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        driver.act("menu=Repeat current track");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

        // Going up and opening the screen again must show both stored choices as checked menu
        // items.
        driver.act("up");
        driver.act("open=Audio 592267");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat current track").isChecked());
    }

    @Test
    public void shareSendsTheAppNameOrTheTrackWithItsAlbumArtistAndYear() throws Exception {
        driver.act("menu=Share");
        // With nothing playing, Share sends the listening_to text filled in with the app name.
        assertEquals(screen().getString(R.string.listening_to, "Soundboard"), sharedText());
        AudioItem gong = item(1);
        gong.artist = "Band";
        gong.year = "1999";
        driver.act("long=2/Share");
        // Tags are joined in brackets; with no album yet only artist and year appear: "(Band,
        // 1999)".
        assertEquals("Listening to Gong (Band, 1999)", sharedText());
        gong.album = "Bells";
        // Menu Share on the playing track sends its title alone, while the long-press Share on the
        // same row puts the album first: "(Bells, Band, 1999)".
        driver.act("tap=2");
        driver.act("menu=Share");
        assertEquals("Listening to Gong", sharedText());
        driver.act("long=2/Share");
        assertEquals("Listening to Gong (Bells, Band, 1999)", sharedText());
    }

    @Test
    public void trackInfoShowsTheFileTagsOrTheItemAlone() throws Exception {
        // The second row's tags come from its file: artist and year.
        driver.act("long=2/Track info");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
        assertEquals("2016", dialogText(R.id.year_text));
        // The info dialog must still be showing after a rotation, with the album field filled.
        driver.act("rotate");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Audio 592267", dialogText(R.id.album_text));
        driver.act("dialog=OK");
        driver.act("long=1/Track info");
        assertEquals("Cuckoo", dialogText(R.id.title_text));
        // The first row has no artist tag, so its artist view is hidden.
        assertNull(dialogText(R.id.artist_text));
        driver.act("dialog=OK");
        // A sound that cannot be opened shows its title and description only.
        item(2).uri = "missing.wav";
        // A sound whose file cannot be opened still shows its description, hides the tag fields
        // and leaves no track pending.
        driver.act("long=3/Track info");
        assertEquals("A single breathy flute note.", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.year_text));
        assertNull(screen().pendingTrackItem);
        driver.act("dialog=OK");
        // Row 5 is a stream: the title ends with the current song, and the status text reports
        // listeners and bitrate.
        driver.act("long=5/Track info");
        assertTrue(dialogText(R.id.title_text).endsWith("Green Fields"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 0") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpandedAndSaved() throws Exception {
        // With the saved playlist deleted, Refresh keeps its action view expanded while it
        // rebuilds five rows, then collapses and writes the file again.
        screen().deleteFile("Audio592267_playlist.json");
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertEquals(5, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(screen().getFileStreamPath("Audio592267_playlist.json").exists());
    }

    @Test
    public void theRemoteTrackIsCachedPlayedFromTheCacheAndDeleted() throws Exception {
        // Download stores row 4's remote track at its cache path and marks it downloaded; playing
        // it afterwards must not stream.
        driver.act("long=4/Download");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        String uri = item(3).uri;
        File cached = new File(cache.getCachePath(uri));
        assertTrue(cache.getItem(uri).downloaded && cached.exists());
        driver.act("long=4/Play");
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        // The track is stopped before its download is deleted.
        driver.act("long=4/Stop");
        driver.act("long=4/Delete download");
        driver.act("wait=0.3");
        assertFalse(cached.exists());
        // A slow transfer leaves time to stop it, so the item is left not downloaded.
        driver.act("slow=4000");
        driver.act("long=4/Download and play");
        driver.act("long=4/Stop download");
        driver.act("wait=0.5");
        assertFalse(cache.getItem(uri).downloaded);
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // The first request needs the dialog, the settings step and the permission step in that
        // order; after them the other two kinds are set with no more steps.
        driver.act("long=1/Set as ringtone");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=allow");
        driver.act("long=2/Set as notification sound");
        driver.act("long=3/Set as alarm sound");
        driver.act("wait=0.3");
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), type));
        }
    }

    @Test
    public void refusingASettingsStepSetsNothing() throws Exception {
        // Each refusal ends the request: after Cancel and after a denied settings step the long
        // press and dialog have to be repeated, and a denied permission leaves the alarm sound
        // unset.
        driver.act("long=2/Set as alarm sound");
        driver.act("dialog=Cancel");
        driver.act("long=2/Set as alarm sound");
        driver.act("dialog=OK");
        driver.act("settings=deny");
        driver.act("long=2/Set as alarm sound");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=deny");
        driver.act("wait=0.3");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theLaunchExtraPlaysItsTrackAndGoToCurrentTrackSaysThereIsNone() throws Exception {
        // With nothing played yet, Go to current track only shows the no_current_track toast.
        driver.act("menu=Go to current track");
        assertEquals(screen().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        driver.act("up");
        // The autoplay position is one-based, so 3 plays index 2.
        driver.act("autoplay=Audio 592267/3");
        assertTrue(service().isPlaying());
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }
}
