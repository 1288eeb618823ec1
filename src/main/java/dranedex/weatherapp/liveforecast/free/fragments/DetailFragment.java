/*
 * Shared header for detail screens: showHeader fills the title and place from arguments, keeps the
 * ad container and shows the banner. showBannerAd can run again later to re-add the banner.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

/**
 * A detail screen shown over the home pager: its title, the place (KEY_ADDRESS_NAME) and the main
 * banner.
 */
public abstract class DetailFragment extends BaseWeatherFragment {

    /**
     * Null until showHeader runs, so showBannerAd must follow it.
     */
    private LinearLayout adsContainer;

    protected void showHeader(View view, CharSequence title) {
        ((TextView) view.findViewById(R.id.tv_detail_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_detail_address)).setText(getArguments().getString("KEY_ADDRESS_NAME"));
        adsContainer = view.findViewById(R.id.ll_ads_detail);
        showBannerAd();
    }

    public void showBannerAd() {
        AdsHelper.addAdView(adsContainer, BannerHolder.mainBanner);
    }

    @Override
    public void updateCurrentTimeText() {
    }
}
