/*
 * Stores places as Gson JSON in one private preferences file, keyed by "latitude,longitude", and
 * reads them back by the same key. The country is kept in the same file under its own key. Writes
 * use apply, so they reach disk in the background.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import dranedex.weatherapp.liveforecast.free.models.GeoPlace;

/**
 * Names of places found before, kept by their coordinates as the callers format them ("#.####"), so
 * that a failed geocoder can still name a known place; also the device's country from the IP location.
 */
public class GeoPlaceCache {

    private static final String PREFS_NAME = "dranedex.weatherapp.liveforecast.free.GEO_PLACES";
    private static final String KEY_COUNTRY = "KEY_COUNTRY";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void saveCountry(Context context, String country) {
        preferences(context).edit().putString(KEY_COUNTRY, country).apply();
    }

    public static void savePlace(Context context, GeoPlace place) {
        // The key is built from the place's own fields, so getPlace finds it only when the
        // caller's lat and lng strings match them exactly, e.g. "12.3456" and "-65.4321" give the
        // key "12.3456,-65.4321".
        preferences(context).edit().putString(place.latitude + "," + place.longitude, new Gson().toJson(place)).apply();
    }

    /**
     * Returns null when no place was saved at these coordinates.
     */
    public static GeoPlace getPlace(Context context, String lat, String lng) {
        String json = preferences(context).getString(lat + "," + lng, null);
        return json == null ? null : new Gson().fromJson(json, GeoPlace.class);
    }
}
