/*
 * Looks up the framework's own dimension resources by name and converts them to whole pixels for
 * the current display.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.content.Context;

/**
 * Heights of the system bars, read from the system's dimension resources (0 where there is none).
 */
public class DisplayUtils {

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }

    private static int getSystemDimension(Context context, String name) {
        // getIdentifier yields 0 when the framework defines no such dimension, and the check turns
        // that into a height of 0.
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
