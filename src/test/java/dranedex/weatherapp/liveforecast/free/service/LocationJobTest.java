/*
 * Runs the LocationService job without the home screen and checks the current place it stores. The
 * Geocoder shadow answers with an address each test sets. locate gives a GPS fix, queues the job
 * as the app does, and runs the job and its address service through CurrentLocationTest's helpers.
 * It then waits for the job's finishing broadcast before reading the stored place. The cases cover
 * naming from several address lines, naming from a single full line, and reusing an earlier name
 * when neither the Geocoder nor the web answers.
 */
package dranedex.weatherapp.liveforecast.free.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Geocoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;

/** The LocationService job on its own: a fix named by the Geocoder, or later from the names found before. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationJobTest.NamingGeocoder.class)
public class LocationJobTest {

    /** The device's geocoding backend: names every point with the address given here (none by default). */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        /**
         * Static, so the shadow instance Robolectric creates reads what a test set; the same list
         * is returned for every point and every maxResults.
         */
        static List<android.location.Address> answer = new ArrayList<>();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Needed before enqueueLocationJob, which would otherwise use a scheduler left from an
        // earlier test.
        CurrentLocationTest.forgetJobSchedulers();
        // A fresh empty list per test, so no address carries over; an empty list means the
        // Geocoder names nothing.
        NamingGeocoder.answer = new ArrayList<>();
    }

    /** Starts the job the way the app does, runs it as the device would, and waits for its result. */
    private Address locate(double lat, double lng) throws Exception {
        CurrentLocationTest.giveGpsFix(lat, lng);
        // Ensures the first broadcast afterwards is the job's.
        shadowOf(context).clearBroadcastIntents();
        // Queued the way the app queues it; runLocationJob then finds it as pending job 104654.
        LocationService.enqueueLocationJob(context, new Intent(context, LocationService.class));
        CurrentLocationTest.runLocationJob();
        StandInServiceRule.idleUntil(() -> !shadowOf(context).getBroadcastIntents().isEmpty());
        assertEquals("com.droidteam.weather.location.service", shadowOf(context).getBroadcastIntents().get(0).getAction());
        // Read after the broadcast, by which time the job has stored the place.
        return ApplicationModules.getCurrentAddress(context);
    }

    @Test
    public void theGeocodersNameBecomesTheCurrentPlace() throws Exception {
        android.location.Address found = new android.location.Address(Locale.FRANCE);
        found.setAddressLine(0, "1 Rue de Rivoli");
        found.setAddressLine(1, "75001 Paris");
        found.setAddressLine(2, "Paris");
        found.setAddressLine(3, "France");
        NamingGeocoder.answer.add(found);

        Address current = locate(48.8566, 2.3522);

        // The name leaves out the street and postcode lines, while the latitude and longitude come
        // from the fix.
        assertEquals("Paris, France", current.getFormatted_address());
        assertEquals(48.8566, current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(2.3522, current.getGeometry().getLocation().getLng(), 1e-9);
    }

    @Test
    public void aGeocoderAddressInItsFirstLineAloneIsNamedWhole() throws Exception {
        android.location.Address found = new android.location.Address(Locale.FRANCE);
        found.setAddressLine(0, "1 Rue de Rivoli, 75001 Paris, France");
        NamingGeocoder.answer.add(found);
        // With the full address wanted, a single-line answer is used as it stands.
        PreferenceHelper.saveBooleanSPR("KEY_SHOW_FULL_ADDRESS", true, context);

        assertEquals("1 Rue de Rivoli, 75001 Paris, France", locate(48.8566, 2.3522).getFormatted_address());
    }

    @Test
    public void aPlaceNamedOnceIsNamedAgainWithoutGeocoderOrWeb() throws Exception {
        // With no Geocoder answer, the name comes from the web.
        assertEquals("Ile-de-France, France", locate(48.8566, 2.3522).getFormatted_address());

        // a few metres away, with the full address wanted now, and neither the Geocoder nor the web answering
        PreferenceHelper.saveBooleanSPR("KEY_SHOW_FULL_ADDRESS", true, context);
        // Nothing listens on port 1, so every web call fails.
        System.setProperty("weather.api.url", "http://127.0.0.1:1");
        // The new point is 0.00004° of latitude (about 4.4 m) and 0.00002° of longitude (about 1.5
        // m at this latitude) from the first.
        Address current = locate(48.85664, 2.35218);

        // The earlier name is reused, now in its full form, while the coordinates are those of the
        // new fix.
        assertEquals("Paris, Ile-de-France, France", current.getFormatted_address());
        assertEquals(48.85664, current.getGeometry().getLocation().getLat(), 1e-9);
    }
}
