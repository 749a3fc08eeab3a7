/*
 * Checks AudioCacheMap's rules under Robolectric: which changes reach the status listener, when a
 * key counts as cached or available, how replacing a path deletes the old file, and how mergeFrom
 * combines two maps. Status events and delete results go into one shared events list, so each
 * assertion compares their exact order. setUp installs the listener and creates the cache
 * directory, and file() then gives a key a real file on disk whose deletion a test can see.
 */
package com.dravitix.md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache index's rules: state changes, merging two indexes, and deleting the files it lets go of. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Holds status events as "key STATE" and delete results as "deleted key name result", in the
     * order they arrive; tests compare its toString.
     */
    private final List<String> events = new ArrayList<>();
    private AudioCacheMap map;

    @Before
    public void setUp() {
        map = map();
        // Only the map built here gets a status listener; a map made later by map(), such as the
        // merge test's other, reports only deletes.
        map.listener = new AudioCacheApi.AudioCacheListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState status) {
                events.add(key + " " + status);
            }
        };
        // file() creates real files under this directory, so it must exist first; mkdirs just
        // returns false when it already does.
        new File(map.getCacheDirectory()).mkdirs();
    }

    private AudioCacheMap map() {
        return new AudioCacheMap(new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleteResult(String key, String path, boolean deleted) {
                events.add("deleted " + key + " " + new File(path).getName() + " " + deleted);
            }
        });
    }

    /** A downloaded file in the cache folder, at a path the map hands out. */
    private String file(AudioCacheMap owner, String key) throws Exception {
        String path = owner.createTempPath(key);
        // Asserting on createNewFile makes a file left over from an earlier run fail the test
        // instead of being reused.
        assertTrue(new File(path).createNewFile());
        owner.setPath(key, path);
        owner.setDownloaded(key, true);
        return path;
    }

    @Test
    public void onlyRealChangesAreToldAndATrackIsAvailableOnceDownloaded() {
        // An unknown key yields the shared empty item itself, not a fresh copy.
        assertSame(CacheItem.empty(), map.getItem("a"));
        assertFalse(map.isCached("a"));
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setState("a", CacheItem.CacheState.QUEUED);
        map.setPath("a", map.createTempPath("http://host/a.wav"));
        assertTrue(map.isCached("a"));
        assertFalse(map.isAvailable("a"));
        map.setDownloaded("a", true);
        map.setDownloaded("a", true);
        assertTrue(map.isAvailable("a"));
        // Six calls give three events: the first setState, setPath and the first setDownloaded;
        // the repeats change nothing and tell nothing, and the state stays QUEUED throughout.
        assertEquals("[a QUEUED, a QUEUED, a QUEUED]", events.toString());
    }

    @Test
    public void aNewDownloadPathDeletesTheFileItReplacesAndAFreshPathIsNeverTaken() throws Exception {
        String old = file(map, "http://host/a.wav");
        // While the old file exists, a second temp path for the same key must differ from it.
        String next = map.createTempPath("http://host/a.wav");
        assertFalse(next.equals(old));
        map.setPath("http://host/a.wav", next);
        assertFalse(new File(old).exists());
        assertTrue(events.contains("deleted http://host/a.wav a.wav true"));
    }

    @Test
    public void aMergeTakesTheOtherEntriesButKeepsADownloadedFileOverOneNotDownloaded() throws Exception {
        String kept = file(map, "kept");
        String replaced = file(map, "replaced");
        // Built without a status listener, so its setState calls add nothing to events; only its
        // deletes would.
        AudioCacheMap other = map();
        other.setState("kept", CacheItem.CacheState.CANCELLED);
        String incoming = file(other, "replaced");
        other.setState("new", CacheItem.CacheState.QUEUED);
        // Cleared so that only what mergeFrom reports is checked.
        events.clear();

        map.mergeFrom(other);
        assertEquals(kept, map.getPath("kept"));
        assertTrue(map.isAvailable("kept"));
        assertEquals(incoming, map.getPath("replaced"));
        assertFalse(new File(replaced).exists());
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("new"));
        // The merge reports no status changes, and deletes only this map's own replaced file,
        // which the incoming downloaded entry superseded.
        assertEquals("[deleted replaced replaced true]", events.toString());
    }
}
