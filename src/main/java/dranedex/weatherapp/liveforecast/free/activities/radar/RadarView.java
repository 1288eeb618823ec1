/*
 * Contract for the radar screen: it receives the address and settings from the presenter and layer
 * choices through RadarTypeListener.
 */
package dranedex.weatherapp.liveforecast.free.activities.radar;

import dranedex.weatherapp.liveforecast.free.base.BaseView;
import dranedex.weatherapp.liveforecast.free.models.AppSettings;

public interface RadarView extends BaseView, RadarTypeListener {
    void showAddress(String address);

    void showSettings(AppSettings settings);
}
