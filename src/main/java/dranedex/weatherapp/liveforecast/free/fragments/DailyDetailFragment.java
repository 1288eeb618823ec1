/*
 * Builds one list of daily rows from its arguments alone, sending no request, then switches the
 * host into detail mode.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.WeatherDetailsAdapter;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;

/**
 * The daily forecast of a place, shown over the home pager: one row per day of KEY_DAY in the
 * place's time zone KEY_TIMEZONE, in the chosen units.
 */
public class DailyDetailFragment extends DetailFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller must set KEY_ADDRESS_NAME, KEY_DAY (a serializable ArrayList of DataDay),
        // KEY_TIMEZONE and an int KEY_OFFSET.
        View view = inflater.inflate(R.layout.fragment_daily_detail, container, false);
        // showHeader comes first: it sets the title and place and places the banner.
        showHeader(view, getString(R.string.lbl_daily_forecast));
        ((ListView) view.findViewById(R.id.lv_detail)).setAdapter(new WeatherDetailsAdapter(getActivity(),
                (ArrayList<DataDay>) getArguments().getSerializable("KEY_DAY"), getArguments().getString("KEY_TIMEZONE"),
                getArguments().getInt("KEY_OFFSET"), isFahrenheit(), false, use12HourClock()));
        // Tells MainActivity that a detail screen is on top.
        mainActivity.showDetailMode();
        return view;
    }
}
