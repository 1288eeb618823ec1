/*
 * Drives a two-page ViewPager shown by a lock-screen Service. Page 0 holds the clock, current
 * conditions, an hourly strip, an unlock bar and a settings button, and page 1 holds detailed
 * readings with hourly and daily lists. The constructor registers the adapter with three
 * BannerHolder observer lists and a system time-tick receiver; destroyItem removes the observers,
 * but the receiver stays until the owner calls unregisterTimeReceiver. Binding page 0 stores its
 * clock views in fields that updateTime refreshes each minute. The settings dialog starts or stops
 * ServiceLockScreen and schedules or cancels three daily AlarmService alarms, saving each choice
 * in preferences, while weather values are read as mph, degrees Fahrenheit and inches and
 * converted to the units chosen in preferences.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.weather.Currently;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.service.AlarmService;
import dranedex.weatherapp.liveforecast.free.service.ServiceLockScreen;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.ConnectionChecker;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.weather.ActionListener;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;
import dranedex.weatherapp.liveforecast.free.weather.ClickHandler;
import dranedex.weatherapp.liveforecast.free.weather.SwipeCallback;
import dranedex.weatherapp.liveforecast.free.weather.UnlockBar;
import dranedex.weatherapp.liveforecast.free.weather.listener.pager.PagerTouchListener;
import dranedex.weatherapp.liveforecast.free.weather.listener.refresh.RefreshListener;
import dranedex.weatherapp.liveforecast.free.weather.listener.time.TimeTickListener;

/**
 * Besides paging, the adapter receives time ticks, pager touches, refreshes and hourly-list
 * actions, and it passes itself to each HourlyAdapter as that adapter's ActionListener.
 */
public class LockScreenAdapter extends PagerAdapter implements TimeTickListener, PagerTouchListener, RefreshListener, ActionListener {

    /**
     * The Service given to the constructor, used for resources, preferences, system services,
     * receiver registration and as the dialog's context.
     */
    private Context context;
    /**
     * Null when no forecast is available; then neither page fills in weather data.
     */
    private WeatherEntity weather;
    private String locationName;
    /**
     * Milliseconds added to UTC when formatting the date, sunrise and sunset times, and handed to
     * each HourlyAdapter.
     */
    private int timeOffset = 0;
    private ClickHandler clickHandler;
    private SwipeCallback unlockCallback;
    /**
     * Set from page 0 during bindBannerViews; until then updateTime does nothing.
     */
    private TextView timeHourView;
    private TextView ampmView;
    private ConnectionChecker notificationChecker;
    private ViewPager viewPager;
    /**
     * This instance is used only for the KEY_LOCK_SCREEN boolean; the other settings go through
     * PreferenceHelper's static string and int methods.
     */
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * ACTION_TIME_TICK arrives once a minute, so the clock on page 0 advances without a timer of
     * its own.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public LockScreenAdapter(Service context, @Nullable WeatherEntity weatherObj, @Nullable String locName,
                             ClickHandler clickHandler, LockScreenCallback lockScreenCallback, SwipeCallback unlockCallback,
                             ConnectionChecker connectionChecker, ViewPager viewPager) {
        this.context = context;
        this.weather = weatherObj;
        this.clickHandler = clickHandler;
        this.unlockCallback = unlockCallback;
        this.locationName = locName;

        // Registration happens at construction rather than in instantiateItem, so events and ticks
        // reach the adapter before any page is bound.
        BannerHolder.refreshObservers.register(this);
        BannerHolder.pagerTouchObservers.register(this);
        BannerHolder.timeTickObservers.register(this);

        this.notificationChecker = connectionChecker;
        this.viewPager = viewPager;
        // This registration is removed only through unregisterTimeReceiver; destroyItem leaves it
        // in place.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        if (weatherObj != null) {
            try {
                // The offset is a decimal hour count, so "5.5" gives 5.5 × 60 × 60 × 1000 =
                // 19,800,000 ms. A non-numeric string leaves timeOffset at 0.
                timeOffset = (int) (Float.parseFloat(weatherObj.getOffset())
                        * 60 * 60 * 1000);
            } catch (NumberFormatException ignored) {
            }
        }
        // The device offset for the current moment is the raw zone offset plus DST savings while
        // daylight time is in effect. For a UTC+1 zone in summer that is 3,600,000 + 3,600,000 =
        // 7,200,000 ms.
        int gmtOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            gmtOffset += TimeZone.getDefault().getDSTSavings();
        }
        // After this check timeOffset equals the device offset in every case, so displayed times
        // follow the phone's zone rather than the forecast location's.
        if (timeOffset != gmtOffset) {
            timeOffset = gmtOffset;
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two cases in instantiateItem.
        return 2;
    }

    @Override
    public void onSwipeStart() {

    }

    @Override
    public void onSwipeEnd() {

    }

    public interface LockScreenCallback {

    }

    private void startLockService() {
        context.startService(new Intent(context, ServiceLockScreen.class));
    }

    private void stopLockService() {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /**
     * Request codes 111, 112 and 113 with an AlarmService intent match those used by
     * scheduleDailyAlarms. The HOUR_OF_DAY extra is left off because extras are not part of intent
     * matching, so these calls still cancel the scheduled alarms.
     */
    private void cancelDailyAlarms() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Sent when Done is tapped in the settings dialog, carrying only the action string.
     */
    private void sendUnlockBroadcast() {
        context.sendBroadcast(new Intent("dranedex.weatherapp.liveforecast.free.unlock"));
    }

    /**
     * One random minute offset and second are shared by all three alarms. minuteOffset is 0..4
     * and sec is 0..58, so minuteOffset=2, sec=30 schedules 06:08:30, 12:08:30 and 18:08:30.
     */
    private void scheduleDailyAlarms() {
        int minuteOffset = new Random().nextInt(5);
        int sec = new Random().nextInt(59);
        // Adding 6 puts each alarm between 6 and 10 minutes past its hour, and the same minute and
        // second apply to all three.
        scheduleAlarm(111, 6, (6 + minuteOffset), (sec));
        scheduleAlarm(112, 12, (6 + minuteOffset), (sec));
        scheduleAlarm(113, 18, (6 + minuteOffset), (sec));
    }

    /**
     * Targets today's date at the given time, keeping the current millisecond field. If that
     * moment has already passed, the first alarm is set for the next day, then every
     * INTERVAL_DAY.
     */
    private void scheduleAlarm(int reqCode, int hourOfDay, int minute, int second) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code and
        // intent, so the new one carries this call's HOUR_OF_DAY extra.
        PendingIntent pendingIntent = PendingIntent.getService(context, reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // RTC_WAKEUP uses wall-clock time and wakes the device. After the first trigger the alarm
        // repeats about every 24 hours.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Fills page 0. The whole body sits in one try block, so a missing view, an empty daily list
     * or a null model field is logged and leaves the page partly bound instead of stopping the
     * Service. Both preference strings parse to true only for "true" in any letter case, so an
     * absent value means Celsius and 24-hour time.
     */
    private void bindBannerViews(View view, final LockViews views) {
        try {
            boolean showInFahrenheitPref = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean showIn12TimePref = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            views.leftLayout = (LinearLayout) view.findViewById(R.id.ll_native_lock_left);
            views.summaryView = (TextView) view.findViewById(R.id.tv_summary_lock);
            views.typeTemperatureView = (TextView) view.findViewById(R.id.tv_type_temperate_lock);
            views.timeHourView = (TextView) view.findViewById(R.id.tv_time_hour_lock);
            views.timeTypeView = (TextView) view.findViewById(R.id.tv_type_time_lock_home);
            views.dayView = (TextView) view.findViewById(R.id.tv_time_day_lock);
            views.temperatureView = (TextView) view.findViewById(R.id.tv_temperature_lock);
            views.maxTemperatureView = (TextView) view.findViewById(R.id.tv_temperature_max_lock);
            views.minTemperatureView = (TextView) view.findViewById(R.id.tv_temperature_min_lock);
            views.windSpeedView = (TextView) view.findViewById(R.id.tv_wind_speed);
            views.thumbnailIcon = (ImageView) view.findViewById(R.id.iv_thumbnail_weather);
            views.hourList = (RecyclerView) view.findViewById(R.id.rv_hour_weather);
            views.settingsButton = (ImageView) view.findViewById(R.id.iv_setting_lock);
            views.cameraButton = (ImageView) view.findViewById(R.id.iv_camera_lock);
            views.addressView = (TextView) view.findViewById(R.id.tv_address_lock);
            views.unlockBar = (UnlockBar) view.findViewById(R.id.iv_unlock);
            // Kept in fields so updateTime can reach page 0's clock from the tick receiver and
            // from the TimeTickListener callback.
            timeHourView = views.timeHourView;
            ampmView = views.timeTypeView;
            // Clears the bar's state before new listeners are attached.
            views.unlockBar.reset();
            views.unlockBar.setOnUnlockListener(new UnlockBar.UnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockCallback != null) {
                        // A completed slide reports the end of the swipe to the unlock callback.
                        unlockCallback.onSwipeEnd();
                    }
                }
            });
            views.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the bar reports a swipe start. Returning false leaves the event
                    // to the bar's own handling, so it can still be slid.
                    unlockCallback.onSwipeStart();
                    return false;
                }
            });

            views.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handler is told first, then the dialog opens with this page's
                    // LockViews, which caches the dialog.
                    clickHandler.handleClick(v, true);
                    showSettingsDialog(views, v);
                }
            });
            views.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.handleClick(v, true);
                }
            });
            if (weather != null) {
                Currently currently = weather.getCurrently();
                // Index 0 is taken as today. An empty daily list throws here, and the catch then
                // leaves the rest of the page unset.
                DataDay todayForecast = weather.getDaily().getData().get(0);
                views.unlockBar.setContentDescription("Gif");
                views.addressView.setText(locationName);
                // The date is formatted with timeOffset, the same offset used for the hourly
                // strip.
                views.dayView.setText(DateFormatter.formatDate(System.currentTimeMillis(), timeOffset, context));
                views.summaryView.setText(AppUtils.translateSummary(currently.getSummary(), context));
                views.thumbnailIcon.setImageResource(AppUtils.getWeatherIconResource(currently.getIcon()));
                // Draws the clock at once instead of waiting up to a minute for the next tick.
                updateTime();
                // Unit 0, the default, converts to km/h; 1 shows mph unchanged; any other value
                // converts to metres per second.
                int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (windUnit == 0)
                    views.windSpeedView.setText(Math.round(AppUtils.mphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
                else if (windUnit == 1)
                    views.windSpeedView.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                else
                    views.windSpeedView.setText(Math.round(AppUtils.mphToMs(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                // In Fahrenheit mode values are shown as delivered; otherwise each is converted
                // from Fahrenheit first.
                if (showInFahrenheitPref) {
                    views.temperatureView.setText(Math.round(currently.getTemperature()) + "");
                    views.minTemperatureView.setText(context.getString(R.string.max_temperature) + Math.round(todayForecast.getTemperatureMax()));
                    views.maxTemperatureView.setText(context.getString(R.string.min_temperature) + Math.round(todayForecast.getTemperatureMin()));
                    views.typeTemperatureView.setText("f");
                } else {
                    views.typeTemperatureView.setText("c");
                    // Celsius readings from 1 to 9 get a leading zero, so 5 shows as "05". Zero,
                    // negatives and 10 or more are shown as rounded.
                    if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 &
                            Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        views.temperatureView.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    } else {
                        views.temperatureView.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    views.minTemperatureView.setText((context.getString(R.string.max_temperature) + Math.round(AppUtils.fahrenheitToCelsius(todayForecast.getTemperatureMax()))));
                    views.maxTemperatureView.setText((context.getString(R.string.min_temperature) + Math.round(AppUtils.fahrenheitToCelsius(todayForecast.getTemperatureMin()))));
                }
                // The hourly strip gets the same offset and unit flags as the page, and this
                // adapter as its ActionListener.
                ArrayList<DataHour> dataHours = weather.getHourly().getData();
                HourlyAdapter hourlyAdapter = new HourlyAdapter(context, dataHours, timeOffset, showInFahrenheitPref, showIn12TimePref, null, this);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                views.hourList.setLayoutManager(layoutManager);
                views.hourList.setItemAnimator(new DefaultItemAnimator());
                views.hourList.setAdapter(hourlyAdapter);
                hourlyAdapter.notifyDataSetChanged();
            }


        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void updateTime() {
        // Both views come from page 0; before that page is bound this returns without doing
        // anything.
        if (timeHourView != null && ampmView != null) {
            try {
                // The 24-hour pattern "HH:mm" shows 14:05 with an empty marker. The 12-hour branch
                // shows "hh:mm" as 02:05 and "a" as the marker, for example PM.
                if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                    timeHourView.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    ampmView.setText("");
                } else {
                    String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String amPm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    timeHourView.setText(time);
                    ampmView.setText(amPm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Undoes the registerReceiver call from the constructor, and the owner must call it when
     * finished. Exceptions, such as when the receiver is already removed, are logged rather than
     * thrown.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onPagerTouch(View v, int position) {
        // Sets the pager's no-intercept flag for the current gesture, and the flag also passes up
        // to its parents. A touched child such as a horizontal list then scrolls instead of
        // turning the page, and the flag clears at the next down event.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // This placeholder is returned unchanged for any position other than 0 or 1.
        View itemView = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Inflated with a null root, then added at an explicit index: banner at 0, details
                // at 1.
                itemView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                container.addView(itemView, 0);
                bindBannerViews(itemView, new LockViews());
                break;
            case 1:
                itemView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                container.addView(itemView, 1);
                bindDetailsViews(itemView, new LockViews());
                break;
        }
        // The view itself is the page key, which isViewFromObject compares by identity.
        return itemView;
    }


    /**
     * Fills page 1 only when a forecast exists. Unlike bindBannerViews, nothing here is caught, so
     * a missing view or an empty daily list throws to the pager. The preferences are parsed by the
     * same rules as on the banner.
     */
    private void bindDetailsViews(View view, final LockViews views) {
        if (weather != null) {
            boolean showInFahrenheitPref = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean showIn12TimePref = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            views.topAdContainer = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_top);
            views.bottomAdContainer = (LinearLayout) view.findViewById(R.id.ll_native_adview_lock_botton);
            views.temperatureDetailsView = (TextView) view.findViewById(R.id.tv_temperature_lock_details);
            views.typeTemperatureDetailsView = (TextView) view.findViewById(R.id.tv_type_temperature_details);
            views.maxTemperatureDetailsView = (TextView) view.findViewById(R.id.tv_temperature_max_lock_details);
            views.minTemperatureDetailsView = (TextView) view.findViewById(R.id.tv_temperature_min_lock_details);
            views.windDetailsView = (TextView) view.findViewById(R.id.tv_wind_details);
            views.windSpeedDetailsView = (TextView) view.findViewById(R.id.tv_wind_speed_details);
            views.summaryDetailsView = (TextView) view.findViewById(R.id.tv_summary_details);
            views.precipTypeIcon = (ImageView) view.findViewById(R.id.iv_precip_type_lock_details);
            views.dayDetailsList = (RecyclerView) view.findViewById(R.id.rv_day_lock_details);
            views.hourDetailsList = (RecyclerView) view.findViewById(R.id.rv_hour_lock_details);
            views.nameView = (TextView) view.findViewById(R.id.tv_name_lock);
            views.humidityView = (TextView) view.findViewById(R.id.tvHumidityLock);
            views.precipitationView = (TextView) view.findViewById(R.id.tvPrecipitationLock);
            views.windChillView = (TextView) view.findViewById(R.id.tvWindChillLock);
            views.sunriseView = (TextView) view.findViewById(R.id.tvSunriseLock);
            views.dewPointView = (TextView) view.findViewById(R.id.tvDewPointLock);
            views.cloudCoverView = (TextView) view.findViewById(R.id.tvCloudCoverLock);
            views.pressureView = (TextView) view.findViewById(R.id.tvPressureLock);
            views.sunsetView = (TextView) view.findViewById(R.id.tvSunsetLock);
            views.weatherIcon = (ImageView) view.findViewById(R.id.iv_weather_details_lock);
            views.shareButton = (ImageView) view.findViewById(R.id.iv_share_details_lock);
            views.rateButton = (ImageView) view.findViewById(R.id.iv_rate_details_lock);
            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dataDays = weather.getDaily().getData();
            ArrayList<DataHour> dataHours = weather.getHourly().getData();
            // Today is index 0 of the daily list, used for min and max and again for sunrise and
            // sunset.
            DataDay todayForecast = weather.getDaily().getData().get(0);
            String timezone = weather.getTimezone();

            views.nameView.setText(locationName);
            views.nameView.setSelected(true);
            views.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.handleClick(v, true);
                }
            });
            views.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickHandler.handleClick(v, true);
                }
            });
            // Cloud cover and humidity are fractions scaled to percent, so 0.37 becomes "37 %".
            views.cloudCoverView.setText(Math.round((currently.getCloudCover() * 100)) + " %");
            views.precipTypeIcon.setImageResource(AppUtils.getWeatherIconResource(currently.getIcon()));
            views.weatherIcon.setImageResource(AppUtils.getWeatherIconResource(currently.getIcon()));
            views.humidityView.setText(Math.round(((currently.getHumidity()) * 100)) + " %");

            // Default unit 1 is hectopascals, shown rounded. 0 converts to mmHg, 2 to atmospheres
            // and any other value to millibars.
            int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (pressureUnit == 0) {
                views.pressureView.setText(AppUtils.convertPressureToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
            } else if (pressureUnit == 1) {
                views.pressureView.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
            } else if (pressureUnit == 2) {
                views.pressureView.setText(AppUtils.pressureToAtm(currently.getPressure()) + " " + context.getString(R.string.atm_str));
            } else {
                views.pressureView.setText(AppUtils.pressureToMbar(currently.getPressure()) + " " + context.getString(R.string.mbar_str));
            }
            // Dew point follows the temperature preference and is converted from Fahrenheit when
            // Celsius is chosen.
            views.dewPointView.setText(Math.round(showInFahrenheitPref ? currently.getDewPoint() : AppUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            views.summaryDetailsView.setText(AppUtils.translateSummary(currently.getSummary(), context));
            views.windDetailsView.setText(AppUtils.getWindDirection(currently.getWindBearing(), context));
            if (!showIn12TimePref) {
                // Times are Unix seconds; multiplying by 1000L gives milliseconds in long
                // arithmetic before timeOffset is applied. 12-hour mode uses "hh:mm a", for
                // example 06:42 AM.
                views.sunriseView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                views.sunsetView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                views.sunriseView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                views.sunsetView.setText(DateFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            // Uses the same unit codes as the banner, but here the mph label comes from a string
            // resource.
            int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            if (windUnit == 0) {
                views.windSpeedDetailsView.setText(Math.round(AppUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (windUnit == 1) {
                views.windSpeedDetailsView.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            } else {
                views.windSpeedDetailsView.setText(Math.round(AppUtils.mphToMs(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
            }
            // Default 0 converts inches to millimetres with up to six decimals and no trailing
            // zeros, so 0.01 in gives 0.254 mm. Other values show inches with four fixed decimals,
            // such as 0.0100.
            int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (precipitationUnit == 0) {
                DecimalFormat df = new DecimalFormat("#.######");
                views.precipitationView.setText(df.format(AppUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                views.precipitationView.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
            }
            if (showInFahrenheitPref) {
                // Apparent temperature is what fills the wind-chill view.
                views.windChillView.setText(Math.round(currently.getApparentTemperature()) + "");
                views.typeTemperatureDetailsView.setText("f");
                views.temperatureDetailsView.setText(Math.round(currently.getTemperature()) + "");
                views.minTemperatureDetailsView.setText(Math.round(todayForecast.getTemperatureMin()) + "");
                views.maxTemperatureDetailsView.setText(Math.round(todayForecast.getTemperatureMax()) + "");
            } else {
                views.windChillView.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                views.typeTemperatureDetailsView.setText("c");
                // Same 1-to-9 zero padding as on page 0.
                if (Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    views.temperatureDetailsView.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    views.temperatureDetailsView.setText(Math.round(AppUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                views.minTemperatureDetailsView.setText(Math.round(AppUtils.fahrenheitToCelsius(todayForecast.getTemperatureMin())) + "");
                views.maxTemperatureDetailsView.setText(Math.round(AppUtils.fahrenheitToCelsius(todayForecast.getTemperatureMax())) + "");
            }
            HourlyAdapter hourlyAdapter = new HourlyAdapter(context, dataHours, timeOffset, showInFahrenheitPref, showIn12TimePref, null, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            views.hourDetailsList.setLayoutManager(layoutManager);
            views.hourDetailsList.setItemAnimator(new DefaultItemAnimator());
            views.hourDetailsList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
            // The daily list takes the forecast's time-zone string rather than timeOffset.
            DayForecastAdapter dayForecastAdapter = new DayForecastAdapter(context, dataDays, timezone, showInFahrenheitPref, null, null);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            views.dayDetailsList.setLayoutManager(mLayoutManager);
            views.dayDetailsList.setItemAnimator(new DefaultItemAnimator());
            views.dayDetailsList.setNestedScrollingEnabled(true);
            // On API 23 and later the daily list gets a minimum height of 600 pixels.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                views.dayDetailsList.setMinimumHeight(600);
            }
            views.dayDetailsList.setAdapter(dayForecastAdapter);
            dayForecastAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Holds the views of both pages. Each page gets a fresh instance, so only the fields for that
     * page are ever set.
     */
    private class LockViews {
        UnlockBar unlockBar;
        TextView typeTemperatureView;
        TextView temperatureView;
        TextView maxTemperatureView;
        TextView minTemperatureView;
        TextView summaryView;
        ImageView settingsButton;
        ImageView cameraButton;
        ImageView thumbnailIcon;
        TextView timeHourView;
        TextView timeTypeView;
        TextView dayView;
        TextView windSpeedView;
        TextView addressView;
        LinearLayout leftLayout;
        RecyclerView hourList;

        TextView temperatureDetailsView;
        TextView typeTemperatureDetailsView;
        TextView maxTemperatureDetailsView;
        TextView minTemperatureDetailsView;
        TextView windDetailsView;
        TextView windSpeedDetailsView;
        TextView humidityView;
        TextView precipitationView;
        TextView summaryDetailsView;
        TextView windChillView;
        TextView sunriseView;
        TextView dewPointView;
        TextView cloudCoverView;
        TextView pressureView;
        TextView sunsetView;

        ImageView precipTypeIcon;
        RecyclerView dayDetailsList;
        RecyclerView hourDetailsList;
        TextView nameView;
        ImageView weatherIcon;
        ImageView shareButton;
        ImageView rateButton;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;

        /**
         * The settings dialog is built on first use and reused on later openings from the same
         * page.
         */
        private Dialog dialog;
    }


    /**
     * Builds the dialog once per LockViews. On every opening it seeds the toggles from preferences
     * and attaches fresh listeners.
     */
    private void showSettingsDialog(final LockViews views, View view) {

        if (views.dialog == null) {
            views.dialog = new Dialog(context);
            // A transparent background so only the inflated layout's own drawing shows.
            views.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.dialog_rename, null, false);
            // requestFeature must come before setContentView, or the window throws.
            views.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A Service has no activity window to attach a dialog to, so the dialog uses a
            // system-alert window type.
            views.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            views.dialog.setContentView(layout);
            views.dialog.setCancelable(true);
            AppUtils.applyDialogLayout(context, layout, 90, -1);
        }
        final ToggleButton tgKeyLockScreen = (ToggleButton) views.dialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tgKeyNotifiScreen = (ToggleButton) views.dialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView textViewDoneClick = (TextView) views.dialog.findViewById(R.id.tvDoneLock);
        // The daily-notification setting is a string parsed like the others, while the lock-screen
        // setting is a stored boolean.
        final boolean isNotiToggle = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        final boolean isLockScreenToggle = preferences.getBooleanSPR("KEY_LOCK_SCREEN", context);
        // On the first opening no listener is attached yet, so seeding the toggles here starts no
        // service and sets no alarm.
        tgKeyNotifiScreen.setChecked(isNotiToggle);
        tgKeyLockScreen.setChecked(isLockScreenToggle);

        // The notification toggle can be tapped only while the checker reports that notifications
        // are enabled.
        if (notificationChecker.areNotificationsEnabled())
            tgKeyNotifiScreen.setClickable(true);
        else
            tgKeyNotifiScreen.setClickable(false);

        tgKeyLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The service is started or stopped before the choice is saved.
                if (isChecked) {
                    startLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });

        tgKeyNotifiScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked again when the toggle changes. When notifications are off, a toast is
                // shown and neither the alarms nor the stored setting change.
                if (notificationChecker.areNotificationsEnabled()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

            }
        });

        textViewDoneClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done reports the click with false instead of true, closes the dialog and then
                // sends the unlock broadcast.
                clickHandler.handleClick(v, false);
                views.dialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        views.dialog.show();
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page, then detaches the adapter from all three observer lists on every call,
        // whichever page is destroyed. The time-tick receiver stays registered.
        container.removeView((View) object);
        BannerHolder.refreshObservers.unregister(this);
        BannerHolder.pagerTouchObservers.unregister(this);
        BannerHolder.timeTickObservers.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity match, since instantiateItem returns the page view as its key.
        return view == object;
    }
}
