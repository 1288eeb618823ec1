/*
 * Decides on each broadcast whether the lock-screen service should run. When phone state may be
 * read, it first updates the in-call and ringing flags from TelephonyManager. It then starts
 * ServiceLockScreen anew only for screen-on or boot, with overlay permission, no call and the
 * KEY_LOCK_SCREEN preference set. Every other case stops the lock screen.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.utility.DebugLog;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.ConnectivityHelper;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Both flags are set from the call state read in onReceive. When phone state cannot be read
     * they keep their earlier values, which are false on a new instance.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isInCall = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();


    @Override
    public void onReceive(Context context, Intent intentIn) {
        String action = intentIn.getAction();


        if (ConnectivityHelper.getInstance().canReadPhoneState(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            switch (tm.getCallState()) {

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isInCall = true;
                    isRinging = false;
                    break;

                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    // Ringing leaves isInCall as it was.
                    isRinging = true;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isInCall = false;
                    break;
            }
        }

        // The lock screen is only shown on screen-on or boot while no call is active
        if (AppUtils.hasOverlayPermission(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !isInCall && !isRinging && preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {

            try {
                Intent lockScreenIntent = new Intent(context, ServiceLockScreen.class);
                // The service is stopped before it is started, so it begins from a new instance
                // instead of only getting another start command.
                context.stopService(lockScreenIntent);
                lockScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockScreenIntent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

        } else {
            // Reached for any other action, such as screen off. Also reached for screen-on while a
            // call is active or ringing, or when the preference is off.
            AppUtils.stopLockScreen(context);
        }


    }
}
