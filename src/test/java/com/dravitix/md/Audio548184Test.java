/*
 * Exercises the Audio 548184 screen end to end through an AppDriver, with one test per user task:
 * playing from the list, the player bar and menu, shuffle and repeat memory, sharing, refresh, a
 * launch extra, track info, downloads and setting sounds. Setup opens the screen by its launcher
 * label, and each test then sends driver commands and reads results from the top activity,
 * AudioService, AudioCacheService, toasts, the latest dialog, the shared intent and
 * RingtoneManager. Rows in commands count from one, while item() and the playlist index count from
 * zero.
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

/** The Audio 548184 screen's jobs, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio548184Test {
    /**
     * A new test instance, and so a new driver, exists for each test method.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void open() throws Exception {
        driver.start();
        driver.act("open=Audio 548184");
    }

    @After
    public void close() {
        driver.stop();
    }

    /**
     * Valid only while this screen is on top. After "up" it fails until the screen is opened
     * again.
     */
    private Audio548184 screen() {
        return (Audio548184) driver.top();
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
     * The position is zero-based, so item(1) is the row commands call "2". Tests change its fields
     * before sharing or showing info.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * The action must be a send, so any other intent fails here before its text is read.
     */
    private String shared() {
        assertEquals(Intent.ACTION_SEND, driver.startedOutside.getAction());
        return driver.startedOutside.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Unlike the other helpers, this one does not check that the dialog is showing. It returns
     * null for a hidden view so tests can assert a missing tag line.
     */
    private String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        String[] titles = screen().getResources().getStringArray(R.array.Audio548184_track_titles);
        assertEquals(titles.length, ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Audio 548184", screen().getTitle().toString());
        assertEquals(screen().getString(R.string.no_track), text(R.id.track_title));

        driver.act("tap=3");
        // Row 3 is index 2, a sound whose total shows 0:03. After 1.5 s the progress is at least
        // 900 ms, and the current-time label must match TimeFormatter applied to the same progress
        // value.
        driver.act("wait=1.5");
        assertTrue(service().isPlaying());
        assertEquals(titles[2], text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        int progress = ((SeekBar) screen().findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 900);
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        NotificationManager notifications = (NotificationManager) screen().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theBarAndMenuDriveThePlayback() throws Exception {
        // With nothing played yet, Go to current track only shows the no_current_track toast.
        driver.act("menu=Go to current track");
        assertEquals(screen().getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        driver.act("tap=1");
        driver.act("press=pause");
        assertTrue(service().isPaused());
        // While paused, the current-time label changes visibility within half a second, so it
        // blinks. Pressing play must leave it shown.
        boolean timeShown = shown(R.id.time_current);
        driver.act("wait=0.5");
        assertTrue(timeShown != shown(R.id.time_current));
        driver.act("press=play");
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.time_current));
        // The seek sets the service position exactly, in milliseconds.
        driver.act("seek=seekbar/700");
        assertEquals(700, service().getPosition());
        driver.act("press=next");
        // Next is checked by the bar's title, which should be the second resource title, and prev
        // by the index going back to 0.
        assertEquals(screen().getResources().getStringArray(R.array.Audio548184_track_titles)[1], text(R.id.track_title));
        driver.act("press=prev");
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
        assertTrue(shown(R.id.play));
        // Stop resets the current-time label to 0:00 as well as stopping the service.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() throws Exception {
        driver.act("press=indicator_shuffle");
        assertEquals(screen().getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        assertEquals(screen().getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // Repeat is off after the three presses. The second choice in the menu sets ONE_TRACK and
        // leaves shuffle, set by the indicator, still on.
        driver.act("menu=Repeat current track");
        driver.act("tap=2");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());

        // Reopening rebuilds the menu, so the checked items prove both modes were kept.
        driver.act("up");
        driver.act("open=Audio 548184");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat current track").isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTitleOrARowWithItsDetails() throws Exception {
        driver.act("menu=Share");
        // With nothing playing, the app name is shared. After the tap on row 1, the title of index
        // 0 is shared.
        assertEquals(screen().getString(R.string.listening_to, "Soundboard"), shared());
        driver.act("tap=1");
        driver.act("menu=Share");
        assertEquals("Listening to Laser Zap", shared());
        // Details go in parentheses with the album first when set. Artist and year give "(Band,
        // 1999)", and adding the album gives "(Waves, Band, 1999)".
        item(1).artist = "Band";
        item(1).year = "1999";
        driver.act("long=2/Share");
        assertEquals("Listening to Sonar Ping (Band, 1999)", shared());
        item(1).album = "Waves";
        driver.act("long=2/Share");
        assertEquals("Listening to Sonar Ping (Waves, Band, 1999)", shared());
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpandedAndSaved() throws Exception {
        // Deleting the saved playlist first shows that refresh writes it again. The spinner is
        // seen expanded because the item is selected before any wait.
        screen().deleteFile("Audio548184_playlist.json");
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertTrue(screen().getFileStreamPath("Audio548184_playlist.json").exists());
        // After refresh, index 4 is the live stream row.
        assertEquals("Live Radio 548184", item(4).title);
    }

    @Test
    public void theRemoteTrackIsDownloadedPlayedFromItsCopyAndDeleted() throws Exception {
        // Row 4 is index 3, the remote track. Its downloaded copy is played rather than streamed,
        // and the delete removes the file.
        driver.act("long=4/Download");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        File cached = new File(cache.getCachePath(item(3).uri));
        assertTrue(cache.getItem(item(3).uri).downloaded && cached.exists());
        driver.act("long=4/Play");
        driver.act("wait=0.5");
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        driver.act("long=4/Delete download");
        driver.act("wait=0.3");
        assertFalse(cached.exists());
    }

    @Test
    public void theLaunchExtraPlaysItsTrack() throws Exception {
        driver.act("up");
        // The number after the slash counts from one, so 2 makes index 1 current and playing.
        driver.act("autoplay=Audio 548184/2");
        assertTrue(service().isPlaying());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoShowsATaggedOrAnUntaggedSoundOrTheStreamStatus() throws Exception {
        // Row 3 is the tagged sound. Its artist and album come from the file tags.
        driver.act("long=3/Track info");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
        assertEquals("Audio 548184", dialogText(R.id.album_text));
        driver.act("dialog=OK");
        // Row 1 is untagged, so the artist line is hidden and the description comes from the row.
        // After rotation the dialog must still be showing with the same text.
        driver.act("long=1/Track info");
        assertEquals("Laser Zap", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("A short space blaster shot.", dialogText(R.id.description_text));
        driver.act("rotate");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A short space blaster shot.", dialogText(R.id.description_text));
        driver.act("dialog=OK");
        // Row 5 is the stream. Its title ends with the song on air and its status includes the
        // bitrate.
        driver.act("long=5/Track info");
        assertTrue(dialogText(R.id.title_text).endsWith("Star Dust"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAMissingSoundOrOfNoSoundFailsGently() throws Exception {
        // A missing file still opens the dialog with the row's title, a hidden artist, and
        // pendingInfoItem left null.
        item(1).uri = "missing.wav";
        driver.act("long=2/Track info");
        assertEquals("Sonar Ping", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertNull(screen().pendingInfoItem);
        driver.act("dialog=OK");

        // Calling showDialog with no row chosen shows the unable_to_get_track_info toast, and the
        // wait lets the dialog close.
        screen().showDialog(3);
        driver.act("wait=0.1");
        assertEquals(screen().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // The first set goes through the explanation dialog, settings grant and runtime
        // permission. The two later picks need no prompts, and one wait covers all three.
        driver.act("long=2/Set as ringtone");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=allow");
        driver.act("long=3/Set as notification sound");
        driver.act("long=1/Set as alarm sound");
        driver.act("wait=0.3");
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), type));
        }
    }

    @Test
    public void refusingASettingsStepSetsNothing() throws Exception {
        // Three attempts are refused in turn: at the explanation dialog, at settings, then at the
        // permission. None of them sets a notification sound.
        driver.act("long=1/Set as notification sound");
        driver.act("dialog=Cancel");
        driver.act("long=1/Set as notification sound");
        driver.act("dialog=OK");
        driver.act("settings=deny");
        driver.act("long=1/Set as notification sound");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=deny");
        driver.act("wait=0.3");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_NOTIFICATION));
    }
}
