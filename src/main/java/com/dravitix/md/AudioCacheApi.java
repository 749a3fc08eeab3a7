package com.dravitix.md;

import android.app.PendingIntent;

/**
 * What the screens ask of the cache of remote tracks. The keys are the tracks' URIs.
 */
public interface AudioCacheApi {
    /** Hears of each change of a track's cache state. */
    interface AudioCacheListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean isAvailable(String key);

    boolean download(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean queueDownload(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setItemDownloaded(String key, boolean downloaded);

    void setItemStatus(String key, CacheItem.CacheState state);

    void setItemProgress(String key, int progress);

    String getCachePath(String key);

    void setCurrentFile(String audioCacheFilename);

    void loadCache(String audioCacheFilename);
}
