/*
 * Normalizes a radar type to a lowercase overlay key, with null or empty meaning "rain". That key
 * then picks a unit string from the saved unit preferences, turns into a URL parameter, or finds
 * the display title in RadarTypeRepository.
 */
package dranedex.weatherapp.liveforecast.free.utils.radar;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.radar.RadarType;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

/**
 * Maps a radar type (RadarTypeRepository) to the map page's overlay key, its metric in the units
 * chosen in the settings, and its title. An empty type (nothing chosen yet) is the default type.
 */
public class RadarUrlUtils {

    public static final String DEFAULT_RADAR_TYPE = "rain";

    public static String toOverlayKey(String radarType) {
        // Lowercasing lets "Rain" or "TEMP" select the same cases as "rain" and "temp".
        return radarType == null || radarType.isEmpty() ? DEFAULT_RADAR_TYPE : radarType.toLowerCase();
    }

    /**
     * The metric the page shows the overlay in, e.g. "°F" or "mph"; "" when the units need none.
     */
    public static String getMetric(Context context, String radarType) {
        switch (toOverlayKey(radarType)) {
            case "temp":
                return AppUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                // The saved wind unit is 0 for km/h, 1 for mph and 2 for m/s; any other value
                // falls back to km/h.
                return windUnit == 1 ? "mph" : windUnit == 2 ? "m/s" : "km/h";
            case "rain":
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 1 ? "in" : "mm";
            case "pressure":
                // mbar equals hPa; the page has no atm metric.
                int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
                // With the default of 1 the result is "hPa"; 0 gives "mmHg", and 2 gives no
                // metric, so applyOverlay then adds no parameter.
                return pressureUnit == 0 ? "mmHg" : pressureUnit == 2 ? "" : "hPa";
            default:
                return "";
        }
    }

    /**
     * The URL parameters that show the overlay in the chosen units: "&metric=..." or "".
     */
    public static String applyOverlay(Context context, String radarType) {
        String metric = getMetric(context, radarType);
        try {
            // E.g. "m/s" is sent as "&metric=m%2Fs" and "°C" as "&metric=%C2%B0C". Java always
            // supports UTF-8, so the catch only satisfies the checked exception.
            return metric.isEmpty() ? "" : "&metric=" + URLEncoder.encode(metric, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String getRadarTypeTitle(Context context, String radarType) {
        for (RadarType type : RadarTypeRepository.getRadarTypes(context)) {
            if (type.type.equals(toOverlayKey(radarType))) {
                return type.title;
            }
        }
        // A type that matches no layer, e.g. "snow", comes back as given; null or empty matches
        // rain and yields its title.
        return radarType;
    }
}
