/*
 * Answers permission questions for a context passed on each call, so the one shared instance from
 * getInstance holds no context of its own. Each check is a plain runtime-permission lookup that
 * returns true only when the permission is granted.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Tells what the app may read of the device's state.
 */
public class ConnectivityHelper {

    /**
     * Whether the device's location may be used (the location permission granted).
     */
    public boolean canUseLocation(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static ConnectivityHelper instance;

    /**
     * Creates the single instance lazily on first use; synchronized so that two threads calling at
     * once still get the same object.
     */
    public static synchronized ConnectivityHelper getInstance() {
        if (instance == null) {
            instance = new ConnectivityHelper();
        }
        return instance;
    }

    /**
     * Whether the call state may be read (READ_PHONE_STATE granted).
     */
    public boolean canReadPhoneState(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
