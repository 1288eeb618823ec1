/*
 * Drives a home-screen weather widget. It reacts to widget lifecycle broadcasts, to update
 * requests and to its own button broadcasts, then draws each widget's RemoteViews. On update,
 * display preferences are read first. Each widget's address is then loaded through
 * WidgetNavigator: with no address an empty layout is shown at once, and otherwise a background
 * task fetches weather for the location key and bindWeatherViews fills in time, date, summary,
 * icon and temperature. First-time work and refreshes go to WidgetService as queued work, and
 * per-widget state such as the chosen address and the refreshing flag is kept in WidgetStateStore.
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
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.service.WidgetService;

public class NewWidgetProviderTrans extends AppWidgetProvider {
    /**
     * Created lazily by onReceive or updateWidgetView when first needed; the fetch task reads it
     * from a background thread, so updateWidgetView sets it before starting the task.
     */
    private WidgetNavigator navigator;
    /**
     * Default until loadPreferences runs; "C" makes the binding code convert the stored value, and
     * any other value shows it unconverted.
     */
    private String temperatureUnit = "C";
    /**
     * Any value other than "12h" selects the 24-hour "HH:mm" pattern in both layouts.
     */
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started task; earlier tasks keep running and still bind their
     * own widget.
     */
    private WeatherFetchTask fetchTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    /**
     * Runs when the last widget of this provider is removed: cached widget state is cleared and
     * the service is stopped if it is running. Any exception is swallowed so super.onDisabled is
     * still reached.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.clearWidgetCache(context);
            if (AppUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {

        }
        super.onDisabled(context);
    }

    /**
     * Runs when the first widget of this provider is placed, queuing an initial WidgetService job;
     * a failure to enqueue is ignored.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            WidgetService.enqueueWork(context,new Intent(context, WidgetService.class));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches standard widget broadcasts such as updates to onUpdate; the
        // code below only acts on intents that carry this provider's custom action extra.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 when the intent has no widget id extra, and is then passed on unchanged to
            // the navigator and the state store.
            int widgetId = -1;
            if (bundle.containsKey("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (navigator == null)
                    navigator = new WidgetNavigator();
                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, widgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, widgetId);
                }
                // A manual refresh first clears the address id from the pending set and re-saves
                // the widget's address. Only then are widgets updated and the service asked to
                // refresh, here by id rather than by Address object.
                if (action.equals("WIDGET_REFRESH")) {
                    String _addressId = WidgetStateStore.getWidgetAddressId(context, widgetId);
                    if (WidgetStateStore.pendingRefreshAddresses.contains(_addressId)) {
                        WidgetStateStore.pendingRefreshAddresses.remove(_addressId);
                    }
                    WidgetStateStore.setWidgetAddress(widgetId, _addressId);
                    AppUtils.updateWidgets(context);
                    requestRefresh(context, null, _addressId);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read before any widget is drawn. The fetch tasks read these fields
        // later, on the main thread, when they bind.
        loadPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            // Each widget is drawn in its own try, so one failing widget does not stop the others.
            try {
                updateWidgetView(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Picks the address at the widget's stored position. With none, the empty layout is applied
     * straight away; otherwise the view is filled only when the background fetch finishes.
     */
    public void updateWidgetView(final Context context, AppWidgetManager appWidgetManager, final int widgetId) {
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        final Address _addressEntity = navigator.loadAddress(context, WidgetStateStore.getAddressPosition(context, widgetId), widgetId);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);
        if (_addressEntity == null) {
            appWidgetManager.updateAppWidget(widgetId, buildEmptyViews(context, widgetId));
        } else {
            // The weather key comes from the address latitude and longitude; the same key is later
            // checked against pendingRefreshAddresses when no weather is found.
            final String key = AppUtils.buildLocationKey(_addressEntity.getGeometry().getLocation().getLat(), _addressEntity.getGeometry().getLocation().getLng());

            fetchTask = new WeatherFetchTask(context, appWidgetManager, widgetId, remoteViews, _addressEntity, key);
            // The string argument is not used by doInBackground.
            fetchTask.execute("");

        }
    }

    /**
     * Fills the transparent layout from the fetched entity and applies it. Current conditions come
     * from the currently block when its hour matches now, and otherwise from the hourly entry for
     * this hour. With no entity, placeholders are shown and a refresh is queued unless one is
     * already pending for this key.
     */
    private void bindWeatherViews(final Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address _addressEntity, String key, WeatherEntity weatherEntity) {
        String weatherDay = DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context);
        // Device offset from UTC in milliseconds, raised by the daylight saving amount while it is
        // in effect; for example, a +1h zone in summer gives 3600000 + 3600000 = 7200000.
        int offsetBase = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offsetBase += TimeZone.getDefault().getDSTSavings();
        }

        String time24h = DateFormatter.formatOffsetTime(offsetBase, "HH:mm");
        remoteViews.setTextViewText(R.id.tv_date_time, timeFormat.equals("12h") ? DateFormatter.formatOffsetTime(offsetBase, "hh:mm a") : time24h);
        remoteViews.setTextViewText(R.id.tv_day_widget, weatherDay);
        remoteViews.setTextViewText(R.id.tv_address_widget, _addressEntity.getFormatted_address());
        boolean needRefresh = false;
        if (weatherEntity != null) {
            int offset = 0;
            try {
                // The offset is stored in hours as text, so "5.5" becomes 5.5 × 3600000 = 19800000
                // ms; text that cannot be parsed leaves 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            // Whatever the entity's offset, the times below are formatted with the device offset
            // computed above.
            if (offset != offsetBase) {
                offset = offsetBase;
            }
            String timeHHmm = DateFormatter.formatOffsetTime(offset, "HH:mm");
            if (timeFormat.equals("12h")) {
                timeHHmm = DateFormatter.formatOffsetTime(offset, "hh:mm a");
            }
            // Hours are compared as eight-digit yyMMddHH strings, so only two times in the same
            // clock hour of the same day give equal keys.
            String currentHour = DateFormatter.formatOffsetTime(offset, "yyMMddHH");
            String currentlyHour = DateFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, offset, "yyMMddHH");
            // When the currently block is from another hour, the hourly list is scanned for the
            // first non-null entry whose hour key equals now.
            if (currentlyHour == null || !currentHour.equals(currentlyHour)) {
                DataHour currentDataHourly = null;
                ArrayList<DataHour> dataHourList = weatherEntity.getHourly().getData();
                boolean isFindData = false;
                for (int i = 0; i < dataHourList.size(); i++) {
                    DataHour dataHour = dataHourList.get(i);
                    if (dataHour != null && currentHour.equals(DateFormatter.formatTime(dataHour.getTime() * 1000L, offset, "yyMMddHH"))) {
                        isFindData = true;
                        currentDataHourly = dataHour;
                        break;
                    }
                }
                // The matching hourly entry stands in for current conditions.
                if (isFindData) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, _addressEntity.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(currentDataHourly.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(currentDataHourly.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // The stored temperature is shown as-is for Fahrenheit and passed through
                        // fahrenheitToCelsius for Celsius.
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(Math.round(currentDataHourly.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentDataHourly.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    // data older than 30 minutes is refreshed
                    long timeLoadData = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                    if (timeLoadData >= 1800000) {
                        requestRefresh(context, _addressEntity, null);
                    }
                } else {
                    // Nothing cached covers this hour, so new weather is fetched.
                    requestRefresh(context, _addressEntity, null);
                }
            } else {
                // The currently block is for this hour, so it is shown directly and no refresh is
                // queued on this path.
                remoteViews.setTextViewText(R.id.tv_address_widget, _addressEntity.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            }
        } else {
            // A refresh is queued only when none is pending for this location key, and needRefresh
            // then forces the animated refresh view to show until new data arrives.
            if (!WidgetStateStore.pendingRefreshAddresses.contains(key)) {
                requestRefresh(context, _addressEntity, null);
                needRefresh = true;
            } else {
                needRefresh = false;
            }
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each button gets its own broadcast; buildActionIntent keeps these PendingIntents
        // distinct per button and per widget.
        PendingIntent nextPendingIntent = buildActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent previousPendingIntent = buildActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = buildActionIntent(context, widgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        // Next and previous stay hidden even though their click intents are set, so in this layout
        // only refresh and the body tap can be used.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(widgetId));
        // The static refresh icon and its animated counterpart are shown one at a time, chosen by
        // the widget's refreshing flag; a refresh queued just above overrides this and shows the
        // animated one.
        if (WidgetStateStore.isWidgetRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (needRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent mainIntent = new Intent(context, SettingActivity.class);
        // Intent equality looks at the action and not the extras, so using the widget id as the
        // action keeps one PendingIntent per widget even though all use request code 0;
        // FLAG_UPDATE_CURRENT then replaces its extras with the current address.
        mainIntent.setAction(String.valueOf(widgetId));
        mainIntent.putExtra("KEY_LOCATION_WIDGET", _addressEntity.getFormatted_address());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0,
                mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, mainPendingIntent);

        // The view is applied only here, after the fetch, so until then the widget keeps whatever
        // was last drawn.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Reads weather off the main thread and hands the result to bindWeatherViews on the main
     * thread. It uses the enclosing provider's navigator, unit and time-format fields.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private String key;
        private RemoteViews views;
        private Address address;

        public WeatherFetchTask(Context context, AppWidgetManager appWidgetManager,
                                int widgetId,
                                RemoteViews views,
                                Address address,
                                String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... s) {
            // A null result is treated by bindWeatherViews as no data and answered with
            // placeholders and a refresh request.
            return navigator.getWeatherData(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, key, weatherEntity);
        }
    }

    /**
     * The flags are stored as strings. Only text that Boolean.parseBoolean accepts as true
     * (case-insensitive "true") selects 12h or Fahrenheit; anything else, including null, falls
     * back to 24h and Celsius.
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Layout used when the widget has no address. Its clock uses the device's local time, and
     * tapping it opens SettingActivity with the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String day = DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, day);
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent mainIntent = new Intent(context, SettingActivity.class);
        mainIntent.setAction(String.valueOf(widgetId));
        mainIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, mainPendingIntent);
        return remoteViews;
    }

    /**
     * Builds the broadcast sent back to this provider when a button is tapped. The action is the
     * button name plus the widget id, so "WIDGET_REFRESH" with id 7 gives "WIDGET_REFRESH7", which
     * gives each button of each widget its own PendingIntent despite request code 0. onReceive
     * reads the bare name from the extra, not from the action.
     */
    private PendingIntent buildActionIntent(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, NewWidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues a refresh job on WidgetService. Callers pass either the Address (from
     * bindWeatherViews) or only its id (from the refresh button), leaving the other null.
     */
    public void requestRefresh(Context context, Address addressEntity, String addressEntityId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", addressEntity);
        intent.putExtra("ADDRESS_ENTITY_ID", addressEntityId);
        WidgetService.enqueueWork(context, intent);
    }
}
