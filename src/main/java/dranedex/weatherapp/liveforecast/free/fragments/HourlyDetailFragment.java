/*
 * Shows hours passed in by the caller, with no request of its own, then switches the host into
 * detail mode.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.HourlyAdapter;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;

/**
 * The hourly forecast of a place, shown over the home pager: one row per hour of KEY_HOURLY at the
 * place's offset KEY_OFFSET (ms), in the chosen temperature unit and time format.
 */
public class HourlyDetailFragment extends DetailFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        showHeader(view, getString(R.string.lbl_hourly_forecast));
        RecyclerView hourList = view.findViewById(R.id.rv_detail);
        hourList.setLayoutManager(new LinearLayoutManager(getContext()));
        // KEY_HOURLY must be a serializable ArrayList of DataHour and KEY_OFFSET the offset in ms
        // as an int, like DayDetailFragment's computed 19,800,000 for "5.5"; an unset KEY_OFFSET
        // reads as 0.
        hourList.setAdapter(new HourlyAdapter(getContext(), (ArrayList<DataHour>) getArguments().getSerializable("KEY_HOURLY"),
                getArguments().getInt("KEY_OFFSET"), isFahrenheit(), use12HourClock(), null, null));
        // Called last so the host switches to detail mode once the list is set.
        mainActivity.showDetailMode();
        return view;
    }
}
