/*
 * Drives a home-screen weather widget: system broadcasts and button taps arrive through onReceive
 * and onUpdate, each widget's address comes from WidgetNavigator, and a background task fetches
 * that address's weather before renderWidget fills the RemoteViews. Rendering shows the current
 * conditions when they belong to the present clock hour, otherwise the hourly entry for that hour.
 * When weather is missing, stale or has no entry for the hour, it hands a refresh to WidgetService
 * through requestRefresh. The unit and clock-format fields are shared state written by
 * loadPreferences and read while views are built, so they must be loaded before any rendering.
 * Per-widget PendingIntents send next, previous and refresh taps back to this provider with the
 * widget id in their extras.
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
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.service.WidgetService;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Replaced on every updateWidget call that finds an address, so it holds only the most
     * recently started load.
     */
    private WeatherLoadTask loadTask = null;
    /**
     * "C" or "F"; keeps this default until loadPreferences runs, and the render branches compare
     * against exactly these strings.
     */
    private String temperatureUnit = "C";
    /**
     * "12h" or "24h"; defaults to 12-hour until loadPreferences overwrites it.
     */
    private String timeFormat = "12h";
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * Created lazily in onReceive and updateWidget; WeatherLoadTask dereferences it, so
     * updateWidget must create it before starting a task.
     */
    private WidgetNavigator navigator;

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance of the widget is removed. The cache is cleared and the
        // service stopped; any exception is swallowed so that super.onDisabled still runs.
        try {
            WidgetStateStore.clearWidgetCache(context);
            if (AppUtils.isServiceRunning(context,  WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {

        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance is placed; queues an initial WidgetService job so data
        // starts loading without waiting for a tap.
        super.onEnabled(context);
        try {
            WidgetService.enqueueWork(context, new Intent(context, WidgetService.class));

        } catch (Exception ignored) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts with extras are checked for a widget action; every broadcast still
        // reaches super.onReceive, which dispatches the standard update and enable/disable
        // callbacks.
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            if (extras.containsKey("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", ""));
            }

            // Stays -1 when the extra is absent, and becomes INVALID_APPWIDGET_ID when the key is
            // present but has no int value.
            int widgetId = -1;
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID
                );
            }

            // An empty action means the broadcast was not sent by one of this widget's buttons, so
            // only the superclass handles it.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }

                if (action.equals("WIDGET_NEXT")) {
                    navigator.showNextAddress(context, widgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    navigator.showPreviousAddress(context, widgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Removing the address from the pending set matters because renderWidget skips
                    // its own refresh request for addresses still in that set.
                    String addressId = WidgetStateStore.getWidgetAddressId(context, widgetId);
                    if (WidgetStateStore.pendingRefreshAddresses.contains(addressId)) {
                        WidgetStateStore.pendingRefreshAddresses.remove(addressId);
                    }
                    WidgetStateStore.setWidgetAddress(widgetId, addressId);
                    // Redraws right away, before the service job runs, so the refreshing state of
                    // this widget can be shown.
                    AppUtils.updateWidgets(context);
                    // Passes only the id with a null address; renderWidget's calls do the reverse,
                    // so the service receives exactly one of the two.
                    requestRefresh(context, null, addressId);
                }
            }
        }

        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is drawn separately, and a failure in one is swallowed so the remaining ids
        // are still updated.
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception ignored) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }

        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);

        // The stored position for this widget selects its address; a null result means there is
        // nothing to show.
        Address address = navigator.loadAddress(context, WidgetStateStore.getAddressPosition(context, widgetId), widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);
        if (address == null) {
            // Preferences are loaded here because the empty layout reads timeFormat and no
            // background task runs on this path.
            loadPreferences(context);
            appWidgetManager.updateAppWidget(widgetId, createEmptyWidgetViews(context, widgetId));
        } else {
            // The key is built from the address coordinates and identifies this location for the
            // weather lookup and the pending-refresh set.
            String addressId = AppUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, remoteViews, address, addressId);
            // Runs loadPreferences and the weather read off the main thread; onPostExecute then
            // calls renderWidget on the main thread.
            loadTask.execute("");
        }
    }

    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews remoteViews, Address address, String addressId, WeatherEntity weatherEntity) {
        //get current time
        String dateMonth = DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context);
        // Device offset in milliseconds, including daylight saving when it applies now; for
        // example a raw offset of 3,600,000 ms with 3,600,000 ms of DST savings gives 7,200,000.
        int fixedTimeZone = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            fixedTimeZone += TimeZone.getDefault().getDSTSavings();
        }
        //display time
        String time = DateFormatter.formatOffsetTime(fixedTimeZone, "HH:mm");

        if (timeFormat.equals("12h")) {
            time = DateFormatter.formatOffsetTime(fixedTimeZone, "hh:mm a");
        }

        remoteViews.setTextViewText(R.id.tv_date_time, time);
        remoteViews.setTextViewText(R.id.tv_day_widget, dateMonth);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        boolean isRefreshed = false;
        // The default background is set first so any branch that does not override it still shows
        // an image.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);
        if (weatherEntity != null) {
            int customOffset = 0;
            try {
                //get timezone from service
                customOffset = (int) ((Float.parseFloat(weatherEntity.getOffset())) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
            // Any parsed offset that differs from the device offset is replaced, so every time
            // below is computed with the device offset.
            if (customOffset != fixedTimeZone) {
                customOffset = fixedTimeZone;
            }
            //display time
            String customTime = DateFormatter.formatOffsetTime(customOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                customTime = DateFormatter.formatOffsetTime(customOffset, "hh:mm a");
            }
            // The year-month-day-hour pattern turns both timestamps into keys for a clock hour, so
            // two times in the same hour compare equal whatever their minutes.
            String stringCurrentTime = DateFormatter.formatOffsetTime(customOffset, "yyMMddHH");
            // The weather time is in seconds and is multiplied by 1000 to get the milliseconds the
            // formatter expects.
            String currentlyHour = DateFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, customOffset, "yyMMddHH");
            boolean isUpdatedData = false;
            if (currentlyHour != null) {
                if (stringCurrentTime.equals(currentlyHour)) {
                    isUpdatedData = true;
                }
            }

            if (isUpdatedData) {
                //display current data
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(weatherEntity.getCurrently().getIcon()));

                if (temperatureUnit.equals("C")) {
                    // The raw temperature is in Fahrenheit: it is rounded, converted and rounded
                    // again, so 71.6 becomes 72, then 22.2, then 22.
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round((weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // Clears any bitmap so the icon-based background set just above is what shows.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                //find and display forecast time
                boolean isFound = false;
                ArrayList<DataHour> dataHours = new ArrayList<>();
                DataHour dataHour = null;
                // Falls back to the empty list when there are no hourly entries, so the loop below
                // does nothing and the not-found branch requests a refresh.
                if (weatherEntity.getHourly().getData().size() > 0) {
                    dataHours = weatherEntity.getHourly().getData();
                }
                // Takes the first non-null hourly entry whose hour key equals the current one;
                // null entries are skipped.
                for (int i = 0; i < dataHours.size(); i++) {
                    DataHour dataHourTemp = dataHours.get(i);
                    if (dataHourTemp != null) {
                        String stringForecastTime = DateFormatter.formatTime(dataHourTemp.getTime() * 1000L, customOffset, "yyMMddHH");
                        if (stringCurrentTime.equals(stringForecastTime)) {
                            dataHour = dataHourTemp;
                            isFound = true;
                            break;
                        }
                    }
                }
                if (isFound) {
                    //display current data

                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, AppUtils.translateSummary(dataHour.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(dataHour.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(AppUtils.fahrenheitToCelsius(Math.round(dataHour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round((dataHour.getTemperature())));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                    // The hourly match is displayed, but if the data was saved 30 minutes
                    // (1,800,000 ms) ago or more, fresh weather is still requested.
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                        requestRefresh(context, address, null);
                    }
                } else {
                    // Nothing cached covers this hour, so new weather is fetched.
                    requestRefresh(context, address, null);
                }
            }
        } else {
            // With no weather at all, a refresh is requested unless this address is already
            // waiting on one; isRefreshed then forces the spinner on below.
            if (!WidgetStateStore.pendingRefreshAddresses.contains(addressId)) {
                isRefreshed = true;
                requestRefresh(context, address, null);
            }
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, AppUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, AppUtils.getBackgroundForIcon(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Each button gets its own broadcast, told apart by an action that combines the button
        // name with the widget id.
        PendingIntent pendingIntentNext = createActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, widgetId, "WIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

        // Next and previous are hidden even though their click intents are set just above.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: "+WidgetStateStore.isWidgetRefreshing(widgetId));
        // The refresh icon and its animation are mutually exclusive: one is GONE whenever the
        // other is VISIBLE.
        if (WidgetStateStore.isWidgetRefreshing(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Overrides the store's state when this render has itself just started a refresh.
        if (isRefreshed) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct for PendingIntent
        // matching, which ignores extras, so with the shared request code 0 one widget's
        // PendingIntent does not replace another's.
        settingIntent.setAction(String.valueOf(widgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        int requestCode = 0;
        settingIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
        );
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        // Pushes the finished views; until this line the widget keeps whatever it showed before.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    public void loadPreferences(Context context) {
        // Both settings are stored as strings; parseBoolean yields false for null or anything
        // except "true" in any case, so a missing value gives 24-hour time and Celsius.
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
     * Layout shown when no address resolves; tapping it opens SettingActivity with the widget id
     * so a location can be chosen for this widget.
     */
    public RemoteViews createEmptyWidgetViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dateMonth = DateFormatter.formatDate(context, "EEE") + " " + DateFormatter.formatDate(context);

        remoteViews.setTextViewText(R.id.tv_day_widget_empty, dateMonth);
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        // Uses the current device time directly, since there is no weather offset to apply on this
        // path.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent reciavingIntent = new Intent(context, SettingActivity.class);
        reciavingIntent.setAction(String.valueOf(widgetId));
        reciavingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        reciavingIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP

        );
        int requestCode = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, reciavingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }

    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        // Targets this provider, so the broadcast returns to onReceive with the widget id and
        // action in its extras.
        Intent reciavingIntent = new Intent(context, WidgetProvider.class);
        reciavingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reciavingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        reciavingIntent.putExtra("dranedex.weatherapp.liveforecast.freeWIDGET_ACTION", action);
        // Gives, for example, "WIDGET_NEXT7" for widget 7, so every button on every widget has its
        // own PendingIntent and FLAG_UPDATE_CURRENT only refreshes that one's extras.
        reciavingIntent.setAction(action + String.valueOf(widgetId));
        int REQUEST_CODE = 0;

        return PendingIntent.getBroadcast(context, REQUEST_CODE, reciavingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues a WidgetService job flagged as a refresh for either an address object or an address
     * id; the other value is null.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);

        WidgetService.enqueueWork(context, intent);
    }

    /**
     * Carries everything one render needs, because the work is split between a background step and
     * a main-thread step.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Preferences are reloaded just before the render so the unit and time-format fields
            // match the current settings.
            loadPreferences(context);
            // The result may be null, and renderWidget handles null by showing placeholders and
            // requesting a refresh.
            return navigator.getWeatherData(context, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {

            renderWidget(context, appWidgetManager, widgetId, views, address, addressId, weatherEntity);
        }
    }

}
