package com.sollario.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen.
 */
public class DeviceUtils {

    /**
     * Screen size in pixels as {width, height}, in the current orientation.
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /** True for an extra-large screen (a 10" tablet). */
    public static boolean isXLargeTablet(Context context) {
        return getScreenLayoutSize(context) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /** True for a small or normal screen, i.e. not a tablet. */
    public static boolean isPhone(Context context) {
        return getScreenLayoutSize(context) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static int getScreenLayoutSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
