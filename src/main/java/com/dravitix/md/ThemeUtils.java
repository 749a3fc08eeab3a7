package com.dravitix.md;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme or from a theme style.
 */
public class ThemeUtils {
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource an attribute of the theme points at, or 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context obtainStyle(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The style's primary text colour. */
    public static int getPrimaryColor(Context style) {
        return resolveColor(style, android.R.attr.textColorPrimary);
    }

    /** The style's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryColor(Context style, int fallback) {
        TypedArray a = style.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
