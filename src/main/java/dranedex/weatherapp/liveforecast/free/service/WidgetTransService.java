/*
 * Keeps the weather on the widgets current as queued JobIntentService work, in the same steps as
 * the widget service. onHandleWork chooses an address, refreshForAddress checks network and
 * screen, and CoordinateTask loads the cached weather for its coordinates. That cache is either
 * reused when under half an hour old, or replaced by a WeatherFetcher request whose result returns
 * through onSuccess or onError. RequestTask parses and stores a success before redrawing, and
 * WeatherTask falls back to the cache after an error. A self-posted handler message redraws the
 * widgets every half hour while the service exists.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.LocationNetwork;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.location.Geometry;
import dranedex.weatherapp.liveforecast.free.models.location.Location;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.LocationFetcher;
import dranedex.weatherapp.liveforecast.free.network.NetworkCallback;
import dranedex.weatherapp.liveforecast.free.network.RequestType;
import dranedex.weatherapp.liveforecast.free.network.WeatherFetcher;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.ConnectivityHelper;
import dranedex.weatherapp.liveforecast.free.widgets.WidgetStateStore;

public class WidgetTransService extends JobIntentService implements NetworkCallback, Handler.Callback {

    private LocationFetcher locationProvider;
    private WeatherFetcher weatherFetcher;

    private Context appContext;
    private Handler refreshHandler;
    /**
     * Code of the recurring redraw message. Each scheduleRefresh removes any pending copy, so only
     * one waits.
     */
    private static final int SCHEDULE_REFRESH = 22;

    private RequestTask requestTask;
    // The key of the weather being fetched: WeatherFetcher's errors do not carry it.
    private String fetchKey;
    WeatherTask weatherTask = null;
    CoordinateTask coordinateTask = null;

    /**
     * When the system stops the job, the queued redraw is dropped. Returning true asks
     * JobIntentService to reschedule what is left.
     */
    @Override
    public boolean onStopCurrentWork() {
        cancelRefresh();
        return true;
    }

    public void cancelRefresh() {
        if (refreshHandler != null)
            refreshHandler.removeMessages(SCHEDULE_REFRESH);
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what == SCHEDULE_REFRESH) {
            AppUtils.updateWidgets(appContext);
            if (appContext != null)
                scheduleRefresh(30 * 60 * 1000);
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        locationProvider = new LocationFetcher(this);
        weatherFetcher = new WeatherFetcher(this);
        scheduleRefresh(30 * 60 * 1000);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }


    }


    @Override
    public void onDestroy() {
        try {
            // Removing the queued message stops redraws once the service is destroyed.
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * JobIntentService requires the same job id on every enqueue for this class. Errors while
     * enqueuing are only printed.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetTransService.class, 103230, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) return;
        if (intent.getExtras() == null) {
            // Sent when the first widget is placed: refreshes the first place, the one a new
            // widget shows.
            List<Address> addresses = ApplicationModules.getAddressList(appContext);
            if (!addresses.isEmpty()) refreshForAddress(addresses.get(0));
            return;
        }
        try {
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("WIDGET_REFRESH")) {
                Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    String addressEntityId = bundle.getString("ADDRESS_ENTITY_ID");
                    address = AppUtils.getAddressById(appContext, addressEntityId);
                }
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshForAddress(address);
                }
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }

    }


    /**
     * Does nothing without a network connection or with the screen off. A current-location address
     * lacking coordinates triggers location detection, plus a LocationService job if location may
     * be used. Otherwise the coordinates go to a new CoordinateTask.
     */
    public void refreshForAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(appContext))
            return;
        if (address != null) {
            DebugLog.logd("address_id: " + address.getFormatted_address());
            boolean isScreenOn = true;
            try {
                // A failed PowerManager lookup leaves isScreenOn true, so the refresh proceeds.
                // Below Lollipop the older isScreenOn method is called.
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? powerManager.isInteractive() : powerManager.isScreenOn();
            } catch (Exception ignored) {
            }

            // Skip refreshing while the screen is off
            if (!isScreenOn)
                return;
            if (address.isCurrentAddress && address.getGeometry() == null) {
                locationProvider.detectLocation(appContext);

                if (ConnectivityHelper.getInstance().canUseLocation(appContext)) {
                    Intent service = new Intent(appContext, LocationService.class);
                    LocationService.enqueueLocationJob(appContext, service);
                }
            } else {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();

                // The earlier lookup is cancelled so its result cannot act after this address;
                // cancelled AsyncTasks do not run onPostExecute.
                if (coordinateTask != null) {
                    coordinateTask.cancel(true);
                }

                // E.g. lat 21.03, lng 105.85 give "21.03,105.85"; it is also set as the fetcher's
                // extra param, which onSuccess uses as the cache key.
                final String locationKey = lat + "," + lng;

                coordinateTask = new CoordinateTask(this, locationKey, lat, lng);
                coordinateTask.execute("");
            }
        }

    }

    /**
     * Loads the cached weather in the background, keeping it in the weather field as well. On the
     * main thread it then decides whether to reuse it or fetch.
     */
    private class CoordinateTask extends AsyncTask<String, Void, WeatherEntity> {

        private String locationKey;
        WeatherEntity weather;
        private Context context;
        double lat, lng;

        public CoordinateTask(Context context, String locationKey, double lat, double lng) {
            this.context = context;
            this.locationKey = locationKey;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            weather = ApplicationModules.getInstants().getWeatherData(context, locationKey);
            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {

            // Either coordinate equal to zero is treated as no position, with no fetch and no
            // redraw. For example, lat 21.03 with lng 0.0 ends here.
            if (lat == 0 || lng == 0) return;

            // Cached weather younger than 30 minutes is reused, otherwise it is fetched again
            if (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L)) {
                // For example, a cache stamped 45 minutes ago is 2,700,000 ms old, at least
                // 1,800,000, so it is fetched again; at 10 minutes it is reused. fetchKey is
                // stored so onError knows which cache to read.
                fetchKey = lat + "," + lng;
                weatherFetcher.setExtraParam(fetchKey);
                weatherFetcher.fetchWeatherIfOlderThanHalfHour(lat, lng, 0L);

            } else {
                // The store marks this position as current. The redraw follows one second later
                // through a Handler on the main thread, where onPostExecute runs.
                WidgetStateStore.notifyWeatherUpdated(AppUtils.buildLocationKey(lat, lng));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.updateWidgets(appContext);
                    }
                }, 1000);

            }
        }
    }

    /**
     * Runs after a failed fetch and loads the cached weather for the key. A missing cache puts the
     * key in pendingRefreshAddresses until a later successful fetch removes it. The store is
     * notified and the widgets are redrawn in both cases.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String locationKey;

        public WeatherTask(Context context, String locationKey) {
            this.context = context;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity == null)
                WidgetStateStore.pendingRefreshAddresses.add(locationKey);
            WidgetStateStore.notifyWeatherUpdated(locationKey);
            AppUtils.updateWidgets(appContext);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extraParam) {
        if (requestTask != null) {
            requestTask.cancel(true);
            requestTask = null;
        }
        requestTask = new RequestTask(requestType, this, response, extraParam);
        requestTask.execute("");
    }

    private class RequestTask extends AsyncTask<String, Void, Boolean> {

        private WeatherEntity weather = null;
        private String response;
        private String cacheKey;
        private Context context;
        private RequestType requestType;

        RequestTask(RequestType requestType, Context context, String response, String cacheKey) {
            this.response = response;
            this.cacheKey = cacheKey;
            this.context = context;
            this.requestType = requestType;
        }


        @Override
        protected Boolean doInBackground(String... params) {
            // The parsed weather gets the current time as its update time, which CoordinateTask
            // compares to the half-hour limit. It is saved when a key exists. A null parse stores
            // nothing and keeps the key pending.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = AppUtils.parseWeatherEntity(response);

                if (weather != null) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (cacheKey != null)
                        ApplicationModules.getInstants().saveWeatherData(appContext, cacheKey, weather);

                    WidgetStateStore.notifyWeatherUpdated(cacheKey);

                    if (WidgetStateStore.pendingRefreshAddresses.contains(cacheKey)) {
                        WidgetStateStore.pendingRefreshAddresses.remove(cacheKey);
                    }

                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // An unparsable response makes locationNetwork null, so the first getter throws.
                // The catch then leaves no geometry, and refreshForAddress falls back to location
                // detection. A parsed one is saved with the current-weather flag before
                // refreshing.
                LocationNetwork locationNetwork = parseLocation(response);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    Location location = new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude());
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }

                refreshForAddress(address);

            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Redrawn once the new response is parsed and saved.
            AppUtils.updateWidgets(appContext);
        }

    }

    /**
     * Goes through a JsonObject before binding to LocationNetwork. Any failure is printed and
     * yields null.
     */
    private LocationNetwork parseLocation(String jsonStr) {
        LocationNetwork location = null;
        try {
            Gson gson = new Gson();
            JsonObject jRoot = gson.fromJson(jsonStr, JsonObject.class);
            location = gson.fromJson(jRoot, new TypeToken<LocationNetwork>() {
            }.getType());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return location;
    }

    @Override
    public void onError(RequestType requestType, int res, String extraParam) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {

            if (weatherTask != null) weatherTask.cancel(true);

            weatherTask = new WeatherTask(this, fetchKey);
            weatherTask.execute("");
        }
    }



    /**
     * The Handler is made lazily on the caller's Looper, which is the main thread from onCreate.
     * Pending messages are cleared so exactly one redraw is scheduled.
     */
    public void scheduleRefresh(long delay) {
        if (refreshHandler == null) {
            refreshHandler = new Handler(this);
        }
        refreshHandler.removeMessages(SCHEDULE_REFRESH);
        Message message = new Message();
        message.what = SCHEDULE_REFRESH;
        refreshHandler.sendMessageDelayed(message, delay);
    }

}
