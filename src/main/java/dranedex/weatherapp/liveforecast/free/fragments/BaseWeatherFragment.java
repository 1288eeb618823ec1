/*
 * Base of the pages MainActivity hosts: onAttach keeps the host as mainActivity, and the unit and
 * time-format reads go to the settings on each call. The network and change hooks are empty
 * defaults that pages override. updateCurrentTimeText is the one method every page must supply.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.UtilsLib;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.network.NetworkCallback;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

/**
 * Base of the weather pages hosted by MainActivity: request results arrive through
 * onSuccess/onError, the units come from the settings, and the hooks let a page re-render when
 * the units or the time format change.
 */
public abstract class BaseWeatherFragment extends Fragment implements NetworkCallback, Response.ErrorListener {

    protected MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires a MainActivity host; any other host throws ClassCastException.
        mainActivity = (MainActivity) context;
    }

    public boolean isFahrenheit() {
        return AppUtils.isFahrenheit(getContext());
    }

    /**
     * The time format chosen in the settings ("KEY_FORMAT_TIME_12H", saved as "true"/"false").
     */
    public boolean use12HourClock() {
        // parseBoolean treats an unset key (null) and any text but "true", case ignored, as false,
        // so the default is the 24-hour clock.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    public void showError(String message) {
        UtilsLib.showToast(getContext(), message);
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
    }

    @Override
    public void onError(RequestType type, int code, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Empty, so a page re-renders only if it overrides this.
     */
    public void onMeasureUnitChanged() {
    }

    public void onTemperatureUnitChanged() {
    }

    public void onTimeFormatChanged() {
    }

    public abstract void updateCurrentTimeText();
}
