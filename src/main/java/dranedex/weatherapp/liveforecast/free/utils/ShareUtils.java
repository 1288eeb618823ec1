/*
 * Builds implicit intents for sharing and for the store. shareApp sends a plain-text message
 * through a chooser, while rateApp and openProVersion both go through openStorePage, which tries
 * the store app's market scheme first and falls back to the store's web URL.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dranedex.weatherapp.liveforecast.free.R;

/**
 * Sharing the app and opening its store pages.
 */
public class ShareUtils {

    private static final String STORE_APP_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Lets the user pick an app that sends the app's name and store link.
     */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The message holds the app name on its first line and, on the second, the web store link
        // built from this app's package.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name) + "\n"
                + STORE_APP_URL + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app_via)));
    }

    /**
     * Opens the app's store page, where the user can rate it.
     */
    public static void rateApp(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /**
     * Opens the store page of the pro version, whose package ends in ".pro" instead of ".free".
     */
    public static void openProVersion(Context context) {
        // replaceAll swaps only a trailing ".free", e.g. "a.b.free" becomes "a.b.pro". A package
        // without that ending is left as it is, so the page opened is then this app's own.
        openStorePage(context, context.getPackageName().replaceAll("\\.free$", ".pro"));
    }

    /**
     * The store app when one is installed, the store's web page otherwise.
     */
    private static void openStorePage(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP_URL + packageName)));
        }
    }
}
