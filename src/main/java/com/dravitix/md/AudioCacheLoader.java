package com.dravitix.md;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a saved cache index from the app's private files, off the main thread, puts it in
 * {@link AudioCacheService}'s registry under its file name and broadcasts LOADED, FILE_NOT_FOUND
 * or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.dravitix.md.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(filename);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dravitix.md.AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename)
            .putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
    }
}
