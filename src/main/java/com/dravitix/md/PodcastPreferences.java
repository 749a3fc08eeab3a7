package com.dravitix.md;

import android.content.Context;

/**
 * The audio settings the screens read when they start.
 */
public class PodcastPreferences {
    /** The app has one player type: the audio service streams every track. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
