/*
 * Robolectric tests that open the Audio599919 screen through AppDriver and drive it as a user
 * would: row taps, long-press menu entries, bar buttons, dialog and permission answers, and waits.
 * Checks read the views, the latest dialog or toast, the shared intent, AudioService,
 * AudioCacheService and the default sounds. Two tests go beyond the driver: one rebuilds the
 * activity from a saved Bundle to replay a restore mid-read, and one replaces the stream server
 * with a local page that counts requests. Command positions count from one, while
 * getCurrentIndex() and getItem() count from zero.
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
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;

/** The jobs of screen Audio599919, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio599919Test {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void open() throws Exception {
        driver.start();
        // Every test body starts with this screen open and on top.
        driver.act("open=Audio 599919");
    }

    @After
    public void close() {
        // Runs even when a test fails, so the next test starts clean.
        driver.stop();
    }

    private Audio599919 screen() {
        // The cast fails whenever another activity is on top.
        return (Audio599919) driver.top();
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        // Reads the dialog Robolectric saw shown last; it throws if that dialog lacks the id or
        // the view is not a TextView.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private AudioService service() {
        return (AudioService) driver.service(AudioService.class.getName());
    }

    private String shared() {
        // Fails unless the last intent started outside the app is an ACTION_SEND share, whose
        // EXTRA_TEXT is returned.
        assertEquals(Intent.ACTION_SEND, driver.startedOutside.getAction());
        return driver.startedOutside.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listsItsSoundsAndPlaysATappedOneWithThePlayerBar() throws Exception {
        RecyclerView list = screen().findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        // tap=3 plays the third row, Drum Hit; after 1.2 seconds the bar reads 0:01 of 0:02 and
        // the seek bar has passed 1000.
        driver.act("tap=3");
        driver.act("wait=1.2");
        assertTrue(service().isPlaying());
        assertEquals("Drum Hit", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(((SeekBar) screen().findViewById(R.id.seekbar)).getProgress() >= 1000);
        NotificationManager notifications = (NotificationManager) screen().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theBarAndMenuDriveThePlayback() throws Exception {
        driver.act("tap=1");
        driver.act("press=pause");
        assertTrue(service().isPaused());
        driver.act("press=play");
        driver.act("seek=seekbar/700");
        // A seek bar value of 700 reads back as service position 700.
        assertEquals(700, service().getPosition());
        driver.act("press=next");
        // next goes from the first row to the second, Coin Drop, and prev returns to index 0.
        assertEquals("Coin Drop", text(R.id.track_title));
        driver.act("press=prev");
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        driver.act("menu=Stop");
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, screen().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleWithToastsAndAreRemembered() throws Exception {
        driver.act("press=indicator_shuffle");
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        driver.act("press=indicator_repeat");
        // Two presses pass the current-song step and land on all tracks.
        driver.act("press=indicator_repeat");
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // The menu entry switches to current-track repeat; the service mode is read after a track
        // is tapped.
        driver.act("menu=Repeat current track");
        driver.act("tap=2");
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Going up and reopening the screen must show both stored choices checked.
        driver.act("up");
        driver.act("open=Audio 599919");
        assertTrue(driver.menuItem("Shuffle on").isChecked());
        assertTrue(driver.menuItem("Repeat current track").isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrATrackWithItsLink() throws Exception {
        // With nothing playing, Share sends the app name; with a local track playing it sends the
        // title alone.
        driver.act("menu=Share");
        assertEquals("Listening to Soundboard", shared());
        driver.act("tap=2");
        driver.act("menu=Share");
        assertEquals("Listening to Coin Drop", shared());
        // Row 4 is remote, so its long-press Share adds its link after the title.
        driver.act("long=4/Share");
        assertEquals("Listening to Fog Horn http://127.0.0.1:8765/media/599919_remote.wav", shared());
    }

    @Test
    public void refreshSpinsWhileThePlaylistIsExpandedAgain() throws Exception {
        screen().getApplicationContext().deleteFile("Audio599919_playlist.json");
        screen().onOptionsItemSelected(driver.menuItem("Refresh"));
        assertTrue(driver.menuItem("Refresh").isActionViewExpanded());
        driver.act("wait=0.5");
        assertFalse(driver.menuItem("Refresh").isActionViewExpanded());
        assertTrue(screen().getFileStreamPath("Audio599919_playlist.json").exists());
    }

    @Test
    public void trackInfoShowsTagsOrNoTagStringsAndTheStreamStatus() throws Exception {
        driver.act("long=1/Track info");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
        driver.act("dialog=OK");
        driver.act("long=2/Track info");
        // The second row has no artist tag, so the no-tag string is shown in its place, next to
        // the item's description.
        assertEquals("No artist", dialogText(R.id.artist_text));
        assertEquals("A coin lands in the jar.", dialogText(R.id.description_text));
        driver.act("dialog=OK");
        driver.act("long=5/Track info");
        // Row 5 is a stream: the stream name, a blank line, then the current song.
        assertEquals("Live Radio 599919\n\nOcean Blue", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
        driver.act("dialog=OK");

        // A rotation while a sound's tags are read: the device restores and prepares the progress
        // dialog again before the list has loaded.
        Bundle state = new Bundle();
        // The saved state holds the first item under the key the screen reads on restore.
        state.putParcelable("GettingTrackInfo", ((PlaylistAdapter) ((RecyclerView) screen().findViewById(R.id.recycler)).getAdapter()).getItem(0));
        Audio599919 restored = Robolectric.buildActivity(Audio599919.class).create(state).get();
        // The same dialog id is passed to create and to prepare, as the device does when it
        // restores a dialog; after the wait the item's tags appear.
        restored.onPrepareDialog(3, restored.onCreateDialog(3));
        driver.act("wait=0.3");
        assertEquals("Dravitix Placeholder", dialogText(R.id.artist_text));
    }

    @Test
    public void unreadableTagsShowTheNoTagStrings() throws Exception {
        // Robolectric's retriever throws for this remote uri, so reading its tags fails and the
        // year shows the no-tag string.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8765/media/599919_remote.wav"), new IllegalArgumentException());
        driver.act("long=4/Track info");
        assertEquals("No year", dialogText(R.id.year_text));
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        // The stream's status page is replaced by a local server that answers any path with a
        // 4-byte body.
        driver.stopServer();
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 8775), 0);
        // The counter is kept in an array because a lambda can only capture effectively final
        // locals.
        int[] asked = new int[1];
        page.createContext("/", exchange -> {
            asked[0]++;
            // The length given here is the 4 bytes of "oops", so the response is complete when
            // closed.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("oops".getBytes());
            exchange.close();
        });
        page.start();
        try {
            driver.act("long=5/Track info");
            driver.act("dialog=OK");
            driver.act("long=5/Track info");
            // Two opens of the info dialog lead to one request: the bad page is not fetched again,
            // the status view stays hidden and no item is left pending.
            assertEquals(1, asked[0]);
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            assertNull(screen().pendingInfoItem);
        } finally {
            // stop(0) closes the server with no delay, and sits in finally so a failed assertion
            // still releases the port.
            page.stop(0);
        }
    }

    @Test
    public void eachSoundKindIsSetAfterThePermissionSteps() throws Exception {
        // The first request, here the alarm sound, goes through the dialog, settings and
        // permission steps; after them the ringtone and notification sound are set with no more
        // steps.
        driver.act("long=3/Set as alarm sound");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        driver.act("permission=allow");
        driver.act("long=1/Set as ringtone");
        driver.act("long=2/Set as notification sound");
        driver.act("wait=0.3");
        for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM }) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), type));
        }
    }

    @Test
    public void refusingTheStoragePermissionSetsNothing() throws Exception {
        driver.act("long=2/Set as notification sound");
        driver.act("dialog=OK");
        driver.act("settings=allow");
        // Denying the permission after allowing the settings step leaves the notification sound
        // unset.
        driver.act("permission=deny");
        driver.act("wait=0.3");
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen(), RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void theRemoteTrackIsCachedPlayedRewoundAndDeleted() throws Exception {
        // Download stores row 4's remote track at the cache path for its uri; playing it
        // afterwards must not stream.
        driver.act("long=4/Download");
        driver.act("wait=0.5");
        AudioCacheService cache = (AudioCacheService) driver.service(AudioCacheService.class.getName());
        String uri = "http://127.0.0.1:8765/media/599919_remote.wav";
        File cached = new File(cache.getCachePath(uri));
        assertTrue(cached.exists());
        driver.act("long=4/Play");
        driver.act("wait=1.2");
        assertFalse(service().isStreaming());
        driver.act("long=4/Pause");
        // After a pause, Reset position moves the service back to 0.
        driver.act("long=4/Reset position");
        assertEquals(0, service().getPosition());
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
}
