/*
 * Static helpers build the pager's place list from the current-location setting and the saved
 * places. The singleton from getInstants reads and writes weather JSON in its own
 * SharedPreferences file. clearOldDataOfHourlyWeather tells day entries from place entries by the
 * number of comma-separated parts in the key.
 */
package dranedex.weatherapp.liveforecast.free.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;

/**
 * The places the pager shows and the weather cache. Weather is keyed by lat + "," + lng; a day's
 * hourly forecast by lat + "," + lng + "," + time.
 */
public class ApplicationModules {

    public static final boolean IS_NEED_UPDATE_CURRENT = true;
    private static final String WEATHER_PREFS_NAME = "dranedex.weatherapp.liveforecast.free.WEATHER";
    /**
     * 24 h in ms: 86,400,000.
     */
    private static final long HOURLY_DATA_LIFETIME = 24 * 60 * 60 * 1000;

    private static ApplicationModules instance;

    /**
     * Lazily creates the one instance; synchronized so that two threads can't both create it.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The place last found for the current location, or null when none has been found.
     */
    public static Address getCurrentAddress(Context context) {
        // Read from the settings file under KEY_OBJECT_ADDRESS; absent or unreadable JSON gives
        // null.
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {
                }.getType(), context);
    }

    /**
     * With current location on, its entry comes first (flagged isCurrentAddress, without geometry
     * until a fix is found), then the saved places. Never null.
     */
    public static List<Address> getAddressList(Context context) {
        // A new list each call; with current location on, saved place i sits at index i + 1.
        List<Address> addresses = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address(context.getString(R.string.txt_current_location), false);
            }
            // The flag is set on each call, on the stored entry and the placeholder alike.
            current.isCurrentAddress = true;
            addresses.add(current);
        }
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            addresses.addAll(saved);
        }
        return addresses;
    }

    /**
     * A file apart from the settings, so getAll below sees only weather entries.
     */
    private SharedPreferences weatherPreferences(Context context) {
        return context.getSharedPreferences(WEATHER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is cached under the key.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        String json = weatherPreferences(context).getString(key, null);
        return json == null ? null : new Gson().fromJson(json, WeatherEntity.class);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        weatherPreferences(context).edit().putString(key, new Gson().toJson(weatherEntity)).apply();
    }

    /**
     * Drops the cached hourly forecasts of single days once they are a day old.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences.Editor editor = weatherPreferences(context).edit();
        for (Map.Entry<String, ?> entry : weatherPreferences(context).getAll().entrySet()) {
            // Keys of the form lat,lng,time split into three parts and are day forecasts; place
            // keys lat,lng give two parts and stay.
            if (entry.getKey().split(",").length == 3) {
                WeatherEntity weather = new Gson().fromJson(String.valueOf(entry.getValue()), WeatherEntity.class);
                // An entry is dropped when its updated time is more than 86,400,000 ms before now.
                if (System.currentTimeMillis() - weather.getUpdatedTime() > HOURLY_DATA_LIFETIME) {
                    editor.remove(entry.getKey());
                }
            }
        }
        // All removals go through one editor, applied once after the loop.
        editor.apply();
    }
}
