package com.dravitix.md;

import android.media.MediaPlayer;

/**
 * The audio service's player for one track; a live stream cannot seek.
 */
public class PlaybackControl {
    public enum PlayerAction { SEEK_TO }

    final MediaPlayer player;
    private final boolean live;

    PlaybackControl(MediaPlayer player, boolean live) {
        this.player = player;
        this.live = live;
    }

    boolean isActionSupported(PlayerAction action) {
        return !live;
    }

    void seekTo(int position) {
        player.seekTo(position);
    }
}
