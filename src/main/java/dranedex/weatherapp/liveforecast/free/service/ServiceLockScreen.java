package dranedex.weatherapp.liveforecast.free.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The lock screen's service: MainActivity starts it while the lock-screen setting is on and stops it
 * when it is turned off. What it shows comes with the lock screen itself.
 */
public class ServiceLockScreen extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
