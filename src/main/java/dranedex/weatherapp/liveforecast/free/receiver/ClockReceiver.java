/*
 * Logs each broadcast it receives and refreshes the app's widgets through AppUtils.updateWidgets,
 * keeping no state of its own.
 */
package dranedex.weatherapp.liveforecast.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;

import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        DebugLog.logd("ON_TICKK");
        AppUtils.updateWidgets(context);

    }
}
