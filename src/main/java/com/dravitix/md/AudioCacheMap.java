package com.dravitix.md;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * A cache index: a {@link CacheItem} per remote track, keyed by its URI, saved as JSON in a file of
 * the app's private files. The downloaded files live in the cache folder beside it. Each change
 * is told to {@link #listener}; a cached file that the index lets go of is deleted, and the result
 * is told to {@link #deleteCallback}.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /** The "no map" value. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.AudioCacheListener listener;
    DeleteCallback deleteCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The track's entry, or {@link CacheItem#empty()} for a track the index does not hold. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The index holds an entry for the track. */
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    /** The track's file has been downloaded into the cache. */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && item.path.length() > 0;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /** Points the track at a new file; the file it had before is deleted. */
    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        String old = item.path;
        item.path = path;
        release(key, old, path);
        changed(item);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /** Setting the state a track already has is no change. */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        if (item.state != state) {
            item.state = state;
            changed(item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = entry(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            changed(item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(item);
        }
    }

    /** The cache folder, in the app's private files. */
    public String getCacheDirectory() {
        return new File(NetworkUtils.appContext.getFilesDir(), "audio_cache").getPath();
    }

    /** A path in the cache folder, named after the URI's last segment, that no file has yet. */
    public String createTempPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        File file = new File(getCacheDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    /**
     * Takes in the other index's entries, which replace this one's; only an entry that is neither
     * downloaded nor on its way keeps a downloaded one from being replaced. A file that a replaced
     * entry had is deleted.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (CacheItem theirs : other.items.values()) {
                CacheItem mine = items.get(theirs.fileName);
                if (mine != null && mine.downloaded && !theirs.downloaded
                        && theirs.state != CacheItem.CacheState.QUEUED && theirs.state != CacheItem.CacheState.DOWNLOADING) {
                    continue;
                }
                items.put(theirs.fileName, theirs);
                if (mine != null) {
                    release(theirs.fileName, mine.path, theirs.path);
                }
            }
        }
    }

    /** Reads an index that {@link #write} saved. */
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("fileName"));
                item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                item.downloaded = entry.getBoolean("downloaded");
                item.path = entry.getString("path");
                item.progress = entry.getInt("progress");
                map.items.put(item.fileName, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void write(File file) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                entries.put(new JSONObject().put("fileName", item.fileName).put("state", item.state.name())
                    .put("downloaded", item.downloaded).put("path", item.path).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    private void changed(CacheItem item) {
        if (listener != null) {
            listener.onStatusChanged(item.fileName, item.state);
        }
    }

    /** Deletes the file at path, unless it is the one kept, and reports it. */
    private void release(String key, String path, String kept) {
        File file = new File(path);
        if (path.length() > 0 && !path.equals(kept) && file.exists()) {
            boolean deleted = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDeleteResult(key, path, deleted);
            }
        }
    }
}
