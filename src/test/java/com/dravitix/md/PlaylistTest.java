/*
 * Checks the rules Playlist applies when moving through tracks on small built lists: next() under
 * each repeat mode and advance reason, previous() with its wrap, shuffled play order and the
 * return to sequential, index checks and lookups, id versus object identity, and expandability of
 * a list built from resources. playlist() builds the lists, naming their tracks t0.wav, t1.wav and
 * so on.
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules a screen and the audio service rest on when they move through a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * For example, size 3 gives tracks t0.wav to t2.wav, each string used as URI, title and
     * description; the repeat mode is set on the builder before build().
     */
    private Playlist playlist(int size, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".wav";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List").addTracks(files, files, files, new String[] { "ASSET", "ASSET", "ASSET", "ASSET" });
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void nextAtTheEndFollowsTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat OFF at the last index, a track ending returns -1 and leaves the index at 2,
        // while a manual next wraps to 0.
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from the last index to 0 when a track ends.
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK replays index 1 when a track ends, but a manual next still moves on to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void previousGoesBackAndWrapsFromTheFirst() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(1);
        // From index 1, previous gives 0, and from 0 it wraps to the last index, 2.
        assertEquals(0, list.previous());
        assertEquals(2, list.previous());
        Playlist none = playlist(3, Playlist.RepeatMode.OFF);
        // With no current index set, a manual next starts at 0.
        assertEquals(0, none.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceInTheDrawnOrder() {
        Playlist list = playlist(4, Playlist.RepeatMode.OFF);
        Playlist copy = playlist(4, Playlist.RepeatMode.OFF);
        assertTrue(list.hasSameOrder(copy));
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        boolean[] played = new boolean[4];
        // The first manual next gives the first drawn index; each track end then gives a
        // not-yet-played index until all four have played, and then -1 because repeat is OFF.
        int index = list.next(Playlist.AdvanceReason.MANUAL);
        for (int i = 0; i < 4; i++) {
            assertFalse(played[index]);
            played[index] = true;
            index = list.next(Playlist.AdvanceReason.TRACK_ENDED);
        }
        assertEquals(-1, index);
        // Shuffling changes only the play order: item 0 is still t0.wav.
        assertEquals("t0.wav", list.getItem(0).uri);
    }

    @Test
    public void backToSequentialPlaysInListOrderWhateverOrderWasDrawn() {
        Playlist list = playlist(4, Playlist.RepeatMode.OFF);
        Playlist copy = playlist(4, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Draws again until the order differs from the copy's, so the check below always starts
        // from a shuffled order.
        do {
            list.shuffle();
        } while (list.hasSameOrder(copy));
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(1);
        // Back in SEQUENTIAL, next and previous follow list indices, 1 to 2, then back 1, 0 and a
        // wrap to 3.
        assertEquals(2, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.previous());
        assertEquals(0, list.previous());
        assertEquals(3, list.previous());
    }

    @Test
    public void indexChecksAndLookups() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        // Valid indices run from 0 to size - 1, here 0 to 2.
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(3));
        assertNull(list.getCurrentItem());
        // An out-of-range index is refused and leaves no current track (-1); isCurrentIndex(-1) is
        // still false.
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isCurrentIndex(-1));
        list.setCurrentIndex(1);
        assertTrue(list.isCurrentIndex(1));
        assertEquals(2, list.indexOfUri("t2.wav"));
        // An equal item from a separately built list is found at index 1, while the empty item is
        // not found at all.
        assertEquals(1, list.indexOf(playlist(3, Playlist.RepeatMode.OFF).getItem(1)));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
    }

    @Test
    public void samePlaylistIsTheIdAndMatchesIsTheObject() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        Playlist copy = playlist(3, Playlist.RepeatMode.OFF);
        // isSamePlaylist compares the id ("list" in both), matches compares the object itself, and
        // null is never the same playlist.
        assertTrue(list.isSamePlaylist(copy));
        assertFalse(list.matches(copy));
        assertTrue(list.matches(list));
        assertFalse(list.isSamePlaylist(null));
    }

    @Test
    public void onlyRemoteOrLiveTracksMakeAListExpandable() {
        // Audio548179's types include REMOTE; the built list has one item per type.
        assertTrue(Playlist.isExpandable(app, R.array.Audio548179_track_types, R.array.Audio548179_track_files));
        Playlist built = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio548179_track_files,
            R.array.Audio548179_track_titles, R.array.Audio548179_track_descriptions, R.array.Audio548179_track_types).build();
        String[] types = app.getResources().getStringArray(R.array.Audio548179_track_types);
        assertEquals(types.length, built.size());
        assertTrue(built.getItem(0).isAsset());
        int remote = Arrays.asList(types).indexOf("REMOTE");
        // The REMOTE track can be downloaded, and the track after it can be shared but not
        // downloaded.
        assertTrue(built.getItem(remote).isDownloadable());
        assertFalse(built.getItem(remote + 1).isDownloadable());
        assertTrue(built.getItem(remote + 1).isShareable());
    }
}
