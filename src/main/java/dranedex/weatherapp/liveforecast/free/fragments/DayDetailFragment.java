/*
 * newInstance packs the place, time zone, coordinates and day time into arguments. onCreateView
 * shows the header, then asks WeatherFetcher for that day's hourly forecast with this fragment as
 * the callback. The reply lands in onSuccess, which parses it and fills hourList, or in onError,
 * which shows a toast; both do nothing once the view is gone.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.HourlyAdapter;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.network.WeatherFetcher;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

/**
 * One day of a place, shown over the home pager: the day's 24 hours, asked from the forecast
 * service for the day's time, in the chosen temperature unit and time format.
 */
public class DayDetailFragment extends DetailFragment {

    /**
     * Gets its adapter only when the reply arrives; empty until then.
     */
    private RecyclerView hourList;

    /**
     * time is the day's forecast time in seconds, as the forecast gives it; timeZoneId is the
     * place's time zone.
     */
    public static DayDetailFragment newInstance(String address, String timeZoneId, double lat, double lng, long time) {
        Bundle args = new Bundle();
        args.putString("KEY_ADDRESS_NAME", address);
        args.putString("KEY_TIMEZONE", timeZoneId);
        args.putDouble("KEY_LAT", lat);
        args.putDouble("KEY_LNG", lng);
        args.putLong("KEY_TIME", time);
        DayDetailFragment fragment = new DayDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        // KEY_TIME is in seconds, so it is multiplied by 1000 for the ms the formatter takes, then
        // shown as weekday, month and day in the place's zone.
        showHeader(view, AppUtils.formatDate(
                getArguments().getLong("KEY_TIME") * 1000, getArguments().getString("KEY_TIMEZONE"), "EEEE, MMM d"));
        hourList = view.findViewById(R.id.rv_detail);
        hourList.setLayoutManager(new LinearLayoutManager(getContext()));
        // A new request goes out each time the view is created, so returning to this screen asks
        // again.
        new WeatherFetcher(this).requestHourlyWeather(getArguments().getDouble("KEY_LAT"),
                getArguments().getDouble("KEY_LNG"), getArguments().getLong("KEY_TIME"));
        mainActivity.showDetailMode();
        return view;
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        super.onSuccess(type, response, extra);
        // A null parse result leaves the list empty.
        WeatherEntity weather = AppUtils.parseWeatherEntity(response);
        // A reply after the user went back finds no screen to fill.
        if (getView() == null || weather == null) {
            return;
        }
        // The offset comes in hours, e.g. "5.5".
        int offset = (int) (Float.parseFloat(weather.getOffset()) * (60 * 60 * 1000));
        // The adapter takes the offset in ms: "5.5" gives 5.5 × 3,600,000 = 19,800,000.
        hourList.setAdapter(new HourlyAdapter(getContext(), weather.getHourly().getData(), offset,
                isFahrenheit(), use12HourClock(), null, null));
    }

    @Override
    public void onError(RequestType type, int code, String message) {
        super.onError(type, code, message);
        // The toast needs a live view; a late failure stays silent.
        if (getView() != null) {
            showError(getString(R.string.lbl_day_forecast_failed));
        }
    }
}
