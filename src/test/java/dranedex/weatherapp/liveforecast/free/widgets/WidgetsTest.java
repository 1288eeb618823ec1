/*
 * Checks what each widget kind draws and how widgets react to taps, clock ticks and an empty place
 * list. Each test places widgets through the shadow AppWidgetManager and waits until the address
 * view has text, the sign of a first drawing, before reading view texts and visibility through
 * WidgetTestHost. setUp installs the host, adds Paris then Oslo and caches the weather of both, so
 * widgets draw from the cache without waiting on a fetch. Expected values come from the cached
 * Paris entity and from the current time formatted in the default locale.
 */
package dranedex.weatherapp.liveforecast.free.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.startHome;
import static dranedex.weatherapp.liveforecast.free.service.WidgetTestHost.shown;
import static dranedex.weatherapp.liveforecast.free.service.WidgetTestHost.text;
import static dranedex.weatherapp.liveforecast.free.service.WidgetTestHost.view;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.receiver.ClockReceiver;
import dranedex.weatherapp.liveforecast.free.service.WidgetTestHost;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTestHost.RecordingJobScheduler.class)
public class WidgetsTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    /**
     * The cached Paris entity; tests take expected temperatures, summary and details from it.
     */
    private WeatherEntity paris;

    @Before
    public void setUp() throws Exception {
        // install comes first, so jobs recorded earlier are cleared and the providers are rewired
        // before any widget is created.
        WidgetTestHost.install(context);
        WidgetTestHost.addPlace(context, "Paris, France", 48.8566, 2.3522);
        WidgetTestHost.addPlace(context, "Oslo, Norway", 59.9139, 10.7522);
        // Caching both places lets a widget stepped to Oslo draw without a fetch.
        paris = WidgetTestHost.cacheWeather(context, 48.8566, 2.3522);
        WidgetTestHost.cacheWeather(context, 59.9139, 10.7522);
    }

    /** Places a widget of the kind on the home screen and waits for its first drawing. */
    private int place(Class<? extends AppWidgetProvider> kind, int layout) throws Exception {
        final int id = shadowOf(manager).createWidget(kind, layout);
        StandInServiceRule.idleUntil(() -> text(context, id, R.id.tv_address_widget).length() > 0);
        return id;
    }

    private static String now(String pattern) {
        // Formats the current time in the default locale, the same way each clock assertion
        // expects the widget's text.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    private static long celsius(double fahrenheit) {
        // Rounds the Fahrenheit value to a whole degree before converting and rounds the result,
        // so 71.6 enters fahrenheitToCelsius as 72.
        return Math.round(AppUtils.fahrenheitToCelsius(Math.round(fahrenheit)));
    }

    @Test
    public void theWidgetShowsTheFirstPlacesClockDateAndWeather() throws Exception {
        int id = place(WidgetProvider.class, R.layout.view_widget);

        // With no 12-hour preference set, the clock is in 24-hour form, e.g. "14:05".
        assertEquals(now("HH:mm"), text(context, id, R.id.tv_date_time));
        // The day text begins with the short weekday and a space, e.g. "Mon ".
        assertTrue(text(context, id, R.id.tv_day_widget).startsWith(now("EEE") + " "));
        assertEquals("Paris, France", text(context, id, R.id.tv_address_widget));
        assertEquals(AppUtils.translateSummary(paris.getCurrently().getSummary(), context),
                text(context, id, R.id.tv_summary_widget));
        assertEquals(String.valueOf(celsius(paris.getCurrently().getTemperature())), text(context, id, R.id.tv_temperature_widget));
        // On this layout the unit text is the literal "O C".
        assertEquals("O C", text(context, id, R.id.tv_temperature_type));
        // The plain widget hides the arrows that step between places.
        assertFalse(shown(context, id, R.id.iv_next_widget));
    }

    @Test
    public void theSeeThroughWidgetShowsTheWeatherAndItsArrows() throws Exception {
        int id = place(WidgetProviderTrans.class, R.layout.view_widget_trans);

        assertEquals("Paris, France", text(context, id, R.id.tv_address_widget));
        assertEquals(String.valueOf(celsius(paris.getCurrently().getTemperature())), text(context, id, R.id.tv_temperature_widget));
        // Both arrows show on the see-through layout.
        assertTrue(shown(context, id, R.id.iv_next_widget));
        assertTrue(shown(context, id, R.id.iv_previous_widget));
    }

    @Test
    public void theNewSeeThroughWidgetShowsTheChosenUnit() throws Exception {
        // Both preferences are stored as the string "true", not as booleans.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        int id = place(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);

        // With KEY_FORMAT_TIME_12H set, the clock reads e.g. "02:05 PM".
        assertEquals(now("hh:mm a"), text(context, id, R.id.tv_date_time));
        assertEquals("Paris, France", text(context, id, R.id.tv_address_widget));
        // In Fahrenheit the cached value is only rounded, so 71.6 shows as "72" with no
        // conversion.
        assertEquals(String.valueOf(Math.round(paris.getCurrently().getTemperature())), text(context, id, R.id.tv_temperature_widget));
        assertEquals("O F", text(context, id, R.id.tv_temperature_type));
    }

    @Test
    public void theBigWidgetShowsTheDetailsAndSixHours() throws Exception {
        int id = place(KWidgetProvider.class, R.layout.layout_kwidget);

        assertEquals("Paris, France", text(context, id, R.id.tv_address_widget));
        assertEquals(celsius(paris.getCurrently().getTemperature()) + "", text(context, id, R.id.tv_temperature_widget));
        // Humidity is cached as a fraction, so 0.73 must show as "73%".
        assertEquals(Math.round(paris.getCurrently().getHumidity() * 100) + "%", text(context, id, R.id.hudimity));
        // Only the unit suffix is checked for precipitation.
        assertTrue(text(context, id, R.id.precipitation).endsWith(" mm"));
        assertEquals(paris.getCurrently().getUvIndex(), text(context, id, R.id.uv_index));
        // Today's min and max come from the first daily entry, both converted with the same
        // rounding as celsius.
        DataDay today = paris.getDaily().getData().get(0);
        assertEquals(celsius(today.getTemperatureMin()) + "°C", text(context, id, R.id.min_temp));
        assertEquals(celsius(today.getTemperatureMax()) + "°C", text(context, id, R.id.max_temp));
        int[] times = {R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        int[] temps = {R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};
        // The six hourly slots take the first six hourly entries in order.
        for (int i = 0; i < 6; i++) {
            double hourF = paris.getHourly().getData().get(i).getTemperature();
            // Unlike celsius, the hourly value is converted without rounding first, so 71.6 goes
            // straight into fahrenheitToCelsius.
            assertEquals(Math.round(AppUtils.fahrenheitToCelsius(hourF)) + "°C", text(context, id, temps[i]));
            // Each time label has five characters, as in "14:00".
            assertEquals(5, text(context, id, times[i]).length());
        }
    }

    @Test
    public void severalWidgetsEachStepThroughThePlacesOnTheirOwn() throws Exception {
        // Two widgets of one provider are created in one call, so a single update covers both ids.
        final int[] ids = shadowOf(manager).createWidgets(WidgetProviderTrans.class, R.layout.view_widget_trans, 2);
        StandInServiceRule.idleUntil(() -> text(context, ids[0], R.id.tv_address_widget).length() > 0
                && text(context, ids[1], R.id.tv_address_widget).length() > 0);
        assertEquals("Paris, France", text(context, ids[0], R.id.tv_address_widget));
        assertEquals("Paris, France", text(context, ids[1], R.id.tv_address_widget));

        // Only the second widget is tapped; the first must keep Paris, so each widget holds its
        // own place index.
        view(context, ids[1]).findViewById(R.id.iv_next_widget).performClick();
        StandInServiceRule.idleUntil(() -> text(context, ids[1], R.id.tv_address_widget).startsWith("Oslo"));
        assertEquals("Oslo, Norway", text(context, ids[1], R.id.tv_address_widget));
        assertEquals("Paris, France", text(context, ids[0], R.id.tv_address_widget));

        // With two places, next from Oslo wraps round to Paris.
        view(context, ids[1]).findViewById(R.id.iv_next_widget).performClick();
        StandInServiceRule.idleUntil(() -> text(context, ids[1], R.id.tv_address_widget).startsWith("Paris"));
        assertEquals("Paris, France", text(context, ids[1], R.id.tv_address_widget));

        // Previous from Paris wraps back to the last place, Oslo.
        view(context, ids[1]).findViewById(R.id.iv_previous_widget).performClick();
        StandInServiceRule.idleUntil(() -> text(context, ids[1], R.id.tv_address_widget).startsWith("Oslo"));
        assertEquals("Oslo, Norway", text(context, ids[1], R.id.tv_address_widget));
    }

    @Test
    public void everyWidgetOfOneUpdateIsDrawn() throws Exception {
        Class<?>[] kinds = {WidgetProvider.class, NewWidgetProviderTrans.class, KWidgetProvider.class};
        int[] layouts = {R.layout.view_widget, R.layout.view_widget_new_trans, R.layout.layout_kwidget};
        for (int i = 0; i < kinds.length; i++) {
            // The cast is unchecked because the array holds plain classes; every entry is an
            // AppWidgetProvider.
            final int[] ids = shadowOf(manager).createWidgets((Class<? extends AppWidgetProvider>) kinds[i], layouts[i], 2);
            // Waits on the second id and then checks both, so an update that drew only one of the
            // ids leaves the other blank and fails.
            StandInServiceRule.idleUntil(() -> text(context, ids[1], R.id.tv_address_widget).length() > 0);
            assertEquals("Paris, France", text(context, ids[0], R.id.tv_address_widget));
            assertEquals("Paris, France", text(context, ids[1], R.id.tv_address_widget));
        }
    }

    @Test
    public void aTapOpensTheAppAtTheWidgetsPlace() throws Exception {
        // The test relies on this preference for the home screen to open at the widget's place.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        final int id = place(WidgetProviderTrans.class, R.layout.view_widget_trans);
        // Steps the widget to Oslo, so the tap below must carry Oslo and not the first place.
        view(context, id).findViewById(R.id.iv_next_widget).performClick();
        StandInServiceRule.idleUntil(() -> text(context, id, R.id.tv_address_widget).startsWith("Oslo"));

        // The tap starts SettingActivity first; it is built with that exact intent so its extras
        // reach it, and the home activity it starts next is followed.
        view(context, id).findViewById(R.id.ll_widget).performClick();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), tap.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, tap).setup().get();
        Intent home = shadowOf(settings).getNextStartedActivity();
        MainActivity main = startHome(home);

        // Oslo in the title shows the widget's place survived both activity starts.
        assertEquals("Oslo, Norway", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void withNoPlaceTheEmptyLayoutShows() throws Exception {
        // Removing both places by name leaves none to show.
        Preference.removeAddressInDB(context, "Paris, France");
        Preference.removeAddressInDB(context, "Oslo, Norway");

        int id = shadowOf(manager).createWidget(KWidgetProvider.class, R.layout.layout_kwidget);
        // No address text will appear, so the main looper is idled once instead of waiting on a
        // condition.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(view(context, id).findViewById(R.id.ll_widget_empty));
        // The empty layout still shows the clock, in 24-hour form.
        assertEquals(now("HH:mm"), text(context, id, R.id.tv_time_widget_empty));
    }

    @Test
    public void aMinuteTickRedrawsTheClock() throws Exception {
        final int id = place(WidgetProvider.class, R.layout.view_widget);
        assertEquals(now("HH:mm"), text(context, id, R.id.tv_date_time));
        // a redraw shows the 12-hour clock chosen meanwhile
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);

        // The minute tick is broadcast to the whole app; the wait below ends only once the widget
        // is redrawn with the new format.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        StandInServiceRule.idleUntil(() -> text(context, id, R.id.tv_date_time).equals(now("hh:mm a")));

        assertEquals(now("hh:mm a"), text(context, id, R.id.tv_date_time));
    }

    @Test
    public void unregisteringTheClockRemovesTheRegisteredReceiver() {
        // Called directly with no registration earlier in this test; the loop then checks that no
        // ClockReceiver remains among the application's receivers.
        WidgetStateStore.unregisterClockReceiver(context);

        for (ShadowApplication.Wrapper wrapper : shadowOf((Application) context).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof ClockReceiver);
        }
    }
}
