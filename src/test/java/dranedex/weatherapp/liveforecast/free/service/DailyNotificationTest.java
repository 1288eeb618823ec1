/*
 * Turns on the daily notification from the settings screen while the device reads 20:00 local
 * time, then fires one scheduled alarm by hand and checks what AlarmService posts. fire sets
 * Robolectric's clock, sends the alarm's PendingIntent and hands the started intent to a service
 * built once, because Robolectric starts no service itself. The time zone is shifted rather than
 * the clock, and it is restored after the test.
 */
package dranedex.weatherapp.liveforecast.free.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.place;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.weather.Currently;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

/**
 * AlarmService takes the hour from System.currentTimeMillis(). Robolectric answers that call from its
 * own clock (set with SystemClock.setCurrentTimeMillis) only in instrumented classes, hence the config.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "dranedex.weatherapp.liveforecast.free.service.AlarmService")
public class DailyNotificationTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The zone as it was before the test, restored in tearDown because TimeZone.setDefault changes
     * it for the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Sends the alarm's intent at the given time and hands the started intent to the service. */
    private void fire(AlarmService service, ScheduledAlarm alarm, long time) throws PendingIntent.CanceledException {
        // AlarmService reads its hour from this clock, through the class's config.
        SystemClock.setCurrentTimeMillis(time);
        // Ensures the next started service is the one this send started.
        shadowOf(context).clearStartedServices();
        alarm.operation.send();
        service.onHandleIntent(shadowOf(context).getNextStartedService());
    }

    @Test
    public void theNoonAlarmPostsThePlacesWeatherOnlyInItsHour() throws Exception {
        PreferenceHelper.saveObjectSPR(place("Paris, France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        // saved at 20:00 on the device's clock, when the day's noon has passed
        long minutes = System.currentTimeMillis() / 60000 % 1440;
        // The offset is ((1200 − minutes + 2160) mod 1440 − 720) minutes, which is always in
        // [−720, 719], so local time is minute 1200, that is 20:00. For 600 the offset is 2760 mod
        // 1440 − 720 = 600, so 10:00 + 10h = 20:00. For 1300 it is 620 − 720 = −100, so 21:40 −
        // 1:40 = 20:00. Adding 2160 keeps the mod argument positive.
        TimeZone.setDefault(new SimpleTimeZone((int) ((1200 - minutes + 2160) % 1440 - 720) * 60000, "evening"));
        SettingActivity form = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The toggle and then Done save the setting and schedule its alarms.
        form.findViewById(R.id.tgNotifi_settings).performClick();
        form.findViewById(R.id.tvDone).performClick();
        // Picks the alarm whose PendingIntent has request code 112; if several match the last one
        // wins, and if none matches noon stays null.
        ScheduledAlarm noon = null;
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == 112) {
                noon = alarm;
            }
        }
        // At 20:00 the day's alarm time has passed, so the alarm lies ahead of now.
        assertTrue(noon.triggerAtTime > System.currentTimeMillis());
        AlarmService service = Robolectric.buildService(AlarmService.class).create().get();

        // Fired exactly at its trigger time, inside the alarm's own hour.
        fire(service, noon, noon.triggerAtTime);
        StandInServiceRule.idleUntil(() -> shadowOf(notifications).getNotification(1100) != null);

        Notification posted = shadowOf(notifications).getNotification(1100);
        assertNotNull(posted);
        Currently now = ApplicationModules.getInstants().getWeatherData(context, 48.8566 + "," + 2.3522).getCurrently();
        assertEquals("Paris, France", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Converts Fahrenheit to rounded Celsius: 68°F gives (68 − 32) / 1.8 = 20, so the text
        // reads "20°C (" followed by the translated summary and ")".
        assertEquals(Math.round((now.getTemperature() - 32) / 1.8) + "\u00b0C (" + AppUtils.translateSummary(now.getSummary(), context) + ")",
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Three hours on, the same intent posts nothing, not even the weather now cached.
        notifications.cancelAll();
        // The same intent three hours later falls outside the alarm's hour, so nothing is posted.
        fire(service, noon, noon.triggerAtTime + 3 * AlarmManager.INTERVAL_HOUR);
        assertNull(shadowOf(notifications).getNotification(1100));
    }
}
