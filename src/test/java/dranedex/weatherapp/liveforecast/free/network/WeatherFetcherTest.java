/*
 * Robolectric tests for WeatherFetcher against the local service. They fetch, parse with AppUtils
 * and cache through ApplicationModules, and check that the fetch is skipped while data is recent.
 * They also check that an overlapping hourly request is refused and that a reply arriving after a
 * timeout is never reported. idleUntil pumps the main looper until the RecordingCallback has what
 * a test waits for.
 */
package dranedex.weatherapp.liveforecast.free.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WeatherFetcherTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void forecastIsFetchedParsedAndCached() throws Exception {
        final RecordingCallback callback = new RecordingCallback();
        // An update time of 0 counts as older than half an hour, so the request is made.
        new WeatherFetcher(callback).fetchWeatherIfOlderThanHalfHour(48.8566, 2.3522, 0);
        StandInServiceRule.idleUntil(callback::answered);

        assertEquals(1, callback.successes.size());
        WeatherEntity entity = AppUtils.parseWeatherEntity(callback.successes.get(0));
        // The test stamps the time itself before saving. It then checks that the cached entity
        // keeps the latitude, the summary, the hourly and daily data, and that time.
        entity.setUpdatedTime(System.currentTimeMillis());
        String key = AppUtils.buildLocationKey(48.8566, 2.3522);
        ApplicationModules.getInstants().saveWeatherData(context, key, entity);

        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, key);
        assertEquals(48.8566, Double.parseDouble(cached.getLatitude()), 0.001);
        assertNotNull(cached.getCurrently().getSummary());
        assertFalse(cached.getHourly().getData().isEmpty());
        assertFalse(cached.getDaily().getData().isEmpty());
        assertEquals(entity.getUpdatedTime(), cached.getUpdatedTime());
    }

    @Test
    public void recentDataIsNotFetchedAgain() {
        RecordingCallback callback = new RecordingCallback();
        WeatherFetcher fetcher = new WeatherFetcher(callback);
        // Data 20 minutes old is within the half-hour guard and data 10 minutes old within the
        // quarter-hour guard. Each call reports an error at once, with no looper pumping and no
        // request, and the first error code is -101.
        fetcher.fetchWeatherIfOlderThanHalfHour(48.8566, 2.3522, System.currentTimeMillis() - 20 * 60 * 1000);
        fetcher.fetchWeatherIfOlderThanQuarterHour(48.8566, 2.3522, System.currentTimeMillis() - 10 * 60 * 1000);

        assertEquals(2, callback.errors.size());
        assertEquals(-101, (int) callback.errors.get(0));
        assertTrue(callback.successes.isEmpty());
    }

    @Test
    public void hourlyForecastCarriesItsTimeAndRefusesAnOverlappingRequest() throws Exception {
        final RecordingCallback callback = new RecordingCallback();
        WeatherFetcher fetcher = new WeatherFetcher(callback);
        // Seconds, not milliseconds: two days from now.
        long time = System.currentTimeMillis() / 1000 + 2 * 24 * 3600;
        fetcher.requestHourlyWeather(59.9139, 10.7522, time);
        // An identical call while the first is still pending is refused at once with one error.
        // The first call still succeeds, tagged WEATHER_REQUEST_HOURLY.
        fetcher.requestHourlyWeather(59.9139, 10.7522, time);
        assertEquals(1, callback.errors.size());

        StandInServiceRule.idleUntil(() -> !callback.successes.isEmpty());
        assertEquals(RequestType.WEATHER_REQUEST_HOURLY, callback.lastType);
        WeatherEntity entity = AppUtils.parseWeatherEntity(callback.successes.get(0));
        assertFalse(entity.getHourly().getData().isEmpty());
    }

    @Test
    public void anHourlyRequestThatTimedOutIsCancelledSoItsLateReplyIsNotReported() throws Exception {
        // The socket accepts the connection but holds back the reply until after 10 s of looper
        // time, by which point the fetcher has reported its single timeout error.
        try (ServerSocket late = new ServerSocket(0)) {
            System.setProperty("weather.api.url", "http://127.0.0.1:" + late.getLocalPort());
            RecordingCallback callback = new RecordingCallback();
            new WeatherFetcher(callback).requestHourlyWeather(59.9139, 10.7522, System.currentTimeMillis() / 1000);
            // accept waits at most 5 s for the fetcher to connect, so the test fails rather than
            // hangs if no connection comes.
            late.setSoTimeout(5000);
            try (Socket socket = late.accept()) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
                assertEquals(1, callback.errors.size());

                AtomicBoolean finished = new AtomicBoolean();
                // The queue's finished listener shows when the late reply has been handled, so the
                // checks below run only after any report it could cause.
                BaseApplication.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.set(true));
                // Content-Length 30 matches the JSON body byte for byte. It is a valid 200 reply,
                // so it is only left unreported because the request was cancelled.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 30\r\n\r\n"
                        + "{\"timezone\":\"UTC\",\"hourly\":{}}").getBytes(StandardCharsets.UTF_8));
                StandInServiceRule.idleUntil(finished::get);
            }
            assertEquals(1, callback.errors.size());
            assertTrue(callback.successes.isEmpty());
        }
    }
}
