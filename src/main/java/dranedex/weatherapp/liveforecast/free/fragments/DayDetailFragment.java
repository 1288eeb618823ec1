package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

/**
 * One day's weather of a place, shown over the home pager. For now it shows the day, the place and
 * the main banner.
 */
public class DayDetailFragment extends Fragment {

    private LinearLayout adsContainer;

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
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());
        String timeZoneId = getArguments().getString("KEY_TIMEZONE");
        if (timeZoneId != null) {
            dayFormat.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        ((TextView) view.findViewById(R.id.tv_detail_title)).setText(
                dayFormat.format(new Date(getArguments().getLong("KEY_TIME") * 1000)));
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
