/*
 * Robolectric tests for the detail screens opened from the home page for Paris: the hours ahead,
 * the daily list and a single day's hours. They also check that back returns to the home screen.
 * Expected values come from the weather the app cached, or from the rule's service directly,
 * rather than from fixed numbers. Each tap is followed by a settle before any view is read. The
 * last test holds back the main looper to check that a reply arriving after back changes nothing.
 */
package dranedex.weatherapp.liveforecast.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.pageOnScreen;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.rememberSetupAndSaveParis;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.startHome;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.fragments.DayDetailFragment;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /**
     * server.service gives the base URL that the day test fetches from and that the failure test
     * switches weather.api.url back to.
     */
    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts with the first-run form marked done and Paris saved, so the home
        // screen opens straight onto Paris.
        rememberSetupAndSaveParis(context);
    }

    /**
     * The key is built from the same coordinates that setUp saved, so this reads the cached
     * weather for the page under test.
     */
    private WeatherEntity cachedWeather() {
        return ApplicationModules.getInstants().getWeatherData(context, AppUtils.buildLocationKey(48.8566, 2.3522));
    }

    /** Taps the row at position of a list on the page on screen. */
    private void tapRow(MainActivity home, int listId, int position) throws InterruptedException {
        ((RecyclerView) pageOnScreen(home).findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
        // The caller reads the detail screen only after this settle, once the screen the tap opens
        // is in place.
        StandInServiceRule.settle(5);
    }

    private View detailScreen(MainActivity home) {
        // The detail screen is whatever fragment fills R.id.fragment_container. Once back has
        // returned home there is none, so calling this then fails with a NullPointerException.
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The settle lets the back step's fragment transaction run first. Home counts as shown when
     * the container is empty and both the pager and the option bar are visible again.
     */
    private void assertHomeShown(MainActivity home) throws InterruptedException {
        StandInServiceRule.settle(5);
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(View.VISIBLE, home.getPager().getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_option_home).getVisibility());
    }

    private static long celsius(double fahrenheit) {
        // Math.round on a double returns a long, which is why the rows' texts are parsed with
        // Long.parseLong before comparing.
        return Math.round(AppUtils.fahrenheitToCelsius(fahrenheit));
    }

    /**
     * Opening a detail screen hides both the pager and the option bar. A 48-row list follows,
     * whose first row matches the first cached hour.
     */
    @Test
    public void anHourRowOpensTheHoursAheadAndBackReturnsHome() throws Exception {
        MainActivity home = startHome();
        DataHour firstHour = cachedWeather().getHourly().getData().get(0);

        tapRow(home, R.id.rvHour, 0);

        View screen = detailScreen(home);
        assertEquals(View.GONE, home.getPager().getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_option_home).getVisibility());
        assertEquals("Paris, France", text(screen, R.id.tv_detail_address));
        RecyclerView hours = screen.findViewById(R.id.rv_detail);
        assertEquals(48, hours.getAdapter().getItemCount());
        View firstRow = hours.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(celsius(firstHour.getTemperature()), Long.parseLong(text(firstRow, R.id.tvTemperature)));
        // No 12-hour setting is saved in this test, so the time is two digits followed by ":00",
        // such as 14:00.
        assertTrue(text(firstRow, R.id.tvHourItem).matches("\\d\\d:00"));

        home.onBackPressed();
        assertHomeShown(home);
    }

    @Test
    public void moreDaysOpensTheDailyListInTheChosenUnitsAndTheToolbarGoesBack() throws Exception {
        // These unit choices are saved before startHome so the home screen reads them when it
        // starts.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 2, context);  // m/s
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, context);  // mmHg
        MainActivity home = startHome();
        DataDay today = cachedWeather().getDaily().getData().get(0);
        pageOnScreen(home).findViewById(R.id.llMoreDay).performClick();
        StandInServiceRule.settle(5);

        ListView days = detailScreen(home).findViewById(R.id.lv_detail);
        // Eight rows, with today in row 0 matching daily entry 0.
        assertEquals(8, days.getCount());
        View row = days.getChildAt(0);
        assertEquals(String.valueOf(celsius(today.getTemperatureMax())), text(row, R.id.tvMaxTemperature));
        assertEquals(String.valueOf(celsius(today.getTemperatureMin())), text(row, R.id.tvMinTemperature));
        // A cached wind of 10 becomes 10 × 0.44704 = 4.47, which shows as "Wind: 4 m/s".
        assertEquals("Wind: " + Math.round(today.getWindSpeed() * 0.44704) + " m/s", text(row, R.id.tvWidSpeed));
        // Humidity is cached as a fraction: 0.63 shows as "Humidity: 63%".
        assertEquals("Humidity: " + Math.round(today.getHumidity() * 100) + "%", text(row, R.id.tvHumidity));
        // A cached pressure of 1013 becomes 759.81, which shows as "Pressure: 760 mmHg".
        assertEquals("Pressure: " + Math.round(today.getPressure() * 0.750062) + " mmHg", text(row, R.id.tvPressure));
        assertEquals("UV index: " + today.getUvIndex(), text(row, R.id.tvUvIndex));
        // Only the start of the text is checked, so the number that follows is not tested.
        assertTrue(text(row, R.id.tvPrecipProbability).startsWith("Chance of"));

        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar's back button is reached by clicking every ImageButton child, with no id
        // needed.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertHomeShown(home);
    }

    @Test
    public void aDayOpensThatDaysHoursFromTheService() throws Exception {
        // Fahrenheit and 12-hour time are saved as the string "true" before the home screen
        // starts.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        MainActivity home = startHome();
        // Daily entry 1 is the same day as row 1 of rvDay, which is tapped below. Its time forms
        // the last part of the forecast URL.
        long tomorrow = cachedWeather().getDaily().getData().get(1).getTime();

        tapRow(home, R.id.rvDay, 1);
        RecyclerView hours = detailScreen(home).findViewById(R.id.rv_detail);
        // The hours list gets an adapter only once the day's forecast has loaded, so the test
        // waits for that and then settles.
        StandInServiceRule.idleUntil(() -> hours.getAdapter() != null);
        StandInServiceRule.settle(2);

        // This asks the service for the same day itself, at /forecast/48.8566,2.3522,<day time>,
        // so the expected hour comes from the very reply the screen used. The \A delimiter makes
        // the Scanner return the whole stream as one token.
        try (InputStream in = new URL(server.service.getBaseUrl() + "/forecast/48.8566,2.3522," + tomorrow).openStream()) {
            DataHour midnight = AppUtils.parseWeatherEntity(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                    .getHourly().getData().get(0);
            assertEquals(24, hours.getAdapter().getItemCount());
            View firstRow = hours.findViewHolderForAdapterPosition(0).itemView;
            // In 12-hour time the day's first hour reads 12:00 AM.
            assertEquals("12:00 AM", text(firstRow, R.id.tvHourItem));
            // With Fahrenheit chosen, the screen shows the service's temperature rounded but not
            // converted.
            assertEquals(Math.round(midnight.getTemperature()), Long.parseLong(text(firstRow, R.id.tvTemperature)));
        }

        home.onBackPressed();
        assertHomeShown(home);
    }

    @Test
    public void aDaysHoursThatCannotLoadSayAndAReplyAfterBackIsDropped() throws Exception {
        MainActivity home = startHome();
        // Pointing the weather URL at an address where nothing answers makes the day's request
        // fail, and the toast check below expects exactly that.
        System.setProperty("weather.api.url", "http://127.0.0.1:1");
        tapRow(home, R.id.rvDay, 1);
        // The test waits for any toast to appear; its text must then be the day-forecast failure
        // message.
        StandInServiceRule.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.lbl_day_forecast_failed), ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertHomeShown(home);

        // back before the service answers
        System.setProperty("weather.api.url", server.service.getBaseUrl());
        ((RecyclerView) pageOnScreen(home).findViewById(R.id.rvDay)).findViewHolderForAdapterPosition(2).itemView.performClick();
        // the main looper, where the reply arrives, stays still until the screen is gone
        home.getSupportFragmentManager().executePendingTransactions();
        // At this point the day screen is open while its request may still be waiting. Back is
        // pressed and popped before the main looper runs, so any reply lands after the screen is
        // gone. assertHomeShown then settles, letting that reply run, and home must still be
        // showing.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DayDetailFragment);
        home.onBackPressed();
        home.getSupportFragmentManager().executePendingTransactions();
        assertHomeShown(home);
    }
}
