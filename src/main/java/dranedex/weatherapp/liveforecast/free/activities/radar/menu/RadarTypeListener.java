/*
 * Callback through which the radar type list reports a tapped type.
 */
package dranedex.weatherapp.liveforecast.free.activities.radar.menu;

import dranedex.weatherapp.liveforecast.free.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
