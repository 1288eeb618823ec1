/*
 * Reads and writes one saved boolean under a key kept private to this class.
 */
package dranedex.weatherapp.liveforecast.free.news;

import android.content.Context;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;

/**
 * Whether the "today weather news" feature is on (on until the user turns it off).
 */
public class TodayNewsManager {

    private static final String KEY_TODAY_NEWS_ENABLED = "KEY_TODAY_NEWS_ENABLED";

    public static boolean isEnabled(Context context) {
        // The third argument makes a never-saved flag read as true.
        return PreferenceHelper.getBooleanSPR(KEY_TODAY_NEWS_ENABLED, context, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // AppUtils.onOverlayPermissionGranted sets it to true.
        PreferenceHelper.saveBooleanSPR(KEY_TODAY_NEWS_ENABLED, enabled, context);
    }
}
