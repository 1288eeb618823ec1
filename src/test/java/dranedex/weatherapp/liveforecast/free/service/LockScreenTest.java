/*
 * Shows the weather lock screen as an overlay window and checks what it shows and how it goes
 * away. setUp fetches real weather for a saved Paris from the rule's server, caches it, and allows
 * overlays. armAndTurnScreenOn starts ServiceLockScreen as the app would, sends screen-on, and
 * drives the service start that the screen-on receiver asks for. Every service built is kept in
 * services and destroyed in tearDown, and the time zone a test shifts is restored there too.
 * windows() lists the views added through the window manager, the first being the lock screen.
 */
package dranedex.weatherapp.liveforecast.free.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.place;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.utility.UtilsLib;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.NetworkCallback;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.network.WeatherFetcher;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;
import dranedex.weatherapp.liveforecast.free.weather.UnlockBar;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The weather setUp fetched and cached; the tests compare the overlay's texts with it.
     */
    private WeatherEntity parisWeather;
    private final List<ServiceController<ServiceLockScreen>> services = new ArrayList<>();
    private final TimeZone zone = TimeZone.getDefault();

    /** A saved place whose weather the app has fetched from the stand-in and cached. */
    @Before
    public void setUp() throws Exception {
        Preference.addAddress(context, place("Paris, France", 48.8566, 2.3522));
        // A one-slot array, because the anonymous callback can only write through a final
        // reference.
        final String[] reply = new String[1];
        new WeatherFetcher(new NetworkCallback() {
            @Override
            public void onSuccess(RequestType type, String response, String extra) {
                reply[0] = response;
            }

            @Override
            public void onError(RequestType type, int code, String message) {
            }
        }).fetchWeatherIfOlderThanHalfHour(48.8566, 2.3522, 0);
        // Waits until the rule's server has answered.
        StandInServiceRule.idleUntil(() -> reply[0] != null);
        parisWeather = AppUtils.parseWeatherEntity(reply[0]);
        // Stored under the key the app builds for this place, so the lock screen reads it from the
        // cache.
        ApplicationModules.getInstants().saveWeatherData(context, AppUtils.buildLocationKey(48.8566, 2.3522), parisWeather);
        // Without overlay permission the service adds no window, as
        // withTheSettingOffOrWithoutOverlayPermissionNothingShows checks.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Destroyed as the system would, so that no lock screen outlives its test. */
    @After
    public void tearDown() {
        for (ServiceController<ServiceLockScreen> service : services) {
            service.destroy();
        }
        // Restores the zone that the settings-dialog test shifts.
        TimeZone.setDefault(zone);
    }

    private void startLockService(Intent intent) {
        // Robolectric runs no service by itself, so create and one start command are driven here.
        services.add(Robolectric.buildService(ServiceLockScreen.class, intent).create().startCommand(0, 0));
    }

    private List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** The lock service armed as MainActivity starts it, then the screen turned on. */
    private void armAndTurnScreenOn() {
        startLockService(new Intent(context, ServiceLockScreen.class));
        // A start with no screen-on event yet shows nothing.
        assertTrue(windows().isEmpty());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Delivers the broadcast to its receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric runs no service by itself: the start the receiver asked for is driven here.
        Intent started = shadowOf(context).getNextStartedService();
        if (started != null) {
            startLockService(started);
        }
        // Advances the main looper by 500 ms, so tasks the service posts with a delay run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private String text(int id) {
        return ((TextView) windows().get(0).findViewById(id)).getText().toString();
    }

    /**
     * Drags the bar's thumb by a fraction of its width (1 = past its end) and lets go. The events go
     * to the bar itself: ViewPager 1.1.0's own touch handling calls EdgeEffectCompat.getDistance,
     * which the build's androidx.core 1.6.0 lacks (1.7.0 has it).
     */
    private void drag(UnlockBar bar, float fraction) {
        // The touches follow the bar's vertical middle, starting at its left padding.
        float y = bar.getHeight() / 2f;
        float startX = bar.getPaddingLeft();
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, startX, y, 0));
        float x = startX;
        for (int step = 1; step <= 10; step++) {
            // Ten moves 20 ms apart: with fraction 1 the last one lands at startX + width + 40,
            // that is 40 px past the bar, and with 0.5 at half that distance.
            x = startX + (bar.getWidth() + 40) * fraction * step / 10;
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Released where the last move ended, 300 ms after the press.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenOnShowsThePlacesWeatherAndTheTime() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // Read before arming, so a minute that turns during the test still matches one of the two
        // times.
        String before = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");

        armAndTurnScreenOn();

        assertEquals(1, windows().size());
        // The overlay is added as a system-alert window.
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).type);
        assertEquals("Paris, France", text(R.id.tv_address_lock));
        // The cached temperature is in Fahrenheit, and the screen shows it as whole Celsius.
        assertEquals(Math.round(AppUtils.fahrenheitToCelsius(parisWeather.getCurrently().getTemperature())),
                Integer.parseInt(text(R.id.tv_temperature_lock)));
        assertEquals(AppUtils.translateSummary(parisWeather.getCurrently().getSummary(), context), text(R.id.tv_summary_lock));
        String clock = text(R.id.tv_time_hour_lock);
        assertTrue(clock, clock.equals(before) || clock.equals(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm")));
        // the minute tick MainActivity's receiver hands on redraws the clock, here in a 12-hour format chosen meanwhile
        assertEquals("", text(R.id.tv_type_time_lock_home));
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        BannerHolder.timeTickHandler.onTimeTick();
        // The pattern "a" gives the AM/PM marker.
        assertEquals(UtilsLib.getDateTime(System.currentTimeMillis(), "a"), text(R.id.tv_type_time_lock_home));
        // the second page: the details of the same place
        assertEquals("Paris, France", text(R.id.tv_name_lock));
        // Humidity is stored as a fraction: 0.63 shows as "63 %".
        assertEquals(Math.round(parisWeather.getCurrently().getHumidity() * 100) + " %", text(R.id.tvHumidityLock));
    }

    @Test
    public void slidingTheUnlockBarToTheEndRemovesTheOverlay() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        armAndTurnScreenOn();
        UnlockBar bar = windows().get(0).findViewById(R.id.iv_unlock);

        // Half way is not enough: the bar springs back to 0 and the overlay stays.
        drag(bar, 0.5f);
        assertEquals(1, windows().size());
        assertEquals(0, bar.getProgress());

        // Dragging past the end removes the window.
        drag(bar, 1f);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theSettingsDialogTogglesTheDailyNotificationAndDoneUnlocks() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        armAndTurnScreenOn();
        windows().get(0).findViewById(R.id.iv_setting_lock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // turned on at 20:00 on the device's clock, when the day's three times have passed
        long minutes = System.currentTimeMillis() / 60000 % 1440;
        // The same shift as in DailyNotificationTest: local time becomes 20:00 whatever the UTC
        // time is.
        TimeZone.setDefault(new SimpleTimeZone((int) ((1200 - minutes + 2160) % 1440 - 720) * 60000, "evening"));

        dialog.findViewById(R.id.tg_notifi_screen_menu).performClick();
        // The setting is stored as the string "true".
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        // one alarm for each of AlarmService's hours 6, 12 and 18, each first due tomorrow
        List<Integer> hours = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Each alarm's intent carries its hour in HOUR_OF_DAY; -1 would mean the extra is
            // missing.
            hours.add(shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1));
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }
        Collections.sort(hours);
        assertEquals(Arrays.asList(6, 12, 18), hours);
        dialog.findViewById(R.id.tg_notifi_screen_menu).performClick();
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        // Toggling off cancels all three alarms.
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

        // Done both closes the dialog and removes the overlay.
        dialog.findViewById(R.id.tvDoneLock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(windows().isEmpty());
    }

    @Test
    public void withTheSettingOffOrWithoutOverlayPermissionNothingShows() {
        // With KEY_LOCK_SCREEN unset, the service stops itself and adds no window.
        armAndTurnScreenOn();
        assertTrue(windows().isEmpty());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        // With the setting on but overlays not allowed, there is still no window.
        ShadowSettings.setCanDrawOverlays(false);
        armAndTurnScreenOn();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void theLockChoiceSurvivesTheHomeScreensStart() throws Exception {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the home screen's start-up work run; the lock choice must survive it.
        StandInServiceRule.settle(30);

        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        Intent started;
        boolean lockStarted = false;
        // Drains every started service, noting whether any of them was ServiceLockScreen.
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            lockStarted |= ServiceLockScreen.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(lockStarted);
    }
}
