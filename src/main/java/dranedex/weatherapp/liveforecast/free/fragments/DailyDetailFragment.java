package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

/**
 * The daily forecast of a place, shown over the home pager (arguments KEY_ADDRESS_NAME, KEY_TIMEZONE,
 * KEY_OFFSET and the forecast data). For now it shows its heading and the main banner.
 */
public class DailyDetailFragment extends Fragment {

    private LinearLayout adsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_detail, container, false);
        ((TextView) view.findViewById(R.id.tv_detail_title)).setText(R.string.lbl_daily_forecast);
        ((TextView) view.findViewById(R.id.tv_detail_address)).setText(getArguments().getString("KEY_ADDRESS_NAME"));
        adsContainer = view.findViewById(R.id.ll_ads_detail);
        showBannerAd();
        // MainActivity's back handling shows the pager and the menu icon again.
        MainActivity activity = (MainActivity) getActivity();
        activity.getPager().setVisibility(View.GONE);
        activity.setNavIcon(getResources().getDrawable(R.drawable.ic_back));
        AppUtils.setDetailMode(activity, true);
        return view;
    }

    public void showBannerAd() {
        AdsHelper.addAdView(adsContainer, BannerHolder.mainBanner);
    }
}
