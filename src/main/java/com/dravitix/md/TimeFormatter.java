package com.dravitix.md;

import java.util.Locale;

/**
 * Formats a track position or length for the player bar.
 */
public class TimeFormatter {
    /** "m:ss", or "h:mm:ss" from an hour on; a negative time is "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
