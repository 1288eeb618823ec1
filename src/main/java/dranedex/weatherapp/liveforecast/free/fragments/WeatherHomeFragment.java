/*
 * Shows one saved location's weather as a pager page: current conditions, a 25-hour list with a
 * line chart, a daily list with a bar chart, sun progress and an optional radar web preview, or ad
 * banners when the address is an ad slot. Loading starts in setAddress, which reads stored weather
 * for the "lat,lng" key on a background task. Data up to 30 minutes old is drawn directly;
 * otherwise loadCachedWeather applies a 15-minute rule and may ask WeatherFetcher for fresh data.
 * A network success is parsed by WeatherFetchTask, saved under the same key and passed to
 * updateUI, which fills every view and then builds the lists, charts and radar. The visibility
 * callbacks, onResume and onPause share the visibleHintSeen flag, so a page loads only once it is
 * both shown and resumed, and the unit and time-format callbacks redraw from the fields without
 * reloading.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.AppConfig;
import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.adapters.BarChartAdapter;
import dranedex.weatherapp.liveforecast.free.adapters.DailyForecastAdapter;
import dranedex.weatherapp.liveforecast.free.adapters.HourlyRainAdapter;
import dranedex.weatherapp.liveforecast.free.custom.DegreeAxisFormatter;
import dranedex.weatherapp.liveforecast.free.custom.view.CircularSeekBar;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.BarChartItem;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.Currently;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.network.WeatherFetcher;
import dranedex.weatherapp.liveforecast.free.utils.AdsHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.utils.ShareUtils;
import dranedex.weatherapp.liveforecast.free.utils.radar.RadarUrlUtils;
import dranedex.weatherapp.liveforecast.free.weather.ActionListener;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;
import dranedex.weatherapp.liveforecast.free.weather.ClickHandler;
import dranedex.weatherapp.liveforecast.free.weather.ItemClickListener;

/**
 * Implements the click, swipe-refresh and adapter callback interfaces, so the adapters built in
 * setupHourlyList and setupDailyList can pass row taps and touches back to this page (handleClick,
 * onTouchAction, onItemClick).
 */
public class WeatherHomeFragment extends BaseWeatherFragment implements
        View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, ClickHandler,
        ActionListener, ItemClickListener {
    TextView precipProbLabel;
    /**
     * Static, so every page shares one pair of labels; onCreateView overwrites the defaults with
     * the localized strings, and updateUI picks one of the two by precipitation type.
     */
    public static String chanceRainLabel = "Chance of Rain";
    public static String chanceSnowLabel = "Chance of Snow";
    /**
     * Static, so it is shared by all pages of this class; showRadarMap only records a location
     * here on the first call and returns, and later calls build and load the radar.
     */
    static String lastRadarLocation = null;
    private WeatherFetcher weatherFetcher;
    private Address address = new Address();
    private Currently currentWeather = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private TextView dateText, hourText, temperatureText, temperatureTypeText,
            maxTempText, minTempText, windSpeedText, windText, summaryText,
            humidityText, precipitationText, uvIndexText, precipProbText,
            apparentTempText, sunriseText, dewPointText, cloudCoverText,
            pressureText, sunsetText, sunriseTopText, sunsetTopText,
            minTempTopText, maxTempTopText, currentTempUnitText,
            currentTimeTopText, humidityBotText, windSpeedTopText;
    private ScrollView scrollWeather;
    private ScrollView scrollPageAds;
    private WebView radarWebView;
    private ImageView weatherIcon;
    private ImageView precipTypeIcon;
    private ImageView shareIcon;
    private ImageView rateIcon;
    private RecyclerView hourlyRecycler;
    private RecyclerView dailyRecycler;
    private RecyclerView dailyChartRecycler;
    private LinearLayout adViewBottomLayout;
    private LinearLayout nativeAdView;
    private LinearLayout nativeAdBottomLayout;
    private LinearLayout websiteLayout;
    private LinearLayout homeWeatherLayout;
    private RelativeLayout adsLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout nativeHomeLayout;
    /**
     * radarLoading is true from the start of a radar load until onPageFinished or the timeout
     * runnable; radarLoaded becomes true in onPageFinished. Only when both are false do
     * setUserVisibleHint and updateUI start the radar again.
     */
    private boolean radarLoaded = false;
    private boolean radarLoading = false;
    /**
     * Comes from the "Load" argument or from setAddress; when true, updateUI also saves the entity
     * as the home weather and replaces the forecast's timezone offset with the device's own.
     */
    private boolean loadData;
    private LinearLayout radarAddressLayout;
    private LinearLayout bgMapLayout;
    private FrameLayout radarMapFrame;
    private TextView radarLabel;
    private ImageView radarFakeImage;
    private TextView overlayRadarText;
    private ImageView radarAddressIcon;
    private CircularSeekBar sunProgressBar;
    private LinearLayout clickLocationLayout;

    private ProgressBar radarProgress;
    private SwipeRefreshLayout swipeRefresh;
    private String timeZoneId;
    private WeatherEntity weatherEntity;

    // For chart
    private LineChart hourlyChart;

    private HourlyRainAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    /**
     * Offset in milliseconds that updateUI derives and passes to DateFormatter and the adapters,
     * so times are shown in the location's local time.
     */
    private int timeZoneOffset = 0;
    private View rootView;
    int pageIndex = 0;
    /**
     * Set only on API 19 in bindViews; every showRadarMap call checks it and is skipped while it
     * is true.
     */
    boolean radarHidden = false;

    private Handler radarHandler;
    /**
     * Posted 15 s after a radar load starts by startRadarTimeout and removed in onPageFinished, so
     * it only acts when the page has not finished in time. It then tears down the WebView and
     * shows the static preview image; clearing radarLoading lets the next visibility change or
     * updateUI start the radar again.
     */
    private Runnable radarTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!radarLoaded && radarLoading && radarWebView != null) {
                // radar page timed out
                radarLoading = false;
                radarLoaded = false;

                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                // The view is detached from its container before destroy, and the field is nulled
                // so onPause, onResume and onDestroy skip the destroyed instance.
                radarAddressLayout.removeView(radarWebView);
                radarWebView.destroy();
                radarWebView = null;

                radarFakeImage.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);

            }
        }
    };

    /**
     * A pageIndex of 4 and above shows the radar link instead of the map
     * preview.
     */
    public static WeatherHomeFragment newInstance(Address address, boolean loadData, int pageIndex) {
        WeatherHomeFragment fragment = new WeatherHomeFragment();
        Bundle args = new Bundle();
        // The keys "Load", "Address" and "IsPageCount" are read back in onCreateView and
        // setUserVisibleHint flows; keeping the values in the arguments bundle lets the framework
        // rebuild the fragment with the same state.
        args.putBoolean("Load", loadData);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", pageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bindViews needs rootView to be set, so the inflate must come first.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();

        // The lock text is shown while at most three addresses are saved, or none; setAddress
        // repeats this check each time a page is shown.
        List<Address> list = Preference.getAddressList(getContext());
        if (list == null || list.size() <= 3) {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        }

        //get data
        address = (Address) getArguments().getSerializable("Address");
        pageIndex = getArguments().getInt("IsPageCount");
        // Pages at index 4 and later drop the map frame and show the underlined radar label as a
        // link; setUserVisibleHint and updateUI also skip showRadarMap for them.
        if (pageIndex >= 4) {
            // later pages only show a radar link instead of the map preview
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, not dp.
                lp.setMargins(10, 20, 10, 20);
                bgMapLayout.setLayoutParams(lp);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The fetcher reports back through onSuccess and onError of this fragment.
        weatherFetcher = new WeatherFetcher(this);

        TextView tvRainChanceExplain = (TextView) rootView.findViewById(R.id.tvRainChanceExplain);
        TextView tvSnowChanceExplain = (TextView) rootView.findViewById(R.id.tvSnowChanceExplain);

        // The localized strings replace the defaults; the "{rain}" and "{snow}" tokens are removed
        // so the labels read as plain text in both the explanation views and the precipitation
        // label set in updateUI.
        chanceRainLabel = getString(R.string.ChanceRain);
        chanceSnowLabel = getString(R.string.ChanceSnow);


        if (chanceRainLabel != null && tvRainChanceExplain != null) {
            chanceRainLabel = chanceRainLabel.replace("{rain}", "");
            tvRainChanceExplain.setText(chanceRainLabel);
        }

        if (chanceSnowLabel != null & tvSnowChanceExplain != null) {
            chanceSnowLabel = chanceSnowLabel.replace("{snow}", "");
            tvSnowChanceExplain.setText(chanceSnowLabel);
        }

        // The page on screen loads its weather when it resumes; the others when they are shown.
        loadData = getArguments().getBoolean("Load");
        return rootView;
    }

    /***
     * bind view and add action
     */
    public void bindViews() {
        clickLocationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hands the tap to the activity, which opens its own location flow.
                mainActivity.openMyLocation();
            }
        });
        nativeHomeLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);

        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);

        nativeAdView = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);

        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = (LinearLayout) rootView.findViewById(R.id.ll_website);
        radarAddressLayout = (LinearLayout) rootView.findViewById(R.id.web_radar_address);
        bgMapLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = (FrameLayout) rootView.findViewById(R.id.fr_radar_map);
        radarLabel = (TextView) rootView.findViewById(R.id.tv_radar);

        // On API 19 exactly, the map section is hidden and radarHidden is set, so no radar WebView
        // is ever created for this page.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            bgMapLayout.setVisibility(View.GONE);
            radarHidden = true;
        }


        radarFakeImage = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);

        radarProgress = (ProgressBar) rootView
                .findViewById(R.id.progress_bar_radar);
        radarAddressIcon = (ImageView) rootView
                .findViewById(R.id.btn_radar_address);

        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        overlayRadarText = (TextView) rootView
                .findViewById(R.id.tv_overlay_web_radar);

        swipeRefresh = (SwipeRefreshLayout) rootView
                .findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        scrollWeather = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        scrollPageAds = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);

        TextView typeTimeText = (TextView) rootView.findViewById(R.id.tv_type_time);

        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = (TextView) rootView
                .findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);

        windText = (TextView) rootView.findViewById(R.id.tvWind);
        TextView textView = (TextView) rootView.findViewById((R.id.tvSpeed));

        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);


        precipTypeIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateIcon = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share_home);

        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        humidityBotText = (TextView) rootView.findViewById(R.id.tvHumidity_bot);

        precipitationText = (TextView) rootView
                .findViewById(R.id.tvPrecipitation);
        uvIndexText = (TextView) rootView.findViewById(R.id.tvUvIndex);

        precipProbText = (TextView) rootView
                .findViewById(R.id.tvPreciProbability);

        apparentTempText = (TextView) rootView
                .findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);

        ImageView mapIcon = (ImageView) rootView.findViewById(R.id.switch_map_type);

        TextView lbDewPoint = (TextView) rootView.findViewById(R.id.lbDewPoint);
        lbDewPoint.setText(getContext().getString(R.string.DewPoint) + ":");

        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        dailyRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);

        hourlyRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);

        TextView tvMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView tvMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);

        sunriseTopText = (TextView) rootView
                .findViewById(R.id.tv_sunrise_top);
        sunsetTopText = (TextView) rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = (TextView) rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = (TextView) rootView.findViewById(R.id.max_temp_top);
        currentTempUnitText = (TextView) rootView
                .findViewById(R.id.current_temp_unit_symbol);
        currentTimeTopText = (TextView) rootView
                .findViewById(R.id.current_time_top);
        // Sun progress
        sunProgressBar = (CircularSeekBar) rootView.findViewById(R.id.sun_progress);

        windSpeedTopText = (TextView) rootView.findViewById(R.id.wind_speed);

        // Make the map frame as high as it is wide
        final FrameLayout layoutParent = (FrameLayout) rootView.findViewById(R.id.layout_parent);

        // One-shot listener that makes the map frame square once it has been measured, for example
        // 1080 px wide gives 1080 px high. It removes itself first, because setting new layout
        // params causes another layout pass that would otherwise call it again.
        layoutParent
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {

                            @SuppressWarnings("deprecation")
                            @Override
                            public void onGlobalLayout() {
                                layoutParent.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);

                                int width = layoutParent.getMeasuredWidth();
                                int height = layoutParent.getMeasuredHeight();

                                // The cast requires the frame's parent to be a LinearLayout.
                                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                                lp.height = width;
                                layoutParent.setLayoutParams(lp);
                            }
                        });

        // The ad containers start hidden; refreshHomeAds and setAddress fill and show them.
        nativeAdView.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        // set listener
        bgMapLayout.setOnClickListener(this);
        tvMoreHour.setOnClickListener(this);
        tvMoreDay.setOnClickListener(this);
        hourlyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        dailyRecycler.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressIcon.setOnClickListener(this);
        overlayRadarText.setOnClickListener(this);
        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        scrollPageAds.fullScroll(ScrollView.FOCUS_UP);
        // Returning false leaves the touch to the scroll view; updateUI later replaces this
        // listener.
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Pull-to-refresh is enabled only while the content is scrolled to the very top (scrollY
        // 0), so a downward drag in the middle of the page scrolls the content instead of starting
        // a refresh.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if (scrollWeather.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });
        shareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show share
                ShareUtils.shareApp(getActivity());
            }
        });

        rateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show rate
                ShareUtils.rateApp(getContext());
            }
        });
        /**
         * open the privacy policy
         */
        websiteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The default locale's language code, such as "en" or "fr", is added to the end of
                // the path.
                String languageToLoad = Locale.getDefault().getLanguage();
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://privacy.example/weather-forecast/privacy-policy/" + languageToLoad));
                startActivity(i);
            }
        });

    }


    /**
     * Copies the first 25 hours into a new list for both the adapter and the chart; with fewer
     * than 25 hours, get throws, the catch logs it, and neither adapter nor chart is set. It reads
     * hourlyData, timeZoneOffset and the unit and clock settings, so it must run after updateUI
     * has filled them, and is rerun when a unit or time format changes because the adapter
     * captures them at build time.
     */
    public void setupHourlyList() {

        try {
            ArrayList<DataHour> dataFix = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                dataFix.add(hourlyData.get(i));
            }

            hourlyAdapter = new HourlyRainAdapter(getContext(), dataFix, timeZoneOffset,
                    isFahrenheit(), use12HourClock(), this,
                    this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getContext(), RecyclerView.HORIZONTAL, false);
            hourlyRecycler.setLayoutManager(layoutManager);
            hourlyRecycler.setItemAnimator(new DefaultItemAnimator());
            hourlyRecycler.setAdapter(hourlyAdapter);
            prepareHourlyChart(dataFix);

            // On API 24 and later the list is given a minimum width of 25 items × 60 dp = 1500 dp
            // in 12-hour mode, or 25 × 50 dp = 1250 dp otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (use12HourClock()) {
                    hourlyRecycler.setMinimumWidth(dataFix.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    hourlyRecycler.setMinimumWidth(dataFix.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }

        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            // In right-to-left layouts the first item sits at the right end, so the view is
            // scrolled right after a 100 ms delay, once layout has had time to finish; any failure
            // here is ignored.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }
                    }
                }, 100L);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Needs an attached context, since getContext() is dereferenced directly.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Does nothing for an empty list or a missing chart view. Touch, drag, zoom and highlight are
     * all switched off, so the chart is a fixed drawing that lines up with the hourly list rather
     * than something the user interacts with.
     */
    public void initHourlyChart(ArrayList<Integer> listHourlyTemps) {
        Log.d("initChartHourly", listHourlyTemps.size() + "");
        if (hourlyChart != null && !listHourlyTemps.isEmpty()) {

            updateChartMargins();

            hourlyChart.getDescription().setEnabled(false);
            hourlyChart.setDragEnabled(false);
            hourlyChart.setScaleEnabled(false);
            hourlyChart.setPinchZoom(false);
            hourlyChart.setTouchEnabled(false);
            hourlyChart.setDrawGridBackground(false);
            hourlyChart.setDragDecelerationEnabled(false);
            // The values are reversed in RTL so the first hour's point is on the right, the same
            // side as the first list item; for example [20, 21, 22] is drawn as [22, 21, 20].
            if (isRtl()) {
                ArrayList<Integer> tempList = new ArrayList<>();
                for (int i = listHourlyTemps.size() - 1; i >= 0; i--) {
                    tempList.add(listHourlyTemps.get(i));
                }
                setHourlyChartData(tempList);

            } else {
                setHourlyChartData(listHourlyTemps);
            }

            hourlyChart.getLegend().setEnabled(false);

            XAxis xAxis = hourlyChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            // Colour 0 is fully transparent; the axis is then disabled as well, so no labels are
            // drawn.
            xAxis.setTextColor(0);
            hourlyChart.getXAxis().setEnabled(false);
        }
    }

    /**
     * Sets the axis range before adding points so the line fits. When the chart already has a
     * dataset (a redraw after a unit or time-format change), only its values are swapped, and the
     * styling made on the first call is kept; otherwise a styled, filled dataset is built.
     */
    public void setHourlyChartData(ArrayList<Integer> listHourTemps) {
        YAxis leftAxis = hourlyChart.getAxisLeft();

        // Set temperature range to fit chart graph line
        setChartAxisRange(listHourTemps, leftAxis);

        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        hourlyChart.getAxisRight().setEnabled(false);
        ArrayList<Entry> values = new ArrayList<>();

        for (int i = 0; i < listHourTemps.size(); i++) {
            // X is the index 0 to 24 and Y is the rounded temperature in the selected unit.
            values.add(new Entry(i, listHourTemps.get(i)));
        }

        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {

            LineDataSet set = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);

            set.setValues(values);

            hourlyChart.getData().notifyDataChanged();

            hourlyChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet dataSet = new LineDataSet(values, "");
            dataSet.setDrawCircles(false);
            dataSet.setDrawFilled(true);
            dataSet.setColor(Color.parseColor("#ead709"));
            dataSet.setLineWidth(2f);
            dataSet.setValueTextSize(14f);
            dataSet.setValueTextColor(Color.WHITE);

            // DegreeAxisFormatter formats the value labels drawn above each point.
            dataSet.setValueFormatter(new DegreeAxisFormatter(getContext()));

            // fill drawable, or a plain fill color on older API levels
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                dataSet.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                dataSet.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(dataSet); // add the datasets

            // create a data object with the datasets
            LineData data = new LineData(dataSets);

            // set data
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);
        }

        hourlyChart.invalidate();
    }

    /**
     * Works on a sorted copy so the caller's order is kept. The top of the axis is 2 degrees above
     * the highest value and the bottom 5 below the lowest; for example [20, 25, 18] gives a range
     * of 13 to 27. An empty list leaves the axis unchanged.
     */
    private void setChartAxisRange(ArrayList<Integer> listHourTemps, YAxis leftAxis) {
        ArrayList<Integer> tempOrder = new ArrayList<>();
        tempOrder.addAll(listHourTemps);
        Collections.sort(tempOrder);

        if (!tempOrder.isEmpty()) {
            leftAxis.setAxisMaximum((tempOrder.get(tempOrder.size() - 1)) + 2);
            leftAxis.setAxisMinimum(tempOrder.get(0) - 5);
        }
    }


    /**
     * Temperatures arrive in Fahrenheit and are converted only when Celsius is selected, then
     * rounded; 68.4 °F stays as 68 in Fahrenheit mode.
     */
    public void prepareHourlyChart(ArrayList<DataHour> dataHour) {
        ArrayList<Integer> listHourTemp = new ArrayList<>();
        for (DataHour hour : dataHour) {
            int temp = (int) Math.round(hour.getTemperature());
            if (!isFahrenheit()) {
                temp = (int) (Math.round(AppUtils.fahrenheitToCelsius(hour.getTemperature())));
            }
            listHourTemp.add(temp);
        }

        initHourlyChart(listHourTemp);
    }


    /**
     * Builds the daily list over all of dailyData using the timezone id, then the bar chart
     * through updateDailyChart, which reads weatherEntity rather than dailyData. On API 24 and
     * later the list is at least days × 56 dp wide, for example 8 days give 448 dp. Like the
     * hourly list, it is rebuilt after a temperature unit change.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData,
                    timeZoneId, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(
                    getContext(), RecyclerView.HORIZONTAL, false);
            dailyRecycler.setLayoutManager(layoutManager);
            dailyRecycler.setItemAnimator(new DefaultItemAnimator());
            dailyRecycler.setAdapter(dailyAdapter);
            updateDailyChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dailyRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }
                    }
                }, 100L);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The handler is created lazily on the calling thread, which is the main thread for every
     * caller here. Removing before posting keeps at most one pending timeout per fragment, and the
     * 15-second delay is measured from the most recent load.
     */
    private void startRadarTimeout() {
        if (radarHandler == null) {
            radarHandler = new Handler();
        }
        radarHandler.removeCallbacks(radarTimeoutRunnable);
        radarHandler.postDelayed(radarTimeoutRunnable, 15000L);
    }

    /**
     * Needs a network connection and a loaded weatherEntity; its latitude and longitude strings
     * are parsed, so a bad value throws, and the callers catch and print it. After the first-call
     * check, it creates a new WebView, replaces whatever the container held and builds the URL
     * from the coordinates and the stored home-screen radar type, lowercased and mapped through
     * RadarUrlUtils.
     */
    public void showRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && weatherEntity != null) {
            Log.d("showRadarMap", "showRadarMap");
            double lat = Double.parseDouble(weatherEntity.getLatitude());
            double lon = Double.parseDouble(weatherEntity.getLongitude());

            String latLng = lat + "," + lon;

            if (lastRadarLocation == null) {
                lastRadarLocation = lat + "," + lon;
                return;
            }

            // The flag is set before loading so that visibility changes arriving during the load
            // do not start a second WebView.
            radarLoading = true;
            radarWebView = null;
            radarWebView = new WebView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            radarWebView.setLayoutParams(lp);
            radarAddressLayout.removeAllViews();
            radarAddressLayout.addView(radarWebView);

            AppUtils.isNightMode(getContext());
            String radarType = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();

            // Build url
            String url = "http://radar.example/en/radar-mobile?lat=" + lat
                    + "&lng=" + lon + "&overlay=" + RadarUrlUtils.toOverlayKey(radarType)
                    + RadarUrlUtils.applyOverlay(getContext(), radarType);

            // The static preview image is made visible before the page starts loading.
            radarFakeImage.setVisibility(View.VISIBLE);

            // load page trigger timeout 15s
            startRadarTimeout();

            WebSettings settings = radarWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Loads the initial URL
            radarWebView.loadUrl(url);
            settings.setBuiltInZoomControls(true);

            settings.setSupportZoom(true);
            settings.setAllowContentAccess(true);

            radarWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    DebugLog.loge(String.valueOf(progress + "%"));
                }
            });

            // onPageFinished cancels the timeout and marks the radar as loaded; setting the same
            // flags again on later finish events changes nothing. onPageStarted shows the progress
            // bar.
            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    if (radarHandler == null) {
                        radarHandler = new Handler();
                    }
                    radarHandler.removeCallbacks(radarTimeoutRunnable);

                    radarLoaded = true;
                    radarLoading = false;
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    radarProgress.setVisibility(View.VISIBLE);
                }

            });
        } else {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
        }
    }

    /**
     * Three cases. If the page is shown and resumed, it loads its weather through setAddress with
     * the stored loadData, refreshes ads and, for pages before index 4, starts the radar if it is
     * neither loaded nor loading. If it is shown but not yet resumed, it only records
     * visibleHintSeen so onResume can replay the call. If it is hidden, nothing is done.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && this.isResumed()) {
            visibleHintSeen = true;
            // A page loads its weather each time it is shown, and takes the shared banner.
            setAddress(address, loadData);
            refreshHomeAds();
            if (pageIndex < 4) {
                if (!radarLoaded && !radarLoading) {
                    try {
                        if (!radarHidden) {
                            showRadarMap();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (isVisibleToUser) {
            visibleHintSeen = true;
        } else if (!isVisibleToUser) {
            if (visibleHintSeen) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hint recorded before resume (the first page, or a page chosen while the home was
        // paused) is taken up now.
        if (visibleHintSeen && getUserVisibleHint()) {
            // Calling setUserVisibleHint again while resumed runs the full load path of the first
            // case.
            setUserVisibleHint(true);
        }
        // Paired with onPause so the radar WebView's page processing is paused while the fragment
        // is paused and resumed with it.
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Only a hint that arrives while paused is taken up on the next resume.
        visibleHintSeen = false;
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    /**
     * The WebView is stopped, its cache cleared and destroyed only if a load was started or
     * finished. Both flags are then reset whatever happens, and any exception is printed so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {

        try {
            if (radarWebView != null  && (radarLoading || radarLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            radarLoading = false;
            radarLoaded = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs the base handling first, then puts back the default header background and stops the
     * refresh spinner.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        mainActivity.refreshHeaderColor(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);

    }

    /**
     * Picks the header drawable from the current weather icon and falls back to bg1 when there is
     * no icon; nothing happens while the activity reference is null.
     */
    public void updateBackground() {

        if (mainActivity != null) {
            if (currentWeather != null && currentWeather.getIcon() != null) {
                mainActivity.refreshHeaderColor(AppUtils.getBackgroundForIcon(currentWeather.getIcon()));
            } else {
                mainActivity.refreshHeaderColor(R.drawable.bg1);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both "more" links open only when hourlyData is non-empty, and updateUI fills it together
        // with dailyData. Before a detail screen is shown, the drawer is locked closed, and the
        // detail fragment receives the full list together with the timezone id, the offset and the
        // address name.
        switch (v.getId()) {
            case R.id.llMoreDay:

                if (hourlyData.size() != 0) {
                    mainActivity.dailyDetailFragment = new DailyDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timeZoneId);
                    bundle.putInt("KEY_OFFSET", timeZoneOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyDetailFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


                    mainActivity.showFragment(mainActivity.dailyDetailFragment,
                            true);
                }
                break;
            case R.id.llMoreHour:
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyDetailFragment = new HourlyDetailFragment();
                    Bundle hourlyBundle = new Bundle();
                    hourlyBundle.putSerializable("KEY_HOURLY", hourlyData);
                    hourlyBundle.putString("KEY_TIMEZONE", timeZoneId);
                    hourlyBundle.putInt("KEY_OFFSET", timeZoneOffset);
                    hourlyBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyDetailFragment.setArguments(hourlyBundle);
                    NavigationDrawerFragment.drawerLayout
                            .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                    mainActivity.showFragment(mainActivity.hourlyDetailFragment,
                            true);
                }
                break;
            // Four different radar views lead to the same radar screen; the instanceof check
            // leaves taps with no effect if the host is not MainActivity.
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;

        }
    }

    /**
     * Goes through loadCachedWeather, so a pull within 15 minutes of the last save reuses the
     * stored data and stops the spinner without making a network request.
     */
    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        loadCachedWeather();
        mainActivity.setClickableViews(true);

    }

    /**
     * Reloads the page's weather under the 15-minute rule of loadCachedWeather.
     */
    public void refresh() {
        // Before onCreateView there are no views to update, so nothing is loaded.
        if (rootView != null) {
            loadCachedWeather();
        }
    }

    /**
     * Always stores the address and loadData, even before the views exist. Once they exist it
     * updates the lock text and the title. An ad-slot address shows the two banners; any other
     * address reads stored weather in the background. Any earlier read is cancelled first, and a
     * cancelled AsyncTask skips onPostExecute, so only the newest result reaches updateUI.
     */
    public void setAddress(Address newAddress, boolean loadData) {
        address = newAddress;
        this.loadData = loadData;
        // Before its views exist the page keeps the address; onCreateView loads it.
        if (rootView == null) {
            return;
        }
        boolean adView = address.isAdView();
        List<Address> list = Preference.getAddressList(getContext());
        if (list != null && list.size() > 3) {
            mainActivity.getLockTextView().setVisibility(View.GONE);
        } else {
            mainActivity.getLockTextView().setVisibility(View.VISIBLE);
        }
        // Only the current-location address gets the localized fallback name; other addresses with
        // an empty name keep it.
        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
            if (address.isCurrentAddress) {
                address.setFormatted_address(getString(R.string.txt_current_location));
            }
        }
        mainActivity.updateTitle(address.getFormatted_address());
        if (adView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdsHelper.addAdView(adsTwoLayout, BannerHolder.mainBanner);
            AdsHelper.addAdView(nativeHomeLayout, BannerHolder.pageBanner);
            scrollPageAds.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            scrollWeather.fullScroll(ScrollView.FOCUS_UP);
            // An address without geometry has no lookup key, so no weather is loaded for this
            // page.
            if (address != null && address.getGeometry() != null) {
                String latLng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                if (addressWeatherTask != null) {
                    addressWeatherTask.cancel(true);
                }
                addressWeatherTask = new AddressWeatherTask(getContext(), latLng);
                addressWeatherTask.execute("");
            }
        }
    }

    /**
     * Central render step, used by every load path. It takes the offset, current conditions and
     * lists from the entity, fills every text and icon, then builds the lists and charts, sets the
     * sun progress and starts the radar. Later callbacks such as unit changes read the fields set
     * here.
     */
    private void updateUI(WeatherEntity weatherData) {
        // A page that the pager dropped (its list was rebuilt) while its weather loaded shows nothing.
        if (!isAdded()) {
            return;
        }

        // When loadData is set, the entity is also saved under KEY_ADD_DATABASE_WEATHER.
        if (loadData) {
            PreferenceHelper.saveObjectSPR(weatherData, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        if (weatherData == null) {
            return;
        }
        DebugLog.loge("updateUI");
        this.weatherEntity = weatherData;

        try {
            // The API gives the offset in hours as a string; for example "5.5" becomes 5.5 ×
            // 3,600,000 = 19,800,000 ms. If the string cannot be parsed, the previous offset is
            // kept.
            timeZoneOffset = (int) (Float.parseFloat(weatherData.getOffset()) * (60 * 60 * 1000));
        } catch (NumberFormatException e) {

        }
        scrollWeather.fullScroll(ScrollView.FOCUS_UP);
        scrollPageAds.fullScroll(ScrollView.FOCUS_UP);
        currentWeather = weatherData.getCurrently();
        timeZoneId = weatherData.getTimezone();
        // Check if current address -> update offset timezone using current offset timezone device
        if (loadData) {
            // For the loadData page, the device's own offset is used, with daylight saving added
            // when it is in effect; for example a UTC+1 device in summer time gets 3,600,000 +
            // 3,600,000 = 7,200,000 ms. That value is also saved under KEY_HOME_ADDRESS_OFFSET.
            int currentDeviceOffset = TimeZone.getDefault().getRawOffset();
            boolean deviceInDayLightTime = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());

            if (deviceInDayLightTime) {
                currentDeviceOffset = currentDeviceOffset + TimeZone.getDefault().getDSTSavings();
            }

            if (timeZoneOffset != currentDeviceOffset) {
                timeZoneOffset = currentDeviceOffset;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeZoneOffset, getContext());
        }


        // API times are in seconds and are multiplied by 1000 to get milliseconds; the date line
        // is the short day name ("EEE") followed by the formatted date.
        dateText.setText(DateFormatter.formatTime(
                currentWeather.getTime() * 1000, timeZoneOffset,
                "EEE") + " "
                + DateFormatter.formatDate(
                currentWeather.getTime() * 1000, timeZoneOffset,
                getContext()));
        hourText.setText(DateFormatter.formatTime(
                currentWeather.getTime() * 1000, timeZoneOffset,
                "HH:mm"));
        currentTimeTopText.setText(DateFormatter.formatTime(
                currentWeather.getTime() * 1000, timeZoneOffset,
                "HH:mm"));
        summaryText.setText(AppUtils.translateSummary(
                currentWeather.getSummary(), getContext()));

        summaryText.setSelected(true);

        // The lists are replaced wholesale; "today", the sunrise and the sunset all come from the
        // first daily entry.
        hourlyData = weatherData.getHourly().getData();
        dailyData = weatherData.getDaily().getData();
        today = dailyData.get(0);
        String sunrise;

        if (!use12HourClock()) {
            // Get today sun time
            sunrise = DateFormatter
                    .formatTime(
                            weatherData.getDaily().getData().get(0)
                                    .getSunriseTime() * 1000,
                            timeZoneOffset, "HH:mm");
            sunriseText.setText(sunrise);

            String sunset = DateFormatter
                    .formatTime(
                            weatherData.getDaily().getData().get(0)
                                    .getSunsetTime() * 1000,
                            timeZoneOffset, "HH:mm");
            sunsetText.setText(sunset);

            // show sun times in the top bar
            sunriseTopText.setText(sunrise);
            sunsetTopText.setText(sunset);
        } else {
            // Dots are stripped from the sunrise am/pm marker, so "a.m." becomes "am", and the top
            // bar shows both times in upper case, such as "AM".
            sunrise = DateFormatter
                    .formatTime(
                            weatherData.getDaily().getData().get(0)
                                    .getSunriseTime() * 1000,
                            timeZoneOffset, "hh:mm a").replaceAll("\\.", "");
            sunriseText.setText(sunrise);

            String sunset = DateFormatter
                    .formatTime(
                            weatherData.getDaily().getData().get(0)
                                    .getSunsetTime() * 1000,
                            timeZoneOffset, "hh:mm a");
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise.toUpperCase());
            sunsetTopText.setText(sunset.toUpperCase());

        }

        updateCurrentTimeText();

        String temp = "";

        // Stored temperatures are in Fahrenheit and are shown unchanged in Fahrenheit mode; the
        // top-bar minimum and maximum come from today's daily entry.
        if (isFahrenheit()) {
            temp = "°" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currentWeather.getTemperature()));
            currentTempUnitText.setText(temp);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            temp = "°" + getContext().getString(R.string.C);
            temperatureText.setText("" + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getTemperature())));
            currentTempUnitText.setText(temp);
            minTempTopText.setText(Math.round((AppUtils.fahrenheitToCelsius(today.getTemperatureMin()))) + "°");
            maxTempTopText.setText(Math.round((AppUtils.fahrenheitToCelsius(today.getTemperatureMax()))) + "°");
        }

        /***
         * 0:km/h
         * 1: mph,
         * 2: m/s
         */
        int unitSpeed = PreferenceHelper.getIntSPR(
                "key_wind_speed_unit", getContext(), 0);
        // Wind speed arrives in mph; unit 0, the default, converts it to km/h, 1 shows mph
        // unchanged, and any other value converts to m/s. The same text goes to the detail row and
        // the top bar.
        if (unitSpeed == 0) {
            windSpeedText.setText(
                    Math.round(AppUtils.mphToKmh(currentWeather.getWindSpeed()))
                            + " " + getContext().getString(R.string.distance_km));

            windSpeedTopText.setText(
                    Math.round(AppUtils.mphToKmh(currentWeather.getWindSpeed()))
                            + " " + getContext().getString(R.string.distance_km));
        } else if (unitSpeed == 1) {
            windSpeedText.setText(Math.round(currentWeather.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));

            windSpeedTopText.setText(Math.round(currentWeather.getWindSpeed())
                    + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round((AppUtils.mphToMs(currentWeather.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText((Math.round(AppUtils.mphToMs(currentWeather.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }


        // Cloud cover and humidity are fractions from 0 to 1, scaled to whole percentages; for
        // example 0.734 shows as "73%".
        cloudCoverText.setText(Math.round(currentWeather.getCloudCover() * 100)
                + "%");
        weatherIcon.setImageResource(AppUtils.getWeatherIconResource(currentWeather.getIcon()));
        humidityText.setText(Math.round(currentWeather.getHumidity() * 100)
                + "%");

        humidityBotText.setText(Math.round(currentWeather.getHumidity() * 100)
                + "%");
        // The default unit is 1 (hPa); 0 is mmHg, 2 atm and 3 mbar, and any other value leaves the
        // previous pressure text. The pressure comes from today's daily entry, not the current
        // conditions.
        int unitPressure = PreferenceHelper.getIntSPR(
                "key_pressure_unit", getContext(), 1);
        if (unitPressure == 0) {
            pressureText.setText(AppUtils.convertPressureToMmHg(today.getPressure()) + " "
                    + getContext().getString(R.string.mmhg_str));
        } else if (unitPressure == 1) {
            pressureText.setText(AppUtils.formatPressure(today.getPressure())
                    + " " + getContext().getString(R.string.hpa_str));
        } else if (unitPressure == 2) {
            pressureText.setText(AppUtils.pressureToAtm(today.getPressure()) + " "
                    + getContext().getString(R.string.atm_str));

        } else if (unitPressure == 3) {
            pressureText.setText(AppUtils.pressureToMbar(today.getPressure()) + " "
                    + getContext().getString(R.string.mbar_str));
        }
        if (isFahrenheit()) {
            apparentTempText.setText(""
                    + Math.round(currentWeather.getApparentTemperature()));

            dewPointText.setText(""
                    + Math.round(currentWeather.getDewPoint()));
        } else {
            apparentTempText.setText(""
                    + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getApparentTemperature())));

            dewPointText.setText(""
                    + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getDewPoint())));
        }


        int unitPrecipitation = PreferenceHelper.getIntSPR(
                "key_precipitation_unit", getContext(), 0);
        if (unitPrecipitation == 0) {
            // Millimetres use "#.######", which gives up to six decimals and drops trailing zeros;
            // the inches branch gives exactly four decimals using the default locale's decimal
            // separator.
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(df.format(AppUtils.inchToMm(currentWeather.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            String curentPrecip = String.format("%.4f", currentWeather.getPrecipIntensity());
            precipitationText.setText(curentPrecip + getContext().getString(R.string.inch_str));
        }
        // The probability is a fraction scaled to a percentage, the same way as humidity.
        precipProbText.setText(Math.round(currentWeather
                .getPrecipProbability() * 100)
                + "%");
        uvIndexText.setText(currentWeather.getUvIndex() + "");

        // Change precip prob label
        precipProbLabel = (TextView) rootView.findViewById(R.id.lbPreciProbability);

        try {
            if (currentWeather.getPrecipType() != null && currentWeather.getPrecipType().toLowerCase().equals("snow")) {
                precipProbLabel.setText(chanceSnowLabel);
            } else {
                precipProbLabel.setText(chanceRainLabel);
            }
        } catch (Exception ex) {
            if (precipProbLabel != null) {
                precipProbLabel.setText(R.string.precip_probability_str);
            }
        }

        // These run after all the fields above are set, because they read hourlyData, dailyData,
        // timeZoneOffset and weatherEntity.
        setupHourlyList();
        setupDailyList();

        // The bearing in degrees is turned into a direction text by AppUtils.
        windText.setText(AppUtils.getWindDirection(currentWeather.getWindBearing(),
                getContext()));

        AppUtils.getWindDirection(currentWeather.getWindBearing(),
                getContext());


        precipTypeIcon.setImageResource(AppUtils.getWeatherIconResource(currentWeather
                .getIcon()));

        mainActivity.refreshHeaderColor(AppUtils.getBackgroundForIcon(currentWeather.getIcon()));

        // A view keeps only one touch listener, so the second call below replaces the first. After
        // a render, touching the scroll view asks the refresh layout not to intercept, and refresh
        // is left to the scroll-position listener.
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        scrollWeather.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // Enables pull-to-refresh only at the very top of the content, as bindViews does.
        scrollWeather.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                if (scrollWeather.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Calculate sun progress percent
        DataDay dataDay = dailyData.get(0);

        // Progress is the share of daylight that has passed, in whole percent. With sunrise at
        // 21,600 s, sunset at 64,800 s and now at 43,200 s, the duration is 43,200 and the
        // progress is (21,600 × 100) / 43,200 = 50. A zero duration leaves the progress at 0.
        int duration = (int) (dataDay.getSunsetTime() - dataDay.getSunriseTime());

        long currentTime = weatherEntity.getCurrently().getTime();
        int sunProgressPercent = 0;
        if (duration != 0) {
            sunProgressPercent = (int) (((currentTime - dataDay.getSunriseTime()) * 100) / duration);
        }

        sunProgressBar.setMax(100);
        // Before sunrise the value is negative and is shown as 0; after sunset it is above 100 and
        // is shown as 100.
        if (sunProgressPercent >= 0 && sunProgressPercent <= 100) {
            sunProgressBar.setProgress(sunProgressPercent);
        } else {
            if (sunProgressPercent > 100) {
                sunProgressBar.setProgress(100);
            }

            if (sunProgressPercent < 0) {
                sunProgressBar.setProgress(0);
            }
        }

        // The radar starts only after weatherEntity is set, because showRadarMap takes its
        // coordinates from it.
        if (pageIndex < 4) {

            if (!radarLoaded && !radarLoading) {
                try {
                    if (!radarHidden) {
                        showRadarMap();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Each item in the list becomes one bar; on API 24 and later the minimum width is based on
     * dailyData's size at 56 dp per day, the same as the daily list, so the bars line up with it.
     */
    public void setDailyChart(ArrayList<BarChartItem> listDaily) {
        BarChartAdapter barChartAdapter = new BarChartAdapter(getContext(), listDaily);
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(), RecyclerView.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(layoutManager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(barChartAdapter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * The left and right margins are 16 dp in 12-hour mode and 7 dp otherwise, changing along with
     * the wider or narrower item width that setupHourlyList uses for each clock format.
     */
    public void updateChartMargins() {

        // Update chart margins location
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();

        if (use12HourClock()) {
            param.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            param.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            param.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            param.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);

        }
        hourlyChart.setLayoutParams(param);
    }

    /**
     * Does nothing until an entity with daily data is loaded. Each day becomes a (range, min, max)
     * item, truncated to whole degrees in the selected unit. Every item then gets the largest
     * range as its progressMax, so all bars share one scale. For example, days of 50–70 °F and
     * 55–80 °F give ranges 20 and 25, and both items get progressMax 25.
     */
    public void updateDailyChart() {
        if (weatherEntity != null && weatherEntity.getDaily() != null && !weatherEntity.getDaily().getData().isEmpty()) {
            // Update daily chart
            ArrayList<BarChartItem> listTempDaily = new ArrayList<>();
            int maxDiff = 0;

            int diff;
            int minTemp;
            int maxTemp;
            for (DataDay dataItem :
                    weatherEntity.getDaily().getData()) {

                double tempMax = dataItem.getTemperatureMax();
                double tempMin = dataItem.getTemperatureMin();
                if (!isFahrenheit()) {
                    tempMax = (int) (AppUtils.fahrenheitToCelsius(dataItem.getTemperatureMax()));
                    tempMin = (int) (AppUtils.fahrenheitToCelsius(dataItem.getTemperatureMin()));
                }
                // In Celsius mode the bounds are truncated before the difference is taken; in
                // Fahrenheit mode the difference of the raw values is truncated.
                diff = (int) Math.abs(tempMax - tempMin);
                if (maxDiff < diff) {
                    maxDiff = diff;
                }

                minTemp = (int) tempMin;
                maxTemp = (int) tempMax;

                listTempDaily.add(new BarChartItem(diff, minTemp, maxTemp));
            }

            for (int i = 0; i < listTempDaily.size(); i++) {
                listTempDaily.get(i).progressMax = maxDiff;
            }

            setDailyChart(listTempDaily);
        }
    }

    /**
     * Refreshes the precipitation and wind speed texts for the selected units.
     */
    @Override
    public void onMeasureUnitChanged() {
        // Redraws from the currentWeather already held, with no reload. The inches branch prints
        // the raw double with String.valueOf, for example "0.0123", instead of the fixed four
        // decimals used in updateUI.
        super.onMeasureUnitChanged();

        if (PreferenceHelper.getIntSPR(
                "key_precipitation_unit", getContext(), 0) == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            precipitationText.setText(String.valueOf(df.format(AppUtils.inchToMm(currentWeather.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str)));
        } else {
            String curentPrecip = String.valueOf(currentWeather.getPrecipIntensity());
            precipitationText.setText(curentPrecip + getContext().getString(R.string.inch_str));
        }

        int unitSpeed = PreferenceHelper.getIntSPR(
                "key_wind_speed_unit", getContext(), 0);
        if (unitSpeed == 0) {
            windSpeedText.setText(Math.round(AppUtils.mphToKmh(currentWeather.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(AppUtils.mphToKmh(currentWeather.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (unitSpeed == 1) {
            windSpeedText.setText(Math.round(currentWeather.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currentWeather.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round((AppUtils.mphToMs(currentWeather.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText((Math.round(AppUtils.mphToMs(currentWeather.getWindSpeed()))) + " " + getContext().getString(R.string.distance_mpers));
        }
    }

    /**
     * Redraws every temperature from the Fahrenheit values already held. The lists and charts are
     * rebuilt because the adapters and chart points capture the unit when they are built.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currentWeather.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currentWeather.getDewPoint()));
            temperatureText.setText("" + Math.round(currentWeather.getTemperature()));
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
            currentTempUnitText.setText("°" + getString(R.string.F));
        } else {
            apparentTempText.setText("" + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getApparentTemperature())));
            dewPointText.setText("" + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getDewPoint())));
            minTempTopText.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(AppUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "°");
            currentTempUnitText.setText("°" + getString(R.string.C));
            // single digit temperatures above zero get a leading zero
            if (Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getTemperature())) < 10
                    && Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(AppUtils.fahrenheitToCelsius(currentWeather.getTemperature())));
            }
        }
        setupHourlyList();
        setupDailyList();
    }

    /**
     * A non-null timeZoneId means updateUI has already run, so weatherEntity and its daily data
     * are there to redraw from. The hourly list is rebuilt because its adapter captures the clock
     * format, and rebuilding it also resets the chart margins through initHourlyChart.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        if (timeZoneId != null) {
            if (!use12HourClock()) {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0)
                        .getSunriseTime() * 1000, timeZoneOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0)
                        .getSunsetTime() * 1000, timeZoneOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0)
                        .getSunriseTime() * 1000, timeZoneOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTime(weatherEntity.getDaily().getData().get(0)
                        .getSunsetTime() * 1000, timeZoneOffset, "hh:mm a"));
            }
            updateCurrentTimeText();
            setupHourlyList();
        }
    }

    /**
     * Formats the clock through DateFormatter.formatOffsetTime with the page's offset rather than
     * the entity's timestamp, so it can be refreshed without new data; any exception leaves the
     * previous text.
     */
    @Override
    public void updateCurrentTimeText() {
        try {
            if (!use12HourClock()) {
                currentTimeTopText.setText(DateFormatter.formatOffsetTime(timeZoneOffset, "HH:mm"));
            } else {
                String strAmPm = DateFormatter.formatOffsetTime(timeZoneOffset, "a").replaceAll("\\.", "");
                currentTimeTopText.setText(DateFormatter.formatOffsetTime(timeZoneOffset, "hh:mm") + " " + strAmPm.toUpperCase());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Stops the loading dialog and spinner for every request type. For weather requests it also
     * clears the fetcher's in-progress flag so a later fetch can go ahead, re-enables the
     * activity's clickable views and shows the message when one is given. Any response code other
     * than -101 also resets the header background. The base handling runs last.
     */
    @Override
    public void onError(RequestType type, int responseCode, String errorMsg) {
        AppUtils.hideLoadingDialog();
        swipeRefresh.setRefreshing(false);
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onError: " + address.getFormatted_address());
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            weatherFetcher.setRequestInProgress(false);

            mainActivity.setClickableViews(true);

            if (responseCode != -101) {
                mainActivity.refreshHeaderColor(R.drawable.bg1);
            }

            swipeRefresh.setRefreshing(false);
            if (!errorMsg.isEmpty()) {
                showError(errorMsg);

            }
        }
        super.onError(type, responseCode, errorMsg);
    }

    /**
     * Parsing and saving happen off the main thread in WeatherFetchTask. A parse still running
     * from an earlier response is cancelled, so only the newest response reaches updateUI.
     */
    @Override
    public void onSuccess(RequestType type, String response, String latLng) {
        Log.e(WeatherHomeFragment.class.getSimpleName(), "onSuccess: " + address.getFormatted_address());
        AppUtils.hideLoadingDialog();
        swipeRefresh.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherFetchTask != null) {
                weatherFetchTask.cancel(true);
                weatherFetchTask = null;
            }
            weatherFetchTask = new WeatherFetchTask(response);
            weatherFetchTask.execute("");
        }
        super.onSuccess(type, response, latLng);
    }

    private WeatherFetchTask weatherFetchTask;

    /**
     * Parses a weather response, saves it and updates widgets in the background, then renders it
     * on the main thread. It reads the fragment's current address, so a result is stored under
     * whatever address the page holds when it runs.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private String responseJson;
        private WeatherEntity entity = null;

        WeatherFetchTask(String responseJson) {
            this.responseJson = responseJson;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // If parsing returns null, nothing is saved and the UI is left as it was, but
            // onPostExecute still stops the spinner.
            entity = AppUtils.parseWeatherEntity(responseJson);

            if (entity != null) {
                // Keep the address name shown on screen
                entity.setAddressFormatted(address.getFormatted_address());

                // The save time is what CachedWeatherTask and AddressWeatherTask compare against
                // to judge age.
                entity.setUpdatedTime(System.currentTimeMillis());

                //save data
                if (address != null) {
                    try {
                        // The key uses the same "lat,lng" form the readers build; an address with
                        // no geometry throws here, the exception is printed and nothing is saved.
                        String latLng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(getContext(), latLng, entity);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Widgets are updated after the save, so they can read the new data.
                AppUtils.updateWidgets(getContext());
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (entity != null) {
                updateUI(entity);
            }

            swipeRefresh.setRefreshing(false);
            mainActivity.setClickableViews(true);
        }
    }

    CachedWeatherTask cachedWeatherTask;

    /**
     * Needs an address with geometry and location, otherwise nothing happens and a running spinner
     * stays on. Any earlier read is cancelled so only the latest one decides whether to fetch, and
     * errors while starting the task are ignored.
     */
    private void loadCachedWeather() {
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();

            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);

            try {
                if (cachedWeatherTask != null) {
                    cachedWeatherTask.cancel(true);
                }
                String latLngStr = latitude + "," + longitude;
                cachedWeatherTask = new CachedWeatherTask(getContext(), latLngStr, longitude, latitude);
                cachedWeatherTask.execute("");
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Reads stored weather for the key in the background, then on the main thread either starts a
     * network fetch or uses what it found.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String latLngKey;
        double lng;
        double lat;

        public CachedWeatherTask(Context context, String latLngKey, double lng, double lat) {
            this.context = context;
            this.latLngKey = latLngKey;
            this.lng = lng;
            this.lat = lat;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, latLngKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {

            // if weatherEntity != null then query from db
            // if expire time 15 minute then fetch data from server
            if (weatherEntity == null || ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 60000 * 15)) {
                if (AppUtils.isNetworkConnected(context)) {
                    AppUtils.showLoadingDialog(context, context.getString(R.string.alert_loading_data));
                    weatherFetcher.fetchWeatherIfOlderThanQuarterHour(lat, lng, 0);
                } else {
                    // Display no connection
                    mainActivity.refreshHeaderColor(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }
            } else {
                DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));

                // Stored data is drawn only when the page shows nothing yet, so a refresh with
                // fresh data just stops the spinner without drawing the same values again.
                if (WeatherHomeFragment.this.weatherEntity == null) {
                    // fetch data from db
                    updateUI(weatherEntity);
                }
                swipeRefresh.setRefreshing(false);
                mainActivity.setClickableViews(true);
            }
        }
    }

    AddressWeatherTask addressWeatherTask;

    /**
     * First read made when a page is shown. The header colour comes from the stored icon at once,
     * before any age check.
     */
    private class AddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String latLngKey;

        public AddressWeatherTask(Context context, String latLngKey) {
            this.latLngKey = latLngKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), latLngKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            if (entity != null) {
                mainActivity.refreshHeaderColor(AppUtils.getBackgroundForIcon(entity.getCurrently().getIcon()));
                // stored data older than 30 minutes is reloaded
                if (System.currentTimeMillis() - entity.getUpdatedTime() > 1800000L) {
                    loadCachedWeather();
                } else {
                    updateUI(entity);
                }
            } else {
                loadCachedWeather();
            }
        }
    }

    /**
     * Called by the adapters for taps on day and hour rows; it opens the same detail screens as
     * the "more" links, with the drawer locked closed, but without the empty-list check.
     */
    @Override
    public void handleClick(View view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.dailyDetailFragment = new DailyDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", timeZoneId);
                bundle.putInt("KEY_OFFSET", timeZoneOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyDetailFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);


                mainActivity.showFragment(mainActivity.dailyDetailFragment,
                        true);

                break;
            case R.id.ll_hour:
                mainActivity.hourlyDetailFragment = new HourlyDetailFragment();
                Bundle hourlyBundle = new Bundle();
                hourlyBundle.putSerializable("KEY_HOURLY", hourlyData);
                hourlyBundle.putString("KEY_TIMEZONE", timeZoneId);
                hourlyBundle.putInt("KEY_OFFSET", timeZoneOffset);
                hourlyBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyDetailFragment.setArguments(hourlyBundle);
                NavigationDrawerFragment.drawerLayout
                        .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                mainActivity.showFragment(mainActivity.hourlyDetailFragment,
                        true);


                break;
            default:
                break;
        }
    }

    /**
     * When a row in either list is touched, the pager is asked not to intercept, so a horizontal
     * drag scrolls the list instead of switching pages.
     */
    @Override
    public void onTouchAction(View view, int item) {

        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(
                        true);
                break;
            case R.id.ll_hour:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(
                        true);
                break;
            default:
                break;
        }
    }

    /**
     * The tapped item's index is used to pick the day from the entity's daily data; an index out
     * of range or an address with no geometry throws, and the catch logs it, so no screen opens.
     */
    @Override
    public void onItemClick(View view, int item, boolean isClick) {

        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weatherEntity != null) {
                        String addressFormated = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        long time = weatherEntity.getDaily().getData().get(item).getTime();
                        mainActivity.dayDetailFragment = DayDetailFragment.newInstance(addressFormated, timeZoneId, lat, lng, time);
                        NavigationDrawerFragment.drawerLayout
                                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.dayDetailFragment,
                                true);
                    }
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
                break;
            default:
                break;
        }
    }

    /***
     * Shows the ad page or the bottom ad when ads are enabled and the network is connected.
     */
    public void refreshHomeAds() {

        if (AppConfig.showAds && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                /**
                 * add two native A
                 */

                AdsHelper.addAdView(nativeHomeLayout, BannerHolder.pageBanner);
                AdsHelper.addAdView(adsTwoLayout, BannerHolder.mainBanner);
                scrollPageAds.fullScroll(ScrollView.FOCUS_UP);
            } else {
                AdsHelper.addAdView(adViewBottomLayout, BannerHolder.mainBanner);
            }
        }
    }

    /**
     * Set whenever the page becomes visible, cleared in onPause and read in onResume to replay a
     * visibility call that arrived before the page was resumed.
     */
    private boolean visibleHintSeen = false;
}
