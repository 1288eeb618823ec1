package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.WeatherDetailsAdapter;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

/**
 * The daily forecast of a place, shown over the home pager: one row per day of KEY_DAY in the
 * place's time zone KEY_TIMEZONE, in the chosen units.
 */
public class DailyDetailFragment extends BaseWeatherFragment {

    private LinearLayout adsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily_detail, container, false);
        ((TextView) view.findViewById(R.id.tv_detail_title)).setText(R.string.lbl_daily_forecast);
        ((TextView) view.findViewById(R.id.tv_detail_address)).setText(getArguments().getString("KEY_ADDRESS_NAME"));
        adsContainer = view.findViewById(R.id.ll_ads_detail);
        showBannerAd();
        ((ListView) view.findViewById(R.id.lv_detail)).setAdapter(new WeatherDetailsAdapter(getActivity(),
                (ArrayList<DataDay>) getArguments().getSerializable("KEY_DAY"), getArguments().getString("KEY_TIMEZONE"),
                getArguments().getInt("KEY_OFFSET"), isFahrenheit(), false, use12HourClock()));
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
