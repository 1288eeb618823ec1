/*
 * Draws the weather widget and reacts to its buttons. onUpdate reads the unit and clock
 * preferences into instance fields, then picks each widget's saved address through
 * WidgetNavigator. With no address it shows an empty layout; otherwise an AsyncTask loads the
 * cached weather off the main thread and bindWidgetViews fills the layout from the current reading
 * or the hourly entry for this hour. Missing or old data enqueues work on WidgetTransService
 * through requestRefresh. Next, previous and refresh taps come back as broadcasts to onReceive,
 * which moves the address or marks the widget as refreshing in WidgetStateStore before redrawing.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.service.WidgetTransService;

public class WidgetProviderTrans extends AppWidgetProvider {
    /**
     * Created lazily in onReceive and updateWidget; WidgetNavigator has no fields, so one instance
     * per provider object serves every widget.
     */
    private WidgetNavigator navigator;
    /**
     * Either "C" or "F", set by loadPreferences; bindWidgetViews converts temperatures only when
     * it is "C".
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", set by loadPreferences; it picks the "hh:mm a" or "HH:mm" pattern for
     * clock text.
     */
    private String timeFormat = "12h";
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Holds only the most recently started task; earlier tasks keep running and each binds its own
     * widget.
     */
    private WeatherUpdateTask updateTask = null;

    /**
     * Runs when the last widget of this provider is removed. The persisted widget records and
     * in-memory maps are wiped and the service is stopped if running; any failure is only logged,
     * so super.onDisabled still runs.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.clearWidgetCache(context);
            if (AppUtils.isServiceRunning(context, WidgetTransService.class)) {
                context.stopService(new Intent(context, WidgetTransService.class));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }

    /**
     * Runs when the first widget is placed; it enqueues a plain service intent without the refresh
     * extras that requestRefresh adds.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            WidgetTransService.enqueueWork(context, new Intent(context, WidgetTransService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * super.onReceive first dispatches the standard widget broadcasts to onUpdate, onEnabled and
     * the rest. The extra handling below acts only on intents that carry the action extra and
     * widget id, as built by buildActionIntent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // Defaults to empty, so a missing extra skips the custom handling below.
            String widgetAction = "";
            // Stays -1 when the id extra is missing; the navigator and state store then look up
            // widget "-1", which has no record.
            int widgetId = -1;
            String addressKey;
            if (bundle.containsKey("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION")) {
                widgetAction = String.valueOf(bundle.getString("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // Broadcasts without the custom action extra, such as the system update broadcast,
            // stop here.
            if (!widgetAction.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + widgetAction);
                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }
                if (widgetAction.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, widgetId);
                }
                if (widgetAction.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, widgetId);
                }
                if (widgetAction.equals("WIDGET_REFRESH")) {
                    // Refresh uses the location key saved for this widget, which is "" when the
                    // widget has no record.
                    addressKey = WidgetStateStore.getWidgetAddressId(context, widgetId);
                    // Taking the key off pendingRefreshAddresses lets bindWidgetViews request a
                    // refresh for it again.
                    if (WidgetStateStore.pendingRefreshAddresses.contains(addressKey)) {
                        WidgetStateStore.pendingRefreshAddresses.remove(addressKey);
                    }
                    // A non-empty key here makes isWidgetRefreshing true, so the redraw triggered
                    // next shows the spinning icon instead of the refresh button.
                    WidgetStateStore.setWidgetAddress(widgetId, addressKey);
                    AppUtils.updateWidgets(context);
                    // The service receives only the key here, with a null address.
                    requestRefresh(context, null, addressKey);
                }
            }
        }
    }

    //<editor-fold desc="Update widget">
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are loaded before drawing so every widget in this batch uses the same unit
        // and clock format.
        loadPreferences(context);
        for (int widgetId : appWidgetIds) {
            // Each widget gets its own try block, so one failing widget does not stop the rest
            // from updating.
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {
        int defaultAddressPosition = 0;
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        // kiem tra widget duoc cai dat chuc nang dinh vi hay chon dia chi neu khong thi tra ve vi tri mac dinh
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            defaultAddressPosition = 0;
        }
        // lay doi tuong address bang vi tri trong danh sach. Neu khong ton tai tra ve null.
        final Address address = navigator.loadAddress(context, WidgetStateStore.getAddressPosition(context, widgetId), widgetId);
        // Created here but filled only when the task's onPostExecute calls bindWidgetViews.
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        if (address == null) {
            // With no saved addresses, the empty layout replaces the whole widget and no weather
            // is loaded.
            appWidgetManager.updateAppWidget(widgetId, buildEmptyView(context, widgetId));
        } else {
            final String addressKey = AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // The cache lookup runs in doInBackground, and the views are bound in onPostExecute on
            // the main thread.
            updateTask = new WeatherUpdateTask(context, appWidgetManager, widgetId, views, address, addressKey);
            updateTask.execute("");
        }
    }

    /**
     * Fills the layout for one widget from the weather that WeatherUpdateTask loaded, which may be
     * null, and pushes it with updateAppWidget. It also enqueues a refresh when nothing usable is
     * cached or the shown data is old.
     */
    private void bindWidgetViews(final Context context, final AppWidgetManager appWidgetManager, final int widgetId, final RemoteViews views, final Address address, final String addressKey, final WeatherEntity weatherData) {
        boolean isRefresh = false;
        String currTime = "";
        String currDate = "";
        String currDatTime = "";
        // lấy thời gian và múi giờ hiện tại
        currDate = DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context);
        // Device offset in milliseconds including daylight saving: a raw offset of 3,600,000 plus
        // 3,600,000 of DST savings gives 7,200,000.
        int timeZone = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            // If it is, add the DST offset to the current time zone offset.
            timeZone += TimeZone.getDefault().getDSTSavings();
        }
        // Formatted as 24h first and replaced when the setting is 12h.
        currDatTime = DateFormatter.formatOffsetTime(timeZone, "HH:mm");
        if (timeFormat.equals("12h")) {
            currDatTime = DateFormatter.formatOffsetTime(timeZone, "hh:mm a");
        }
        // set thoi gian dang nhin tren man hinh
        views.setTextViewText(R.id.tv_date_time, currDatTime);
        views.setTextViewText(R.id.tv_day_widget, currDate);
        // Overwritten with "--" when there is no weather data and kept otherwise.
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // neu khong co du lieu thoi tiet (null)
        if (weatherData == null) {
            // A key already listed in pendingRefreshAddresses suppresses the request; only an
            // unlisted key starts a refresh and turns on the spinner through isRefresh.
            if (!WidgetStateStore.pendingRefreshAddresses.contains(addressKey)) {
                isRefresh = true;
                // Passes the address object with a null key, the opposite of the refresh button.
                requestRefresh(context, address, null);
            }
            // set thời gian và trạng thái là null
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            // set hinh anh
            views.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
            // set nhiet do null
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        } else {
            // kiem tra thoi gian du bao hien tai
            int forecastTimeZone = 0;
            try {
                // The forecast offset is hours as text, e.g. "5.5" becomes 5.5 × 3,600,000 =
                // 19,800,000 ms; an unparsable value leaves 0.
                forecastTimeZone = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Any parsed offset that differs from the device's is replaced, so every hour key
            // below is built in the device zone.
            if (forecastTimeZone != timeZone) forecastTimeZone = timeZone;
            currTime = DateFormatter.formatOffsetTime(forecastTimeZone, "HH:mm");
            if (timeFormat.equals("12h")) {
                currTime = DateFormatter.formatOffsetTime(forecastTimeZone, "hh:mm a");
            }
            // neu dung thoi gian thi set du bao thoi tiet hien tai
            final String currentDatetimeFormat = "yyMMddHH";
            final String forecastDateTimeCurrent = DateFormatter.formatOffsetTime(forecastTimeZone, currentDatetimeFormat);
            // Forecast times are in seconds and are scaled to milliseconds before formatting.
            String forecastDateTimeToKey = DateFormatter.formatTime(weatherData.getCurrently().getTime() * 1000L, forecastTimeZone, currentDatetimeFormat);
            // The current reading is used only when it falls in this hour; a null key from
            // DateFormatter.formatTime falls through to the hourly search.
            if (forecastDateTimeToKey != null && forecastDateTimeCurrent.equals(forecastDateTimeToKey)) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(weatherData.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(weatherData.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // When the unit is "C", the temperature is rounded, converted by
                    // AppUtils.fahrenheitToCelsius and rounded again; for "F" the stored value is
                    // only rounded.
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherData.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherData.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // Clears any bitmap on the background image view.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // ngược lại nếu không đúng giờ thì hiển thị dữ liệu theo giờ nào đó trùng với thời gian hiện tại
                List<DataHour> dataHourList = new ArrayList<>();
                DataHour dataHour = null;
                boolean markHourDataMatchCurrent = false;
                // Scans the hourly list for the first entry in the current hour, skipping null
                // entries; when the loop breaks, dataHour holds the matching entry.
                for (int i = 0; i < weatherData.getHourly().getData().size(); i++) {
                    dataHour = weatherData.getHourly().getData().get(i);
                    if (dataHour == null) {
                        continue;
                    }
                    long timeHourForecast = dataHour.getTime() * 1000L;
                    // Lấy chuổi thời gian khi forecast
                    forecastDateTimeToKey = DateFormatter.formatTime(timeHourForecast, forecastTimeZone, currentDatetimeFormat);
                    if (forecastDateTimeCurrent.equals(forecastDateTimeToKey)) {
                        markHourDataMatchCurrent = true;
                        break;
                    }
                }
                // dataHour is read only when the flag is set, so it is always the matched entry
                // here.
                if (markHourDataMatchCurrent) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                    // The hourly entry is still shown, but data saved 30 minutes (1,800,000 ms) or
                    // more ago also triggers a refresh.
                    if ((System.currentTimeMillis() - weatherData.getUpdatedTime()) >= 30 * 60 * 1000) {
                        requestRefresh(context, address, null);
                    }
                } else {
                    // Nothing cached covers this hour, so new weather is fetched.
                    requestRefresh(context, address, null);
                }
            }
        }

        // Binding view
        // trạng thái đang load
        PendingIntent nextActionPendingIntent = buildActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent prevActionPendingIntent = buildActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent refActionPendingIntent = buildActionIntent(context, widgetId, "WIDGET_REFRESH");
        // Taps on next, previous and refresh come back to onReceive as broadcasts carrying this
        // widget's id.
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextActionPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, prevActionPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refActionPendingIntent);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(widgetId));
        // The spinner replaces the refresh button while the state store holds a non-empty key for
        // this widget. The refresh action sets that key, and WidgetStateStore.notifyWeatherUpdated
        // blanks it.
        if (WidgetStateStore.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // chinh sua icon load mỗi khi cập nhật dữ liệu mới
        if (isRefresh) {
            // A refresh started during this binding also shows the spinner, even though the state
            // store was not marked.
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // viet ham di chuyen qua settingActivity
        Intent configIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent distinct,
        // since request code 0 is shared and extras are ignored when PendingIntents are matched.
        // FLAG_UPDATE_CURRENT then replaces the address extra.
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, configPendingIntent);
        // set lại các view thay đổi vào LaucherManage
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Both settings are stored as strings. Anything other than "true" (case ignored), including a
     * missing value, gives 24h and Celsius.
     */
    public void loadPreferences(Context context) {
        boolean timeFormatIs12h;
        boolean temperatureUnitIsFahrenheit;
        timeFormatIs12h = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (timeFormatIs12h) timeFormat = "12h";
        else timeFormat = "24h";
        temperatureUnitIsFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (temperatureUnitIsFahrenheit) temperatureUnit = "F";
        else temperatureUnit = "C";
    }
    //</editor-fold>

    //<editor-fold desc="Build widget view">
    public RemoteViews buildEmptyView(Context context, int widgetId) {
        // Shows only the date, the device-local clock and a tap target that opens SettingActivity
        // with the widget id as both action and extra.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String currDate = "";
        currDate = DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, currDate);
        if (timeFormat.equals("12h")) {
            // Uses plain device time, not the offset formatting of bindWidgetViews.
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return views;
    }

    /**
     * The action is the button name plus the widget id, e.g. "WIDGET_NEXT7", so each widget and
     * button gets its own PendingIntent despite the shared request code 0. onReceive reads the
     * button name from the extra, not from the action.
     */
    private PendingIntent buildActionIntent(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, WidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //</editor-fold>
    public void requestRefresh(Context context, Address address, String addressId) {
        // Callers in this class give exactly one of the two: bindWidgetViews passes the address
        // and the refresh button passes the key.
        Intent intent = new Intent(context, WidgetTransService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetTransService.enqueueWork(context, intent);
    }

    //<editor-fold desc="Inline callbacks">
    private class WeatherUpdateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private int widgetId;
        private Address address;
        private String addressKey;
        private RemoteViews views;
        private AppWidgetManager appWidgetManager;

        public WeatherUpdateTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String addressKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressKey = addressKey;
        }

        /**
         * Runs on a background thread and ignores its parameters. It uses the provider's
         * navigator, which updateWidget creates before starting the task.
         */
        @Override
        protected WeatherEntity doInBackground(String... params) {
            return navigator.getWeatherData(context, addressKey);
        }

        /**
         * Runs on the main thread and binds even when the lookup returned null; that case draws
         * placeholders and requests a refresh.
         */
        @Override
        protected void onPostExecute(WeatherEntity weatherData) {
            bindWidgetViews(context, appWidgetManager, widgetId, views, address, addressKey, weatherData);
        }
    }
    //</editor-fold>
}
