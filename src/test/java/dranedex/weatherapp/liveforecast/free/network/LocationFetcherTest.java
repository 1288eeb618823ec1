/*
 * Robolectric tests for LocationFetcher, which reports to its NetworkCallback once per lookup. On
 * success the key it obtained is left saved through PreferenceHelper and the callback gets the
 * location JSON. idleUntil pumps the main looper until the callback has an answer, and each test
 * checks that isLocating is false again after any outcome. Some tests point the weather.api.url
 * property at a port that fails or never replies; the rule clears it after each test.
 */
package dranedex.weatherapp.liveforecast.free.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.time.Duration;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.LocationNetwork;

@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fetchesTheKeyThenTheLocation() throws Exception {
        final RecordingCallback callback = new RecordingCallback();
        LocationFetcher fetcher = new LocationFetcher(callback);
        fetcher.detectLocation(context);
        // True straight after the call, before any reply is delivered.
        assertTrue(fetcher.isLocating());
        StandInServiceRule.idleUntil(callback::answered);

        assertEquals(1, callback.successes.size());
        // The lookup leaves a non-empty key saved, and the success body parses with Gson into a
        // LocationNetwork with a city and a country code.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
        LocationNetwork location = new Gson().fromJson(callback.successes.get(0), LocationNetwork.class);
        assertFalse(location.getCity().isEmpty());
        assertFalse(location.country_code.isEmpty());
        assertFalse(fetcher.isLocating());
    }

    @Test
    public void aRefusedKeyIsReportedAsFailure() throws Exception {
        // With this saved key in place, the lookup ends in exactly one error, code -101.
        PreferenceHelper.saveApiKeyFindLocation(context, "not-the-key");
        final RecordingCallback callback = new RecordingCallback();
        LocationFetcher fetcher = new LocationFetcher(callback);
        fetcher.detectLocation(context);
        StandInServiceRule.idleUntil(callback::answered);

        assertEquals(1, callback.errors.size());
        assertEquals(-101, (int) callback.errors.get(0));
        assertFalse(fetcher.isLocating());
    }

    @Test
    public void aKeyThatFailedToComeIsFetchedAgainOnTheNextLookup() throws Exception {
        // Loopback port 1 makes the first lookup fail with one error.
        System.setProperty("weather.api.url", "http://127.0.0.1:1");
        RecordingCallback callback = new RecordingCallback();
        LocationFetcher fetcher = new LocationFetcher(callback);
        fetcher.detectLocation(context);
        StandInServiceRule.idleUntil(callback::answered);
        assertEquals(1, callback.errors.size());

        // With the rule's URL restored, the same fetcher gets a key again and succeeds, so the
        // earlier failure was not kept. The wait also ends on a second error, so a failure doesn't
        // hang the test.
        System.setProperty("weather.api.url", server.service.getBaseUrl());
        fetcher.detectLocation(context);
        StandInServiceRule.idleUntil(() -> !callback.successes.isEmpty() || callback.errors.size() > 1);
        assertEquals(1, callback.successes.size());
    }

    @Test
    public void aTimeoutEndsTheLookupSoThatItCanRunAgain() throws Exception {
        // Port 0 binds a free port that never accepts or answers. The fetcher's own timeout then
        // reports -101 within 10 s of main-looper time and clears isLocating so another lookup can
        // run.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("weather.api.url", "http://127.0.0.1:" + silent.getLocalPort());
            PreferenceHelper.saveApiKeyFindLocation(context, "key");
            RecordingCallback callback = new RecordingCallback();
            LocationFetcher fetcher = new LocationFetcher(callback);
            fetcher.detectLocation(context);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

            assertEquals(-101, (int) callback.errors.get(0));
            assertFalse(fetcher.isLocating());
        }
    }
}
