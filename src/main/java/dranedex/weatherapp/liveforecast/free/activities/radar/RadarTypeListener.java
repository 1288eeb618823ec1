package dranedex.weatherapp.liveforecast.free.activities.radar;

import dranedex.weatherapp.liveforecast.free.models.radar.RadarType;

/**
 * Interface xử lý radar type
 */
public interface RadarTypeListener {
    /**
     * Called with the type picked in the radar drop menu.
     */
    void onRadarTypeSelected(RadarType radarType);
}
