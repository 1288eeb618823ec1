/*
 * Keeps one shared instance: isRunning asks AppUtils whether ServiceLockScreen is running, and
 * start asks the system to start it with an explicit intent.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.content.Context;
import android.content.Intent;

import dranedex.weatherapp.liveforecast.free.service.ServiceLockScreen;

/**
 * Starts the lock-screen service and tells whether it runs.
 */
public class LockScreenHelper {

    private static LockScreenHelper instance;

    public static synchronized LockScreenHelper getInstance() {
        if (instance == null) {
            instance = new LockScreenHelper();
        }
        return instance;
    }

    public boolean isRunning(Context context) {
        return AppUtils.isServiceRunning(context, ServiceLockScreen.class);
    }

    public void start(Context context) {
        // Starting a service that already runs delivers another start request to it rather than
        // creating a second instance.
        context.startService(new Intent(context, ServiceLockScreen.class));
    }
}
