package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.HourlyAdapter;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

/**
 * The hourly forecast of a place, shown over the home pager: one row per hour of KEY_HOURLY at the
 * place's offset KEY_OFFSET (ms), in the chosen temperature unit and time format.
 */
public class HourlyDetailFragment extends BaseWeatherFragment {

    private LinearLayout adsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        ((TextView) view.findViewById(R.id.tv_detail_title)).setText(R.string.lbl_hourly_forecast);
        ((TextView) view.findViewById(R.id.tv_detail_address)).setText(getArguments().getString("KEY_ADDRESS_NAME"));
        adsContainer = view.findViewById(R.id.ll_ads_detail);
        showBannerAd();
        RecyclerView hourList = view.findViewById(R.id.rv_detail);
        hourList.setLayoutManager(new LinearLayoutManager(getContext()));
        hourList.setAdapter(new HourlyAdapter(getContext(), (ArrayList<DataHour>) getArguments().getSerializable("KEY_HOURLY"),
                getArguments().getInt("KEY_OFFSET"), isFahrenheit(), use12HourClock(), null, null));
        mainActivity.showDetailMode();
        return view;
    }

    public void showBannerAd() {
        AdsHelper.addAdView(adsContainer, BannerHolder.mainBanner);
    }

    @Override
    public void updateCurrentTimeText() {
    }
}
