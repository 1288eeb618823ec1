/*
 * Gives the radar screen its unit settings and address. start first builds AppSettings from the
 * Fahrenheit check and the stored wind-unit index and sends them to the view, then sends the
 * address. attachView must come before start, because both steps use getView.
 */
package dranedex.weatherapp.liveforecast.free.activities.radar;

import android.content.Context;

import com.utility.DebugLog;

import dranedex.weatherapp.liveforecast.free.base.BasePresenter;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.models.AppSettings;
import dranedex.weatherapp.liveforecast.free.models.WindSpeed;

public class RadarPresenter extends BasePresenter<RadarView> {
    private AppSettings settings;
    private Context context;
    private String address = "";
    private String tempUnit = "";
    private String windUnit = "";

    RadarPresenter(Context context, String address, Double latitude, Double longitude) {
        this.context = context;
        this.address = address;
        // The coordinates are only unboxed; a null argument would throw NullPointerException.
        latitude.doubleValue();
        longitude.doubleValue();
    }

    /**
     * Gửi địa chỉ về cho view
     */
    private void notifyAddress() {
        try {
            // A null address is skipped, and exceptions thrown by the view are logged.
            if (address != null) {
                getView().showAddress(address);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Khởi tạo đối tượng cài đặt
     */
    private void loadSettings() {

        if (AppUtils.isFahrenheit(context)) {
            tempUnit = "F";
        } else {
            tempUnit = "C";
        }
        // Index 0 gives Kmh, 1 gives Mph and 2 gives Ms; the default is 0, and a stored value
        // outside 0–2 throws ArrayIndexOutOfBoundsException.
        windUnit = new WindSpeed[]{WindSpeed.Kmh, WindSpeed.Mph, WindSpeed.Ms}[PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0)].toString();
        settings = new AppSettings(tempUnit, windUnit);

        // Gửi đối tượng cài đặt về cho view
        if (getView() != null) {
            getView().showSettings(settings);
        }
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void start() {
        loadSettings();
        notifyAddress();
    }
}
