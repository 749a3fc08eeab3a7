package com.dravitix.md;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the screens and the cache service, on the application context that
 * {@link SoundboardApplication} hands over when the app starts.
 */
public class NetworkUtils {
    static Context appContext;

    /** A network is connected. */
    public static boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Cached copies can be kept: the app's files folder, where the cache lives, can be written. */
    public static boolean isCacheAllowed() {
        return appContext.getFilesDir().canWrite();
    }

    /** Queued downloads may start: a network is connected. */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
