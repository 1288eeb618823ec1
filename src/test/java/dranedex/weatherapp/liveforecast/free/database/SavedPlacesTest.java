/*
 * Robolectric tests for the saving helpers in Preference and ApplicationModules, using the
 * application context. They cover adding and removing saved places, how the current-location entry
 * is put in front of the place list, and which cached forecasts clearOldDataOfHourlyWeather
 * purges.
 */
package dranedex.weatherapp.liveforecast.free.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.place;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;

@RunWith(RobolectricTestRunner.class)
public class SavedPlacesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlacesAreAddedAndRemovedByPositionAndByName() {
        Preference.addAddress(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addAddress(context, place("Oslo, Norway", 59.9139, 10.7522));
        Preference.addAddress(context, place("Tokyo, Japan", 35.6762, 139.6503));
        // Only the case differs from the first Paris entry, yet the list stays at 3, so duplicate
        // names are caught without regard to case.
        Preference.addAddress(context, place("paris, france", 48.8566, 2.3522));
        assertEquals(3, Preference.getAddressList(context).size());

        // Index 0 removes Paris, the first place added, and the name removes Tokyo. Only Oslo is
        // left, with its latitude unchanged (delta 0).
        Preference.removeAddress(context, 0);
        Preference.removeAddressInDB(context, "Tokyo, Japan");
        List<Address> saved = Preference.getAddressList(context);
        assertEquals(1, saved.size());
        assertEquals("Oslo, Norway", saved.get(0).getFormatted_address());
        assertEquals(59.9139, saved.get(0).getGeometry().getLocation().getLat(), 0);
    }

    @Test
    public void currentLocationComesFirstAndFlaggedEvenBeforeAFix() {
        Preference.addAddress(context, place("Oslo, Norway", 59.9139, 10.7522));
        // With the current-location flag unset, the list holds only the saved places.
        assertEquals(1, ApplicationModules.getAddressList(context).size());

        // Once the flag is set, entry 0 is a current-address entry even with no place saved for
        // it, so its geometry is null. After KEY_OBJECT_ADDRESS holds Hanoi, that place fills
        // entry 0 and Oslo moves to entry 1.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        List<Address> addresses = ApplicationModules.getAddressList(context);
        assertTrue(addresses.get(0).isCurrentAddress);
        assertNull(addresses.get(0).getGeometry());

        PreferenceHelper.saveObjectSPR(place("Hanoi,Vietnam", 21.0285, 105.8542), "KEY_OBJECT_ADDRESS", context);
        addresses = ApplicationModules.getAddressList(context);
        assertEquals(2, addresses.size());
        assertTrue(addresses.get(0).isCurrentAddress);
        assertEquals("Hanoi,Vietnam", addresses.get(0).getFormatted_address());
        assertEquals("Oslo, Norway", addresses.get(1).getFormatted_address());
    }

    @Test
    public void onlyDayOldHourlyForecastsArePurged() {
        ApplicationModules modules = ApplicationModules.getInstants();
        WeatherEntity old = new WeatherEntity();
        // 25 hours old, one hour past a day.
        old.setUpdatedTime(System.currentTimeMillis() - 25 * 3600 * 1000L);
        WeatherEntity fresh = new WeatherEntity();
        fresh.setUpdatedTime(System.currentTimeMillis());
        // The key without a third comma part, though also 25 hours old, is kept after the purge.
        // Only the old key that has a third part is removed, and the fresh one stays.
        modules.saveWeatherData(context, "59.9139,10.7522", old);
        modules.saveWeatherData(context, "59.9139,10.7522,1765000000", old);
        modules.saveWeatherData(context, "59.9139,10.7522,1765086400", fresh);

        modules.clearOldDataOfHourlyWeather(context);

        assertNotNull(modules.getWeatherData(context, "59.9139,10.7522"));
        assertNull(modules.getWeatherData(context, "59.9139,10.7522,1765000000"));
        assertNotNull(modules.getWeatherData(context, "59.9139,10.7522,1765086400"));
    }
}
