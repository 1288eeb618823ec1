package dranedex.weatherapp.liveforecast.free.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.service.WidgetTestHost.shown;
import static dranedex.weatherapp.liveforecast.free.service.WidgetTestHost.text;
import static dranedex.weatherapp.liveforecast.free.service.WidgetTestHost.view;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.ApiUrls;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.widgets.KWidgetProvider;
import dranedex.weatherapp.liveforecast.free.widgets.WidgetProvider;
import dranedex.weatherapp.liveforecast.free.widgets.WidgetProviderTrans;

/**
 * Checks how widgets refresh their weather. A widget is placed on the shadow home screen and
 * either its refresh button is tapped or the cache is made stale. The job work the app enqueues is
 * recorded by WidgetTestHost.RecordingJobScheduler, and WidgetTestHost.runWork runs it in
 * WidgetService or WidgetTransService against StandInServiceRule's service. Assertions compare the
 * recorded job ids, the cached WeatherEntity's updated time and the texts and visibility of the
 * widget's views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTestHost.RecordingJobScheduler.class)
public class WidgetRefreshTest {

    /**
     * Key under which the app caches Paris's weather; every cache read and write in these tests
     * uses it.
     */
    private static final String PARIS = AppUtils.buildLocationKey(48.8566, 2.3522);

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by cacheStaleWeather; a successful refresh must replace it with a later time, and a
     * failed one must leave it as is.
     */
    private long staleTime;

    @Before
    public void setUp() throws Exception {
        // install comes first: the recorded jobs live in static lists and the providers must be
        // rewired before any widget is created.
        WidgetTestHost.install(context);
        // Paris is added before Oslo, so Paris is the place a new widget shows first.
        WidgetTestHost.addPlace(context, "Paris, France", 48.8566, 2.3522);
        WidgetTestHost.addPlace(context, "Oslo, Norway", 59.9139, 10.7522);
    }

    /** Paris's weather as fetched two hours ago. */
    private void cacheStaleWeather() throws Exception {
        WeatherEntity weather = WidgetTestHost.cacheWeather(context, 48.8566, 2.3522);
        // 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours before now.
        staleTime = System.currentTimeMillis() - 2 * 60 * 60 * 1000L;
        weather.setUpdatedTime(staleTime);
        // Saved again because cacheWeather already stored the entity with the current time; this
        // overwrite is what makes the cache stale.
        ApplicationModules.getInstants().saveWeatherData(context, PARIS, weather);
    }

    /** Places a widget, waits for its drawing and taps its refresh button. */
    private int placeAndTapRefresh(Class<? extends AppWidgetProvider> kind, int layout) throws Exception {
        final int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(kind, layout);
        // A non-empty address means the widget's first drawing is done, so the tap below hits a
        // drawn view.
        StandInServiceRule.idleUntil(() -> text(context, id, R.id.tv_address_widget).length() > 0);
        view(context, id).findViewById(R.id.iv_refresh_widget).performClick();
        // The animation view appears once the tap has been handled, that is, after the refresh
        // work was enqueued.
        StandInServiceRule.idleUntil(() -> shown(context, id, R.id.iv_refresh_widget_animation));
        return id;
    }

    @Test
    public void theRefreshButtonFetchesFromTheStandInAndRedraws() throws Exception {
        cacheStaleWeather();
        final int id = placeAndTapRefresh(WidgetProvider.class, R.layout.view_widget);
        // the first widget placed, then the tap
        assertEquals(Arrays.asList(103400, 103400), WidgetTestHost.jobIds());

        // Runs both recorded jobs in new WidgetService instances; any work they enqueue meanwhile
        // is kept for a later runWork.
        WidgetTestHost.runWork();
        // The refresh icon coming back means the spinner was hidden after the fetch finished.
        StandInServiceRule.idleUntil(() -> shown(context, id, R.id.iv_refresh_widget));

        WeatherEntity fresh = ApplicationModules.getInstants().getWeatherData(context, PARIS);
        assertTrue(fresh.getUpdatedTime() > staleTime);
        // Rounds the Fahrenheit value to a whole degree before converting and rounds the result
        // again; the widget's text must equal exactly this.
        assertEquals(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(fresh.getCurrently().getTemperature())))),
                text(context, id, R.id.tv_temperature_widget));
        assertEquals("Paris, France", text(context, id, R.id.tv_address_widget));
    }

    @Test
    public void aFailedFetchStopsTheSpinnerAndKeepsTheCachedWeather() throws Exception {
        cacheStaleWeather();
        final int id = placeAndTapRefresh(WidgetProviderTrans.class, R.layout.view_widget_trans);
        // The see-through provider enqueues under 103230, which runWork hands to
        // WidgetTransService.
        assertEquals(Arrays.asList(103230, 103230), WidgetTestHost.jobIds());

        // With the service stopped the fetch fails, so this run takes the error path.
        server.service.stop();
        WidgetTestHost.runWork();
        StandInServiceRule.idleUntil(() -> shown(context, id, R.id.iv_refresh_widget));

        assertTrue(shown(context, id, R.id.iv_refresh_widget));
        assertEquals("Paris, France", text(context, id, R.id.tv_address_widget));
        // An unchanged time shows the failed fetch did not overwrite the cached entity.
        assertEquals(staleTime, ApplicationModules.getInstants().getWeatherData(context, PARIS).getUpdatedTime());
    }

    @Test
    public void weatherThatNoLongerCoversThisHourIsFetchedAgain() throws Exception {
        // Paris's weather of three days ago, cached then
        long then = System.currentTimeMillis() / 1000 - 3 * 24 * 60 * 60;
        // Fetches hourly weather for a moment 3 × 24 × 60 × 60 = 259,200 seconds ago; the URL
        // takes seconds while setUpdatedTime takes milliseconds, hence then * 1000 below.
        try (InputStream in = new URL(ApiUrls.getHourlyWeatherUrl(48.8566, 2.3522, then)).openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole body as one token.
            WeatherEntity old = AppUtils.parseWeatherEntity(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            old.setUpdatedTime(then * 1000);
            ApplicationModules.getInstants().saveWeatherData(context, PARIS, old);
        }
        final int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider.class, R.layout.view_widget);
        // Placing the widget with this old cache must itself lead to a second WidgetService job.
        StandInServiceRule.idleUntil(() -> text(context, id, R.id.tv_address_widget).length() > 0);

        // the first widget placed, then the refresh for this hour's weather
        assertEquals(Arrays.asList(103400, 103400), WidgetTestHost.jobIds());
    }

    @Test
    public void placingTheFirstWidgetFetchesItsPlacesWeather() throws Exception {
        // Addressed to KWidgetProvider's component, since after install the providers no longer
        // receive broadcasts by action alone.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(context, KWidgetProvider.class)));
        // No widget view exists to wait on, so the looper is only settled.
        StandInServiceRule.settle(1);
        // Exactly one job: enabling the provider enqueues one WidgetService work item and nothing
        // else.
        assertEquals(Collections.singletonList(103400), WidgetTestHost.jobIds());

        WidgetTestHost.runWork();
        // setUp added the places but cached no weather, so a Paris entry appears only if the job
        // fetched it.
        StandInServiceRule.idleUntil(() -> ApplicationModules.getInstants().getWeatherData(context, PARIS) != null);

        assertNotNull(ApplicationModules.getInstants().getWeatherData(context, PARIS));
    }
}
