/*
 * Drives a home-screen weather widget: for each widget it looks up the saved address shown on it,
 * loads the cached weather off the main thread, and then fills and pushes a RemoteViews layout.
 * onUpdate reads the unit and clock settings first, then calls updateWidget per widget, which
 * either draws an empty layout or starts a WeatherLoadTask whose onPostExecute calls
 * bindWeatherViews. Button taps come back to onReceive as broadcasts carrying an action extra and
 * the widget id, where they page addresses or queue a refresh through WidgetService. Shared state
 * lives in WidgetStateStore: a static set of addresses with a refresh pending and a per-widget
 * refreshing flag.
 */
package dranedex.weatherapp.liveforecast.free.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.service.WidgetService;

public class KWidgetProvider extends AppWidgetProvider {
    /**
     * Created lazily in onReceive and updateWidget; WeatherLoadTask reads it through the outer
     * instance, so it must be set before a task runs, which updateWidget ensures.
     */
    private WidgetNavigator navigator;
    /**
     * Holds "C" or "F" as set by loadPreferences; binding treats any value other than "C" as
     * Fahrenheit.
     */
    private String temperatureUnit = "C";
    /**
     * Holds "12h" or "24h"; any value other than "12h" selects the 24-hour patterns.
     */
    private String timeFormat = "12h";
    /**
     * Keeps only the most recently started task; each updateWidget call replaces it.
     */
    private KWidgetProvider.WeatherLoadTask loadTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.clearWidgetCache(context);
            if(AppUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        try {
            // A plain intent with no refresh extras, unlike the ones built by requestRefresh.
            WidgetService.enqueueWork(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call comes first so the standard widget broadcasts still reach onUpdate,
        // onEnabled and onDisabled; the custom handling below needs an action extra and ignores
        // everything else.
        super.onReceive(context, intent);
        if(intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Stays -1 when the id extra is absent; if the key exists but holds no int, the
            // default is INVALID_APPWIDGET_ID instead.
            int appWidgetId = -1;
            String action = "";
            // Same extra key that buildActionIntent writes, so only this provider's own button
            // intents get past the empty-action check.
            if(extras.containsKey("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", ""));
            }

            if(extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            if(!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if(this.navigator == null) {
                    this.navigator = new WidgetNavigator();
                }

                if(action.equals("WIDGET_NEXT")) {
                    this.navigator.showNextAddress(context, appWidgetId);
                }

                if(action.equals("WIDGET_PREVIOUS")) {
                    this.navigator.showPreviousAddress(context, appWidgetId);
                }

                if(action.equals("WIDGET_REFRESH")) {
                    // Refresh looks up the address id bound to the tapped widget and drops it from
                    // the pending set, so it is no longer counted as already queued. It then
                    // stores the pairing again, redraws every widget, and queues a refresh that
                    // carries only the id, with the address left null.
                    String widgetAddressId = WidgetStateStore.getWidgetAddressId(context, appWidgetId);
                    if(WidgetStateStore.pendingRefreshAddresses.contains(widgetAddressId)) {
                        WidgetStateStore.pendingRefreshAddresses.remove(widgetAddressId);
                    }

                    WidgetStateStore.setWidgetAddress(appWidgetId, widgetAddressId);
                    AppUtils.updateWidgets(context);
                    this.requestRefresh(context, null, widgetAddressId);
                }
            }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read once for the whole batch, before any binding uses timeFormat or
        // temperatureUnit.
        this.loadPreferences(context);
        int[] ids = appWidgetIds;
        int count = appWidgetIds.length;

        for(int index = 0; index < count; ++index) {
            int appWidgetId = ids[index];

            // Each widget gets its own try, so one failing widget does not stop the rest of the
            // batch from updating.
            try {
                this.updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Loads the address at the widget's stored position. With no address, the empty layout is
     * pushed right away. Otherwise the push happens later, in bindWeatherViews after the
     * background load; the argument given to execute is ignored by doInBackground.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if(this.navigator == null) {
            this.navigator = new WidgetNavigator();
        }
        Address address;
        RemoteViews views;
        if(this.preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            address = this.navigator.loadAddress(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);
            views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);
        } else {
            address = this.navigator.loadAddress(context, WidgetStateStore.getAddressPosition(context, appWidgetId), appWidgetId);
            views = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);
        }

        if(address == null) {
            views = this.buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // Location key built from latitude and longitude; the same key is used for the weather
            // lookup and for the pending-refresh check in bindWeatherViews.
            String addressId = AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            this.loadTask = new KWidgetProvider.WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, addressId);
            this.loadTask.execute("");
        }

    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        String dayName = DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context);
        // Device's current UTC offset in milliseconds: the raw offset plus DST savings while
        // daylight time is in effect. For example, a raw offset of 3,600,000 with one hour of DST
        // gives 7,200,000.
        int tzOffset = TimeZone.getDefault().getRawOffset();
        if(TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            tzOffset += TimeZone.getDefault().getDSTSavings();
        }

        views.setTextViewText(R.id.tv_day_widget, dayName);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        int refreshQueued;

        if(weatherEntity != null) {
            // Humidity arrives as a fraction; 0.63 times 100 rounds to 63, shown as "63%".
            views.setTextViewText(R.id.hudimity, Math.round(weatherEntity.getCurrently().getHumidity() * 100) + "%");


            // Unit preference 0 (also the default) shows millimetres converted from the inch
            // value, using up to six decimals with trailing zeros dropped; any other value shows
            // the raw inch value followed by the inch label with no space.
            if (PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0) {
                views.setTextViewText(R.id.precipitation, String.valueOf(new DecimalFormat("#.######")
                        .format(AppUtils.inchToMm(weatherEntity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str)));

            } else {
                views.setTextViewText(R.id.precipitation, weatherEntity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));


            }

            int dayTzOffset;

            // Converts the weather's offset in hours to milliseconds, e.g. "5.5" gives 5.5 ×
            // 3,600,000 = 19,800,000; a null or unparseable value is logged and becomes 0.
            try {
                dayTzOffset = (int)(Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                dayTzOffset = 0;
            }

            if(dayTzOffset == tzOffset) {
                tzOffset = dayTzOffset;
            }

            // Last-update time in the chosen clock format; the upper-casing makes 12-hour markers
            // read as AM/PM.
            if(this.timeFormat.equals("12h")) {
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a").toUpperCase());
            } else {
                views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm").toUpperCase());
            }

            // The hourly strip is filled before the main reading is chosen, using the same device
            // offset.
            this.bindHourlyViews(views, weatherEntity, tzOffset);
            // Both instants are reduced to a year-month-day-hour key, so they match only when they
            // fall in the same local hour. A match uses the current block below; otherwise the
            // hourly list is searched for the current hour.
            String hour = DateFormatter.formatOffsetTime(tzOffset, "yyMMddHH");
            String currentlyHour = DateFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, tzOffset, "yyMMddHH");
            if(currentlyHour == null || !hour.equals(currentlyHour)) {
                // Current data is stale: use the hourly entry for the current hour instead
                ArrayList<DataHour> dataHourList = weatherEntity.getHourly().getData();
                DataHour dataHour = null;
                boolean found = false;
                int index = 0;

                // Scans the hourly list for the first non-null entry whose hour key matches; the
                // loop always ends at the break after a single decision, with found still false if
                // the list ran out.
                while(true) {
                    if(index < dataHourList.size()) {
                        dataHour = dataHourList.get(index);
                        if(dataHour == null || !hour.equals(DateFormatter.formatTime(dataHour.getTime() * 1000L, tzOffset, "yyMMddHH"))) {
                            ++index;
                            continue;
                        }

                        found = true;
                    }

                    if(found) {
                        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                        views.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(dataHour.getSummary(), context));
                        views.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(dataHour.getIcon()));
                        if(this.temperatureUnit.equals("C")) {

                            // The Fahrenheit value is rounded to a whole degree before conversion,
                            // e.g. 71.6 becomes 72, and the converted result is rounded again.
                            views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature())))));
                            views.setTextViewText(R.id.tv_temperature_type, "° C");
                        } else {
                            views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(dataHour.getTemperature())));
                            views.setTextViewText(R.id.tv_temperature_type, "° F");
                        }

                        // Request new data when the last update is at least 30 minutes old
                        if(System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                            this.requestRefresh(context, address, null);
                        }
                    } else {
                        // Nothing cached covers this hour, so new weather is fetched.
                        this.requestRefresh(context, address, null);
                    }
                    break;
                }
            } else {
                // The current block lies in the present hour, so it fills the main area, and the
                // first daily entry, read as today, supplies min and max. The daily list must hold
                // at least one entry.
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                if(this.temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temperature_type, "° C");
                    DataDay dataDay = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(AppUtils.fahrenheitToCelsius(Math.round(dataDay.getTemperatureMin()))) + "°C");
                    views.setTextViewText(R.id.max_temp, Math.round(AppUtils.fahrenheitToCelsius(Math.round(dataDay.getTemperatureMax()))) + "°C");

                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_temperature_type, "° F");
                    DataDay dataDay = weatherEntity.getDaily().getData().get(0);
                    views.setTextViewText(R.id.min_temp, Math.round(dataDay.getTemperatureMin()) + "°F");
                    views.setTextViewText(R.id.max_temp, Math.round(dataDay.getTemperatureMax()) + "°F");

                }
            }
            views.setTextViewText(R.id.uv_index,weatherEntity.getCurrently().getUvIndex());
            // refreshQueued is 1 only when a refresh was queued just below. It then forces the
            // refresh animation regardless of the refreshing state.
            refreshQueued = 0;

        } else {
            // With no cached weather, a refresh is queued only if this address is not already
            // pending, which avoids duplicate jobs when several widgets show the same place.
            // Placeholders are shown until data arrives.
            refreshQueued = 0;
            if(!WidgetStateStore.pendingRefreshAddresses.contains(addressId)) {
                this.requestRefresh(context, address, null);
                refreshQueued = 1;
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Every button gets its own broadcast back to this provider; next and previous are wired
        // but then hidden.
        PendingIntent nextIntent = this.buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent previousIntent = this.buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshIntent = this.buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
        // The refresh button and its animation swap visibility according to the widget's
        // refreshing flag; a refresh queued above overrides this to show the animation.
        if(WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if(refreshQueued != 0) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Tapping the body opens settings with the address text. The widget id as the action keeps
        // each widget's PendingIntent distinct despite the shared request code 0, and
        // FLAG_UPDATE_CURRENT replaces the extras on reuse.
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.main_view, mainPendingIntent);
        // The only push on the weather path; nothing appears on the widget until this runs on the
        // main thread.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public void loadPreferences(Context context) {
        // Settings are stored as strings and read with parseBoolean, so a missing value or
        // anything but "true" (in any case) gives 24-hour time and Celsius.
        boolean is12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if(is12h) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }

        boolean isFahrenheitTemp = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if(isFahrenheitTemp) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }

    }

    /**
     * Layout for a widget with no address: today's date and the current time, with a tap opening
     * settings carrying the widget id. It uses whatever timeFormat holds at call time.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context));
        if(this.timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }

    /**
     * The action string joins the button action and the widget id, e.g. "WIDGET_NEXT7" for widget
     * 7. This keeps each button of each widget a separate PendingIntent under request code 0;
     * onReceive reads the action from the extra, not from this string.
     */
    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, KWidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues work on WidgetService with a refresh marker; callers pass either the address (from
     * binding) or the address id (from the refresh button), leaving the other null.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueWork(context, intent);
    }

    private void bindHourlyViews(RemoteViews views, WeatherEntity weatherEntity, int tzOffset) {
        // Six fixed slots fill from hourly entries 0 to 5, so the hourly list must hold at least
        // six entries.
        int[] hourlyViewIds = new int[]{R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
        int[] timeViewIds = new int[]{R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
        int[] tempViewIds = new int[]{R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};
        ArrayList<DataHour> hourly = weatherEntity.getHourly().getData();

        for(int i = 0; i < hourlyViewIds.length; ++i) {
            if(this.timeFormat.equals("12h")) {
                views.setTextViewText(timeViewIds[i], DateFormatter.formatTime(hourly.get(i).getTime() * 1000L, tzOffset, "hh:mm a").toUpperCase());
            } else {
                // 24-hour labels have any dots removed; 12-hour labels are upper-cased instead.
                views.setTextViewText(timeViewIds[i], DateFormatter.formatTime(hourly.get(i).getTime() * 1000L, tzOffset, "HH:mm").replaceAll("\\.", "").toUpperCase());
            }

            if(this.temperatureUnit.equals("C")) {
                // Unlike the main reading, the hourly temperature is converted without first
                // rounding to whole Fahrenheit degrees.
                views.setTextViewText(tempViewIds[i], String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hourly.get(i).getTemperature()))) + "°C");
            } else {
                views.setTextViewText(tempViewIds[i], String.valueOf(Math.round(hourly.get(i).getTemperature())) + "°F");
            }

            views.setImageViewResource(hourlyViewIds[i], AppUtils.getWeatherIconResource(hourly.get(i).getIcon()));
        }

    }

    /**
     * Carries one widget's binding inputs across threads: doInBackground reads weather for the
     * location key on a worker thread, and onPostExecute binds and pushes the views on the main
     * thread. A null result leads to the placeholder layout and a queued refresh.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context c, AppWidgetManager m, int appId, RemoteViews v, Address a, String key) {
            this.context = c;
            this.manager = m;
            this.appWidgetId = appId;
            this.views = v;
            this.address = a;
            this.locationKey = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return KWidgetProvider.this.navigator.getWeatherData(this.context, this.locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            KWidgetProvider.this.bindWeatherViews(this.context, this.manager, this.appWidgetId, this.views, this.address, this.locationKey, result);
        }
    }
}
