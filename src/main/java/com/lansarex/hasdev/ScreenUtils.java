/*
 * Reads the orientation and the display width in pixels from a context's resources, through static
 * helpers that need no instance.
 */
package com.lansarex.hasdev;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
