// Stand-in for the maker's in-house rate library (com.lib.rate, not served by any registry): counts
// launches and, when due, asks the user to rate the app in a dialog over the calling activity.
package com.lib.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.center.lib.RateDialogActivity;
import com.center.lib.RateDialogState;

public final class RateHelper {

    private static final String KEY_FIRST_TIME = "first_time";
    private static final String KEY_LATER_COUNT = "later_count";
    private static final String KEY_LATER_TIME = "later_time";
    private static final String KEY_DONE = "done";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private RateHelper() {
    }

    /**
     * Counts one launch (RateDialogActivity.KEY_COUNT) and shows the rate dialog once
     * launchesUntilPrompt launches and daysUntilPrompt days have passed since the first launch,
     * or, after "Later", launchesUntilRemind launches and daysUntilRemind days since then. -1 drops
     * that condition. After "Rate now" or "No thanks" it never shows again. Closing the dialog in
     * any way sets RateDialogState dismissed. Returns whether the dialog was shown.
     */
    public static boolean showRateDialog(final Activity activity, int launchesUntilPrompt, int daysUntilPrompt,
                                         int launchesUntilRemind, int daysUntilRemind) {
        final SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(RateDialogActivity.PREFS_NAME, Context.MODE_PRIVATE);
        final int count = prefs.getInt(RateDialogActivity.KEY_COUNT, 0) + 1;
        final long now = System.currentTimeMillis();
        prefs.edit().putInt(RateDialogActivity.KEY_COUNT, count)
                .putLong(KEY_FIRST_TIME, prefs.getLong(KEY_FIRST_TIME, now)).apply();
        if (prefs.getBoolean(KEY_DONE, false)) {
            return false;
        }
        boolean later = prefs.contains(KEY_LATER_COUNT);
        int launches = count - prefs.getInt(KEY_LATER_COUNT, 0);
        long days = (now - prefs.getLong(later ? KEY_LATER_TIME : KEY_FIRST_TIME, now)) / DAY_MILLIS;
        if (launches < (later ? launchesUntilRemind : launchesUntilPrompt)
                || days < (later ? daysUntilRemind : daysUntilPrompt)) {
            return false;
        }

        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy using this app, would you take a moment to rate it? Thanks for your support!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONE, true).apply();
                    openStorePage(activity);
                })
                .setNeutralButton("Later", (dialog, which) ->
                        prefs.edit().putInt(KEY_LATER_COUNT, count).putLong(KEY_LATER_TIME, now).apply())
                .setNegativeButton("No thanks", (dialog, which) ->
                        prefs.edit().putBoolean(KEY_DONE, true).apply())
                .setOnDismissListener(dialog -> RateDialogState.setDismissed(true))
                .show();
        return true;
    }

    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
