package com.dravitix.md;

import android.app.Application;

/**
 * The app's process: hands its context to {@link NetworkUtils}, whose checks take none.
 */
public class SoundboardApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.appContext = this;
    }
}
