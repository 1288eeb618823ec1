/*
 * Builds a new list on every call, with each title read from string resources in the context's
 * language and a plain and an active icon for each layer. RadarUrlUtils matches these lowercase
 * type ids against overlay keys to find titles and metrics.
 */
package dranedex.weatherapp.liveforecast.free.utils.radar;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.radar.RadarType;

/**
 * The radar map's layers, in menu order. Each type id is the map page's overlay key.
 */
public class RadarTypeRepository {

    public static List<RadarType> getRadarTypes(Context context) {
        // A fresh list on each call means a caller may reorder or trim it without affecting any
        // other caller, and the titles follow a change of locale.
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_rain), "rain", R.drawable.ic_radar_rain, R.drawable.ic_radar_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_wind), "wind", R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_temperature), "temp", R.drawable.ic_radar_temp, R.drawable.ic_radar_temp_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_clouds), "clouds", R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active));
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_pressure), "pressure", R.drawable.ic_radar_pressure, R.drawable.ic_radar_pressure_active));
        // The humidity layer's id is "rh", not "humidity", so that is the key callers must pass.
        radarTypes.add(new RadarType(context.getString(R.string.radar_type_humidity), "rh", R.drawable.ic_radar_rh, R.drawable.ic_radar_rh_active));
        return radarTypes;
    }
}
