package com.dravitix.md;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad helper, whose ad service cannot be had here: it shows no ad and
 * leaves the ad layout empty.
 */
public class AdHelper {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
