package com.dravitix.md;

import android.content.Context;

/**
 * The app's name, for the share text.
 */
public class AppInfo {
    /** The string resource of the app's label, or 0 when the label is not a resource. */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int id) {
        return id != 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
