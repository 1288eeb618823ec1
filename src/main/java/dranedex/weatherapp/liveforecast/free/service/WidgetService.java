/*
 * Refreshes the weather shown by the home-screen widgets as queued JobIntentService work.
 * onHandleWork picks an address, refreshForAddress checks network and screen, and CoordinateTask
 * reads the cached weather for the coordinates. A cache under half an hour old is redrawn
 * directly; otherwise WeatherFetcher is asked and answers through onSuccess or onError. onSuccess
 * hands the response to RequestTask, which parses, stamps and saves it before redrawing, while
 * onError falls back to the cache through WeatherTask. While the service lives, a handler message
 * also redraws the widgets every half hour.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

public class WidgetService extends JobIntentService implements NetworkCallback, Handler.Callback {

    private LocationFetcher locationProvider;
    private WeatherFetcher weatherFetcher;

    private Context appContext;
    private Handler refreshHandler;
    /**
     * Message code of the periodic redraw. scheduleRefresh removes any pending one first, so at
     * most one is queued.
     */
    private static final int SCHEDULE_REFRESH = 22;
    String addressEntityId;

    private RequestTask requestTask;
    // The key of the weather being fetched: WeatherFetcher's errors do not carry it.
    private String fetchKey;
    CoordinateTask coordinateTask = null;
    WeatherTask weatherTask = null;


    /**
     * Called when the system stops the job: it drops the queued redraw. Returning true asks
     * JobIntentService to reschedule the unfinished work.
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
            // Removing the queued message keeps the handler from redrawing after the service is
            // gone.
            cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Every job for this class is enqueued under the same job id, as JobIntentService requires. A
     * failure to enqueue is only printed.
     */
    public static void enqueueWork(Context context, Intent intent) {
        try {
            enqueueWork(context, WidgetService.class, 103400, intent);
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
                    addressEntityId = bundle.getString("ADDRESS_ENTITY_ID");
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
     * Returns without work when there is no network connection or the screen is not interactive. A
     * current-location address without coordinates starts location detection, plus a
     * LocationService job when location may be used. Any other address goes to CoordinateTask.
     */
    public void refreshForAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(appContext))
            return;
        if (address != null) {
            DebugLog.logd("address_id: " + address.getFormatted_address());
            boolean isScreenOn = true;
            try {
                // If PowerManager cannot be read, isScreenOn stays true and the refresh goes
                // ahead. Before Lollipop the older isScreenOn call is used.
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                isScreenOn = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? powerManager.isInteractive() : powerManager.isScreenOn();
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

                // The previous lookup is cancelled so it cannot act after this one starts; a
                // cancelled AsyncTask skips onPostExecute.
                if (coordinateTask != null) {
                    coordinateTask.cancel(true);
                }

                // For example 21.03 and 105.85 give "21.03,105.85". The same string becomes the
                // fetcher's extra param, which onSuccess uses as the cache key.
                final String locationKey = lat + "," + lng;

                coordinateTask = new CoordinateTask(this, locationKey, lat, lng);
                coordinateTask.execute("");
            }
        }

    }

    /**
     * Reads the cached weather off the main thread, then on the main thread chooses between
     * reusing it and fetching anew.
     */
    private class CoordinateTask extends AsyncTask<String, Void, WeatherEntity> {

        private Context context;
        private String locationKey;
        private double lat, lng;

        public CoordinateTask(Context context, String locationKey, double lat, double lng) {
            this.context = context;
            this.locationKey = locationKey;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {

            // A zero latitude or longitude counts as no position: nothing is fetched and nothing
            // is redrawn. For example, lat 0.0 with lng 105.85 stops here.
            if (lat == 0 || lng == 0) return;

            // Cached weather younger than 30 minutes is reused, otherwise it is fetched again
            if (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L)) {
                // For example, weather saved 20 minutes ago is 1,200,000 ms old, below 1,800,000,
                // so it is reused; at 31 minutes it is fetched again. fetchKey is stored before
                // the fetch so that onError can find this position's cache.
                fetchKey = lat + "," + lng;
                weatherFetcher.setExtraParam(fetchKey);
                weatherFetcher.fetchWeatherIfOlderThanHalfHour(lat, lng, 0L);

            } else {
                // The store is told this position is current. The redraw is posted one second
                // later on a Handler of the main thread, where onPostExecute runs.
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
     * Fallback after a failed fetch that reads the cached weather for the key. With no cache, the
     * key joins pendingRefreshAddresses, which RequestTask clears once a later fetch for it
     * succeeds. Either way the store is notified and the widgets are redrawn.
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
        private RequestType requestType;
        private String response;
        private String cacheKey;
        private Context context;

        RequestTask(RequestType requestType, Context context, String response, String cacheKey) {
            this.requestType = requestType;
            this.response = response;
            this.cacheKey = cacheKey;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // A parsed weather is stamped with the current time, which CoordinateTask later checks
            // against the half-hour limit. It is then saved under the key when there is one. A
            // null parse saves nothing and leaves the key pending.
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
                // If the response cannot be parsed, locationNetwork is null and the first call
                // throws. The catch then leaves the address without geometry, so refreshForAddress
                // goes to location detection. On success, the address is saved and the
                // current-weather flag set before the refresh.
                LocationNetwork locationNetwork = parseLocation(response);
                Address defAddress = new Address();
                defAddress.isCurrentAddress = true;
                try {
                    defAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    Location location = new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude());
                    Geometry geometry = new Geometry(location);
                    defAddress.setGeometry(geometry);
                    PreferenceHelper.saveObjectSPR(defAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    defAddress.setFormatted_address(context.getString(R.string.txt_advertisement));
                }

                refreshForAddress(defAddress);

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
     * Parses into a JsonObject first and then into LocationNetwork. A failure is printed and null
     * is returned.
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
     * The Handler is created on first use on the calling thread's Looper, which is the main thread
     * when onCreate calls it. Clearing pending messages first keeps a single redraw queued.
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
