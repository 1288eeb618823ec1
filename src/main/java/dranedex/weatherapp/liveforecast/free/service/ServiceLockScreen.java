/*
 * lockPager doubles as the state: it is non-null exactly while the overlay is in the window
 * manager, and showLockScreen and closeLockScreen test it so neither acts twice. Both receivers
 * live from onCreate to onDestroy. Every way out, whether swipe, broadcast, camera, share, rate or
 * destroy, goes through closeLockScreen.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.LockScreenAdapter;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.ConnectionChecker;
import dranedex.weatherapp.liveforecast.free.utils.ShareUtils;
import dranedex.weatherapp.liveforecast.free.weather.ClickHandler;
import dranedex.weatherapp.liveforecast.free.weather.SwipeCallback;

/**
 * The lock screen's service. Started while the lock-screen setting is on (MainActivity, the lock
 * dialog), it keeps LockScreenReceiver registered for screen-on. The receiver's own start, on
 * screen-on or boot, is the one with the new-task flags: it lays the weather of the first place
 * over everything. Sliding the unlock bar or the unlock broadcast takes it away.
 */
public class ServiceLockScreen extends Service implements ClickHandler, SwipeCallback {

    private WindowManager windowManager;
    private ViewPager lockPager;
    private LockScreenAdapter adapter;
    private final LockScreenReceiver screenOnReceiver = new LockScreenReceiver();
    private final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            closeLockScreen();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Screen-on reaches only receivers registered at run time, which is why the service has to
        // stay alive.
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        // A broadcast with this action removes the overlay from outside the service.
        registerReceiver(unlockReceiver, new IntentFilter("dranedex.weatherapp.liveforecast.free.unlock"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts without the new-task flag only keep the service running; a restart after
        // START_STICKY brings a null intent and shows nothing.
        if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            showLockScreen();
        }
        // Asks the system to recreate the service after killing it, so the screen-on receiver
        // comes back.
        return START_STICKY;
    }

    private void showLockScreen() {
        // A second screen-on while the overlay is up adds nothing.
        if (lockPager != null) {
            return;
        }
        WeatherEntity weather = null;
        String locationName = null;
        // With no saved places both values stay null, and the adapter receives null weather and
        // name.
        List<Address> addresses = ApplicationModules.getAddressList(this);
        if (!addresses.isEmpty()) {
            Address address = addresses.get(0);
            locationName = address.getFormatted_address();
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                // The key is built the same way NotificationService stores weather, so the cached
                // entry is found.
                weather = ApplicationModules.getInstants().getWeatherData(this, AppUtils.buildLocationKey(
                        address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()));
            }
        }
        lockPager = new ViewPager(this);
        // The service goes in as context and, as ClickHandler and SwipeCallback, receives the
        // page's button taps and unlock swipes.
        adapter = new LockScreenAdapter(this, weather, locationName, this, null, this,
                new ConnectionChecker(this), lockPager);
        lockPager.setAdapter(adapter);
        // A full-screen, opaque window drawn over other apps, which needs the overlay permission
        // AppUtils checks for.
        windowManager.addView(lockPager, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.OPAQUE));
    }

    private void closeLockScreen() {
        if (lockPager != null) {
            // Stops the adapter's time updates before its pages are torn down.
            adapter.unregisterTimeReceiver();
            // Destroying the pages unregisters the adapter from BannerHolder's observers.
            lockPager.setAdapter(null);
            windowManager.removeView(lockPager);
            // Cleared last, so the next screen-on can show the overlay again.
            lockPager = null;
        }
    }

    /**
     * Closes the lock screen so that the app the intent opens can be seen.
     */
    private void openOverLockScreen(Intent intent) {
        // Closing first keeps the overlay from covering the activity about to open.
        closeLockScreen();
        // The new-task flag is required to start an activity from a service.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void handleClick(View view, boolean isChecked) {
        // Ids other than these three are ignored.
        switch (view.getId()) {
            case R.id.iv_camera_lock:
                openOverLockScreen(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                break;
            case R.id.iv_share_details_lock:
                // A plain-text share of the app's name and its store page, offered through a
                // chooser.
                Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n"
                                + "https://play.google.com/store/apps/details?id=" + getPackageName());
                openOverLockScreen(Intent.createChooser(share, getString(R.string.share_app_via)));
                break;
            case R.id.iv_rate_details_lock:
                // Closed before rating, as with the camera and share buttons.
                closeLockScreen();
                ShareUtils.rateApp(this);
                break;
        }
    }

    /**
     * A touch on the unlock bar keeps the pager from turning the page meanwhile.
     */
    @Override
    public void onSwipeStart() {
        // Null once the overlay is closed; then there is no pager to hold.
        if (lockPager != null) {
            lockPager.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public void onSwipeEnd() {
        closeLockScreen();
    }

    @Override
    public void onDestroy() {
        // Removing the overlay first means a stopped service never leaves its window behind.
        closeLockScreen();
        unregisterReceiver(screenOnReceiver);
        // Both were registered in onCreate; they are released here so they do not outlive the
        // service.
        unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
