package com.dravitix.md;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache index registered in {@link AudioCacheService} under a file name to that file of
 * the app's private files, off the main thread, and broadcasts SAVED or ERROR. It is started as a
 * foreground service and shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.dravitix.md.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService shows its notification at once. */
    static void showSavingNotification(Service service) {
        service.startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(service.getString(R.string.status_saving))
            .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showSavingNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                // The service hears ERROR, and the index stays unsaved.
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dravitix.md.AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename));
    }
}
