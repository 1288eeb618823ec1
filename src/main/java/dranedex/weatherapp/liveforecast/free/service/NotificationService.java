/*
 * onStartCommand picks the place, posts what the cache holds and asks WeatherFetcher for fresh
 * data; the answer returns through onSuccess, which caches and reposts, or onError, which just
 * stops. The place field links a start to its callbacks and key() reads it, so it must be set
 * before either runs. Every start ends in stopSelf, at once or from a callback.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.NetworkCallback;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.network.WeatherFetcher;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

/**
 * The ongoing notification with the weather of the first place (the current location when found).
 * Started directly and every 30 minutes by an alarm: with "KEY_NOTIFICATION_ONGOING" on it posts the
 * cached weather and, when that is older than 15 minutes, fetches and posts it again; with the setting
 * off, or no place with coordinates, it removes the notification.
 */
public class NotificationService extends Service implements NetworkCallback {

    /**
     * Fixed, so every notify replaces the same notification and cancel removes it.
     */
    static final int NOTIFICATION_ID = 1101;
    /**
     * AlarmService's channel id: it deletes every other channel of the app.
     */
    static final String CHANNEL_ID = "dranedex.weatherapp.liveforecast.free_Notification_weather_1.63.245";
    /**
     * Set in every start and read by key() and the callbacks, which therefore use the place of the
     * latest start.
     */
    private Address place;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared first, so a run with no usable place never keeps the one found before.
        place = null;
        // The first place with coordinates wins, e.g. when the first entry has no geometry the
        // second is used.
        for (Address address : ApplicationModules.getAddressList(this)) {
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                place = address;
                break;
            }
        }
        if (place == null || !PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            stopSelf();
            // The system does not restart the service after killing it; the alarm starts it again.
            return START_NOT_STICKY;
        }
        // May be null when nothing is cached; the fetch below then gets 0 as the update time,
        // which counts as older than a quarter hour.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(this, key());
        showNotification(weather);
        // Answers onError at once when the cached weather is recent enough.
        new WeatherFetcher(RequestType.NOTIFI_WEATHER, this).fetchWeatherIfOlderThanQuarterHour(place.getGeometry().getLocation().getLat(),
                place.getGeometry().getLocation().getLng(), weather == null ? 0 : weather.getUpdatedTime());
        return START_NOT_STICKY;
    }

    /**
     * The same text AppUtils.buildLocationKey builds, e.g. "48.85,2.35", so this is the cache
     * entry other screens read.
     */
    private String key() {
        return place.getGeometry().getLocation().getLat() + "," + place.getGeometry().getLocation().getLng();
    }

    private void showNotification(WeatherEntity weather) {
        if (weather == null || weather.getCurrently() == null) {
            return;
        }
        // The forecast is in °F.
        double temperature = weather.getCurrently().getTemperature();
        // E.g. 68.4 gives "68°F", or (68.4 − 32) × 5 / 9 = 20.2, shown as "20°C".
        String text = AppUtils.isFahrenheit(this) ? Math.round(temperature) + "\u00b0F"
                : Math.round(AppUtils.fahrenheitToCelsius(temperature)) + "\u00b0C";
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Safe to repeat on every post: an existing channel keeps its settings and only its name
        // follows the place; low importance posts without sound.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(place.getFormatted_address()).build());
        // The new-task flag is needed to start an activity from a service's context.
        Intent appIntent = new Intent(this, SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setOngoing keeps the user from swiping it away, so it goes only through the cancel
        // above.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(AppUtils.getWeatherIconResource(weather.getCurrently().getIcon()))
                .setContentTitle(text + "  " + place.getFormatted_address())
                .setContentText(AppUtils.translateSummary(weather.getCurrently().getSummary(), this))
                .setContentIntent(PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .build());
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
        // A reply that cannot be parsed is dropped, and the service still stops.
        WeatherEntity weather = AppUtils.parseWeatherEntity(response);
        if (weather != null) {
            // Milliseconds, the value the next start hands the fetcher to judge age.
            weather.setUpdatedTime(System.currentTimeMillis());
            weather.setAddressFormatted(place.getFormatted_address());
            // Saved under key() before posting, so the next start finds it in the cache.
            ApplicationModules.getInstants().saveWeatherData(this, key(), weather);
            showNotification(weather);
        }
        stopSelf();
    }

    @Override
    public void onError(RequestType type, int code, String message) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
