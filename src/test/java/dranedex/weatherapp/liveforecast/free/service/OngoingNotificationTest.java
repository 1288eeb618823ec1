/*
 * Drives the ongoing temperature notification end to end under Robolectric. The settings form's
 * toggle is flipped and saved, and the alarm or start intent this produces is followed into
 * NotificationService. The notification posted under NotificationService.NOTIFICATION_ID is then
 * read back from the shadow NotificationManager. Each test adds Paris first, so the service has a
 * place to report, and StandInServiceRule answers the weather requests. Checks go through
 * ongoing(), which returns null whenever no such notification is showing.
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
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;

@RunWith(RobolectricTestRunner.class)
public class OngoingNotificationTest {

    /**
     * The rule's service answers the app's weather requests; both tests need a successful fetch
     * before a notification can be posted.
     */
    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() {
        // Paris is added with the same coordinates the title test later joins into the cache key
        // "48.8566,2.3522", so the temperature read back is the one the service fetched.
        Preference.addAddress(context, place("Paris, France", 48.8566, 2.3522));
    }

    /** Flips the ongoing toggle on the first-run form and taps Done. */
    private void flipOngoingAndSave() {
        SettingActivity form = Robolectric.buildActivity(SettingActivity.class).setup().get();
        form.findViewById(R.id.tg_notifi_second_settings).performClick();
        form.findViewById(R.id.tvDone).performClick();
    }

    /** Runs the service as Android would for this start, then lets the looper run. */
    private void runService(Intent start) throws Exception {
        // A null start means the app queued no service start; the component check makes sure the
        // intent is for NotificationService and not another service.
        assertNotNull(start);
        assertEquals(NotificationService.class.getName(), start.getComponent().getClassName());
        // Built with the given intent, so onStartCommand sees the same action and extras Android
        // would deliver.
        Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 0);
        StandInServiceRule.settle(10);
    }

    private Notification ongoing() {
        // Looks up by the service's own id, so this returns null until the service posts and again
        // after it cancels.
        return shadowOf(notifications).getNotification(NotificationService.NOTIFICATION_ID);
    }

    @Test
    public void turningItOnPostsThePlacesTemperature() throws Exception {
        flipOngoingAndSave();

        // Saving with the toggle on must leave a repeating alarm; its interval is checked as half
        // an hour before its PendingIntent is sent by hand, as the alarm would when it goes off.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm.interval);
        alarm.operation.send();
        runService(shadowOf(context).getNextStartedService());
        StandInServiceRule.idleUntil(() -> ongoing() != null);
        assertNotNull(ongoing());

        // Reads the cached forecast by its "lat,lng" key, here "48.8566,2.3522"; the cached
        // temperature is in Fahrenheit.
        double fahrenheit = ApplicationModules.getInstants().getWeatherData(context, 48.8566 + "," + 2.3522)
                .getCurrently().getTemperature();
        String title = ongoing().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        // Rebuilds the expected title: 68 °F gives (68 − 32) / 1.8 = 20, so the title must be
        // "20°C  Paris, France", with two spaces before the place.
        assertEquals(Math.round((fahrenheit - 32) / 1.8) + "\u00b0C  Paris, France", title);
        assertTrue((ongoing().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test
    public void turningItOffRemovesIt() throws Exception {
        // Starts from the on state, so the single flip on the form below turns the notification
        // off; the test relies on the form taking its toggle state from this key.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, context);
        runService(new Intent(context, NotificationService.class));
        StandInServiceRule.idleUntil(() -> ongoing() != null);
        assertNotNull(ongoing());

        flipOngoingAndSave();
        // The save with the toggle off must start the service again, and that run must cancel the
        // notification.
        runService(shadowOf(context).getNextStartedService());

        assertNull(ongoing());
    }
}
