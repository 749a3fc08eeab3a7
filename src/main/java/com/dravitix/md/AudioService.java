package com.dravitix.md;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's playlist in the background.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running instance, if any, for the playlist managers' hooks. */
    private static AudioService running;

    private Playlist playlist;

    /**
     * A playlist manager loaded a playlist: a running service that plays the same playlist takes
     * the loaded copy, on its current track.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && loaded != null && loaded.isSamePlaylist(service.playlist) && !loaded.matches(service.playlist)) {
                    AudioItem current = service.playlist.getCurrentItem();
                    if (current != null) {
                        loaded.setCurrentIndex(loaded.indexOfUri(current.uri));
                    }
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded the given playlist. A running service keeps playing its own copy
     * until a screen hands it the expanded one.
     */
    static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }
}
