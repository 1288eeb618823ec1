/*
 * Wraps a context so callers can ask, any number of times, whether the system currently lets the
 * app post notifications, through NotificationManagerCompat.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Tells whether the app may post notifications (the user can turn them off in the system settings).
 */
public class ConnectionChecker {

    private Context context;

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
