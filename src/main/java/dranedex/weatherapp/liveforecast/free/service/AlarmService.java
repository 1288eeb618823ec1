/*
 * Handles alarm intents that carry an HOUR_OF_DAY extra and refreshes a weather notification only
 * when the current time is in the first quarter hour of that hour. refreshWeather picks an address
 * (the saved current location, or else the first saved address) and loads cached weather for its
 * coordinates. It shows that cached weather at once, and requests fresh data when the cache is 15
 * minutes old or more and a network is up. The reply reaches onSuccess, which has WeatherFetchTask
 * parse and cache it in the background and then repost the notification. The fields address,
 * addressName and weather are shared by refreshWeather, the task and showNotification, and
 * notification id 1100 is both posted and cancelled here.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.Currently;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.NetworkCallback;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.network.WeatherFetcher;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AlarmService extends IntentService implements Response.ErrorListener, NetworkCallback {
    /**
     * Title of the notification and name of its channel, taken from the chosen address's formatted
     * text in refreshWeather.
     */
    private String addressName;
    /**
     * Address whose weather is shown; refreshWeather resets it to null on each run, and
     * WeatherFetchTask reads it later to build the cache key.
     */
    private Address address = new Address();
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * The one parse task in flight; a newer reply cancels it before a new task starts.
     */
    private WeatherFetchTask weatherTask;
    /**
     * Weather that showNotification displays; while it is null nothing is posted.
     */
    private WeatherEntity weather;

    public AlarmService() {
        // IntentService uses this name for its worker thread.
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without extras there is no hour to compare, so the intent is ignored.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        if (intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // Both values come from formatting the current time, so the hour runs 0 to 23 and the
            // minutes 0 to 59.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            // Refresh only in the first quarter hour of the requested hour, which holds the
            // alarms' minutes 6 to 10 with time to spare. For example, hour 7 refreshes at 07:00 to
            // 07:15 but not at 07:16. The extra must use the same scale as the "HH" text parsed above.
            if (hour == currentHour && currentMinutes <= 15) {
                refreshWeather();
            }
        }
    }

    // Lookup weather information of the current address
    private void refreshWeather() {

        // Find the location that the user wants to see details about from user
        // preferences
        boolean isCurrent = preferences.getBooleanSPR(
                "KEY_CURRENT_LOCATION", this);


        // The TypeToken carries the Address type so getObjectSPR can rebuild the saved object.
        Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared first so that an address from an earlier run is never reused when no source
        // yields one.
        address = null;
        if (isCurrent) {
            address = (Address) PreferenceHelper.getObjectSPR(
                    "KEY_OBJECT_ADDRESS", type, this);
        } else {
            // With the current-location setting off, the first saved address is used; an empty or
            // null list leaves address null.
            List<Address> locations = Preference.getAddressList(this);

            if (locations != null && locations.size() != 0) {
                address = locations.get(0);
            }
        }
        // With no address there is no weather to show, so any posted notification 1100 is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // Geometry and its location must both exist to build coordinates; otherwise nothing else
        // happens on this run.
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {

            addressName = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // The cache key is the two doubles as text joined by a comma, for example
            // "21.0285,105.8542". WeatherFetchTask builds the same key when it saves, so reads and
            // writes match.
            String coordinates = lat + "," + lng;

            WeatherEntity cachedWeather = ApplicationModules.getInstants()
                    .getWeatherData(this, coordinates);

            // Cached weather is shown right away, even when stale, so the notification shows the
            // last known data while a refresh runs; a null cache posts nothing.
            weather = cachedWeather;
            showNotification();

            // Use saved weather if updated less than 15 minutes ago
            if (cachedWeather != null
                    && System.currentTimeMillis() - cachedWeather.getUpdatedTime() < 900000L) {

                DebugLog.loge("\nUse data in DB - Data updated: "
                        + UtilsLib.getDateTime(cachedWeather.getUpdatedTime(),
                        "dd-MM-yyyy HH:mm:ss"));

            } else {
                // Without a network no request is sent, and whatever showNotification just posted
                // stays.
                if (AppUtils.isNetworkConnected(this)) {

                    // Request weather
                    WeatherFetcher fetcher = new WeatherFetcher(
                            RequestType.NOTIFI_WEATHER,
                            this);
                    // The response comes back to onSuccess tagged NOTIFI_WEATHER.
                    fetcher.fetchWeatherIfOlderThanQuarterHour(lat, lng, 0L);
                }
            }
        }
    }

    /**
     * Posts notification 1100 from the weather field, titled with addressName and opening
     * MainActivity when tapped; it does nothing while weather is null.
     */
    private void showNotification() {

        Intent appIntent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed because the activity is started from a service context; CLEAR_TOP
        // brings an existing MainActivity forward instead of stacking another one.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null) {
            Currently current = weather.getCurrently();

            String temperatureStr;
            String centigradeTemp;

            // The temperature is converted to Celsius, so the code treats it as Fahrenheit; for
            // example 68 gives 20 after rounding, which yields the text 20°C followed by the
            // translated summary in parentheses.
            centigradeTemp = Math.round(AppUtils
                    .fahrenheitToCelsius(current
                            .getTemperature()))
                    + "\u00b0C (" + AppUtils.translateSummary(current.getSummary(), this) + ")";

            // Decide suitable temperature for the current units
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                // Chosen only when the stored unit string parses as true (case ignored); null or
                // any other text keeps Celsius.
                temperatureStr = Math.round(current.getTemperature())
                        + "\u00b0F (" + AppUtils.translateSummary(current.getSummary(), this) + ")";
            } else {
                temperatureStr = centigradeTemp;
            }

            String icon = current.getIcon();

            int weatherIcon = AppUtils.getWeatherIconResource(icon);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String channelName = addressName;

            Notification.Builder mBuilder;

            // From Android 8.0 a notification needs a channel, so every other channel of the app
            // is deleted, leaving only the weather channel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                List<NotificationChannel> channels = null;
                try {
                    channels = mNotificationManager.getNotificationChannels();
                    for (NotificationChannel channel : channels) {
                        if (!"dranedex.weatherapp.liveforecast.free_Notification_weather_1.63.245".equals(channel.getId())) {
                            mNotificationManager.deleteNotificationChannel(channel.getId());
                        }
                    }
                } catch (Exception e) {
                    // A failure while listing or deleting channels is only printed, so the
                    // notification is still posted.
                    e.printStackTrace();
                }
                // Low importance shows the notification without sound.
                int importance = NotificationManager.IMPORTANCE_LOW;
                // Creating a channel with an id that already exists is allowed, and its name is
                // updated to the current addressName.
                NotificationChannel channel = new NotificationChannel("dranedex.weatherapp.liveforecast.free_Notification_weather_1.63.245", channelName, importance);
                mBuilder = new Notification.Builder(this, "dranedex.weatherapp.liveforecast.free_Notification_weather_1.63.245");
                mNotificationManager.createNotificationChannel(channel);
            } else {
                mBuilder = new Notification.Builder(this);
            }


            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
            // same intent.
            mBuilder.setContentIntent(PendingIntent.getActivity(this, 0,
                    appIntent, PendingIntent.FLAG_CANCEL_CURRENT)).setContentTitle(addressName).setContentText(temperatureStr).setDefaults(Notification.DEFAULT_ALL).setSmallIcon(weatherIcon);
            Notification notification = mBuilder.build();
            // The fixed id 1100 replaces the earlier notification instead of adding another, and
            // it matches the cancel in refreshWeather.
            mNotificationManager.notify(1100, notification);
        }
    }

    /**
     * Only NOTIFI_WEATHER replies are handled; parsing and saving are handed to WeatherFetchTask.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String extraParam) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // Cancelling with true means the old task's onPostExecute does not run, so only the
            // newest reply updates the notification.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    /**
     * Request errors are ignored; the notification posted from the cache stays as it is.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    /**
     * Parses a weather JSON reply in the background, stamps it with the current time, caches it
     * under the address coordinates, then hands it to the service and reposts the notification.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        String json;
        Context context;
        /**
         * The task's own result, kept apart from the service's weather field until onPostExecute
         * copies it across.
         */
        WeatherEntity weather = null;

        WeatherFetchTask(Context context, String json) {
            this.json = json;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... param) {

            // A failed parse leaves weather null; onPostExecute then sets the service's weather to
            // null, so nothing new is posted.
            weather = AppUtils.parseWeatherEntity(json);
            if (weather != null) {

                // Save weather object to rms
                weather.setUpdatedTime(System.currentTimeMillis());

                // Weather is cached only when an address is known; the time stamped above lets the
                // next refresh treat the entry as fresh for 15 minutes.
                if (address != null) {
                    weather.setAddressFormatted(address
                            .getFormatted_address());
                    // A missing geometry or location throws here, so the weather is still shown
                    // but not cached.
                    try {
                        double lat = address
                                .getGeometry().getLocation().getLat();
                        double lng = address
                                .getGeometry().getLocation().getLng();
                        String coordinates = lat + "," + lng;

                        ApplicationModules.getInstants()
                                .saveWeatherData(context,
                                        coordinates, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always true; onPostExecute does not use the result.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs after doInBackground finishes; it copies the parsed weather into the service so
            // that showNotification reads it.
            AlarmService.this.weather = weather;
            showNotification();
        }
    }


}
