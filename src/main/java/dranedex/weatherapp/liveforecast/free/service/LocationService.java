/*
 * A JobIntentService that finds the device location, resolves it to an address, saves that address
 * as the current location and announces the result with a location-service broadcast. Each work
 * item reconnects a Google Play services client that asks for one high-accuracy fix.
 * onLocationChanged stores the fix and starts FetchAddressIntentService, whose reply reaches
 * AddressResultReceiver. A usable address is saved at once; otherwise a web geocoding request is
 * sent, and AddressDetailsTask parses its reply. Every broadcast goes through the overridden
 * sendBroadcast, which counts down workDone, and onHandleWork waits on workDone for at most a
 * minute so the job lives until a result is out. Provider changes either restart the client or
 * resolve the last fix again.
 */
package dranedex.weatherapp.liveforecast.free.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.GeoPlaceCache;
import dranedex.weatherapp.liveforecast.free.models.GeoPlace;
import dranedex.weatherapp.liveforecast.free.models.address.AddressLocation;
import dranedex.weatherapp.liveforecast.free.models.address.Components;
import dranedex.weatherapp.liveforecast.free.models.address.CurrentLocation;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.location.Geometry;
import dranedex.weatherapp.liveforecast.free.network.AddressRequest;
import dranedex.weatherapp.liveforecast.free.network.ApiUrls;
import dranedex.weatherapp.liveforecast.free.network.NetworkCallback;
import dranedex.weatherapp.liveforecast.free.network.RequestType;

public class LocationService extends androidx.core.app.JobIntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationSource.OnLocationChangedListener,
        LocationListener,
        NetworkCallback,
        Response.ErrorListener {
    /**
     * Set when an address lookup is requested and cleared when its result arrives; while it is
     * still set, onConnected repeats the request.
     */
    protected boolean pendingAddressFetch = false;
    /**
     * Built only when Play services report SUCCESS; while it is null, startLocationClient connects
     * nothing and no fix is requested.
     */
    private GoogleApiClient apiClient;
    /**
     * The service itself, set in onCreate; onConnected does nothing until it is set.
     */
    private Context appContext;
    /**
     * Passed to FetchAddressIntentService in each request; its Handler belongs to the thread that
     * ran onCreate, so replies are delivered on that thread.
     */
    private AddressResultReceiver addressReceiver;
    private AddressDetailsTask addressDetailsTask;
    private AddressResultTask addressResultTask;
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * The most recent fix; every address lookup and every saved address uses its coordinates.
     */
    protected Location lastLocation;
    /**
     * Counted down by the broadcast that ends a work item (sent on success and on failure);
     * onHandleWork waits on it, since the job ends when onHandleWork returns.
     */
    private volatile CountDownLatch workDone = new CountDownLatch(1);
    /**
     * Registered for provider changes in onCreate. With GPS on it restarts the client for a new
     * fix; with GPS off it resolves the last known fix again, if there is one.
     */
    BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                startLocationClient();
            } else {
                refetchAddress();
            }
        }
    };

    /**
     * Disconnects first, so each call makes a fresh connection and onConnected runs again.
     */
    private void startLocationClient() {
        stopLocationClient();

        if (apiClient == null) {
            buildApiClient();
        }

        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void stopLocationClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Without a previous fix there is nothing to resolve, so no lookup starts.
     */
    private void refetchAddress() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * Starts NotificationService now and through a half-hourly RTC_WAKEUP alarm; request code 0
     * with FLAG_CANCEL_CURRENT cancels the PendingIntent from any earlier call.
     */
    private void scheduleNotificationAlarm() {

        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar cal = Calendar.getInstance();

        // Repeats every half hour, starting now; the service is also started
        // directly below.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

        startService(new Intent(this, NotificationService.class));
    }

    /**
     * Ends a work item without saving anything; because it goes through the overridden
     * sendBroadcast, it also releases onHandleWork.
     */
    private void broadcastLocationUpdate() {
        Intent result = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(result);
    }

    /**
     * Registers this service as both connection listener and failure listener. If the availability
     * check throws, the work item ends with the broadcast.
     */
    protected synchronized void buildApiClient() {
        try {
            // Is location available?
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.appContext) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(this.appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            Intent result = new Intent("com.droidteam.weather.location.service");
            sendBroadcast(result);
        }
    }

    /**
     * Refreshes widgets, and when the ongoing-notification setting is on, schedules
     * NotificationService again.
     */
    public void refreshNotification() {
        AppUtils.updateWidgets(this);
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", LocationService.this)) {
            scheduleNotificationAlarm();
        }
    }

    /**
     * Marks the lookup as pending before starting it, so onConnected can retry it after a
     * reconnect.
     */
    public void requestAddress() {
        pendingAddressFetch = true;
        startAddressService();
    }

    /**
     * Only the GPS provider counts; any exception while reading it gives false.
     */
    public boolean isGpsEnabled() {
        try {
            LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Sends lastLocation and addressReceiver to FetchAddressIntentService; if the start fails, the
     * work item ends with the broadcast.
     */
    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("dranedex.weatherapp.liveforecast.free.RECEIVER", addressReceiver);
            intent.putExtra("dranedex.weatherapp.liveforecast.free.LOCATION_DATA_EXTRA", lastLocation);
            appContext.startService(intent);
        } catch (Exception e) {
            broadcastLocationUpdate();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (appContext == null) {
            return;
        }
        try {
            if (hasLocationPermission(appContext)) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(10000);
                locationRequest.setFastestInterval(1000);
                // Only one update is delivered, so each connection yields at most one
                // onLocationChanged call.
                locationRequest.setNumUpdates(1);

                // Location updates
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // A lookup still pending from before this connection is retried with lastLocation.
            if (pendingAddressFetch) {
                requestAddress();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ends the work item with the broadcast, so onHandleWork does not wait out its minute.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopLocationClient();
        Intent result = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(result);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once; onConnected then requests a new fix.
        apiClient.connect();
    }

    /**
     * Runs before any work item, so the receiver, the client and the GPS listener exist when
     * onHandleWork calls startLocationClient.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;

        addressReceiver = new AddressResultReceiver(new Handler());
        buildApiClient();
        registerReceiver(gpsStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in onCreate and disconnects the client along with it.
        unregisterReceiver(gpsStateReceiver);
        stopLocationClient();
        super.onDestroy();
    }

    /**
     * A Volley error ends the work item with the broadcast and saves nothing.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationUpdate();
    }

    /**
     * Null fixes are ignored; each real fix replaces lastLocation and starts an address lookup.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    /**
     * All work for this service uses job id 104654, since JobIntentService requires the same id
     * for the same class; enqueue failures are only printed.
     */
    public static void enqueueLocationJob(Context context, Intent intent) {
        try {
            enqueueWork(context, LocationService.class, 104654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each work item restarts the location client, dropping any current connection, and waits
        // (at most a minute) for the broadcast that ends it.
        workDone = new CountDownLatch(1);
        startLocationClient();
        try {
            // The return value is ignored, so a timeout ends the work item just as a broadcast
            // does; an interrupt ends it early.
            workDone.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Broadcasts from the background tasks pass through here too. Counting down a latch that is
     * already released has no further effect, so extra broadcasts change nothing.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        workDone.countDown();
    }

    /**
     * Both fine and coarse permission must be granted; if either is missing, onConnected skips the
     * location request.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int permissionCheckFine = androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCheckCourse = androidx.core.content.ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        return permissionCheckFine == PackageManager.PERMISSION_GRANTED
                && permissionCheckCourse == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Web geocoding fallback, used when the platform lookup returns no address or an error code;
     * exceptions are swallowed.
     */
    private void requestAddressFromCoords(double lat, double lng) {
        try {
            //Check internet
            if (AppUtils.isNetworkConnected(this)) {
                //send request to server
                AddressRequest request = new AddressRequest();
                // Without a network nothing is sent and no broadcast follows. The reply comes to
                // onSuccess as ADDRESS_DETAILS.
                request.sendRequest(ApiUrls.getAddressUrl(lat, lng), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Null or empty replies are dropped without a broadcast; a new reply cancels the earlier
     * AddressDetailsTask so only the newest reply is saved.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            if (response != null && !response.isEmpty()) {
                if (addressDetailsTask != null) {
                    addressDetailsTask.cancel(true);
                    addressDetailsTask = null;
                }

                addressDetailsTask = new AddressDetailsTask(this, response);
                addressDetailsTask.execute("");
            }
        }
    }



    // Format address in short way
    private String formatAddress(AddressLocation location) {
        // A null location gives an empty short form.
        if (location == null) {
            return "";
        }
        try {
            StringBuilder address = new StringBuilder();
            ArrayList<Components> components = location.address_components;
            // Builds "region, country" in either component order. For example, "California" and
            // "United States" give "California, United States". Any exception falls back to the full
            // formatted address.
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    address.insert(0, address.length() > 0 ? components.get(i).long_name + ", " : components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    address.append(address.length() > 0 ? ", " : "").append(components.get(i).long_name);
                }
            }
            // With neither a region nor a country component the result is an empty string, not the
            // full address.
            return address.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        // return full address
        return location.getFormatted_address();
    }

    /**
     * Only address request errors end the work item here; other request types are ignored.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    /**
     * Parses the text to a JsonObject first and then binds it to CurrentLocation; malformed or
     * non-object JSON gives null.
     */
    private CurrentLocation parseAddressJson(String json) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Receives FetchAddressIntentService replies on its Handler's thread and passes each one to a
     * new AddressResultTask, cancelling any earlier task.
     */
    class AddressResultReceiver extends ResultReceiver {

        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (addressResultTask != null) {
                addressResultTask.cancel(true);
                addressResultTask = null;
            }
            addressResultTask = new AddressResultTask(resultCode, resultData);
            addressResultTask.execute("");
        }
    }

    /**
     * Handles one FetchAddressIntentService reply. Code 0 with text saves the address; empty text
     * or any other code falls back to the web request. Nothing happens if there is no fix.
     */
    private class AddressResultTask extends AsyncTask<String, Void, Boolean> {

        int resultCode;
        Bundle resultData;

        AddressResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Clearing the flag first stops onConnected from starting the same lookup again.
            pendingAddressFetch = false;

            String address = resultData.getString("dranedex.weatherapp.liveforecast.free.RESULT_DATA_KEY");

            // Update the current location with the address of the location
            if (lastLocation != null) {

                if (resultCode == 0) {

                    if (address != null && !address.isEmpty()) {

                        Address formattedAddress = new Address();
                        formattedAddress.setFormatted_address(address);
                        // The coordinates come from lastLocation, not from the reply.
                        formattedAddress.setGeometry(new Geometry(new dranedex.weatherapp.liveforecast.free.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));

                        // Update user current location in shared preferences
                        PreferenceHelper.saveObjectSPR(formattedAddress, "KEY_OBJECT_ADDRESS", appContext);
                        // The object saved under KEY_OBJECT_ADDRESS is the one AlarmService reads
                        // when the current-location setting is on.
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent result = new Intent("com.droidteam.weather.location.service");
                        // Sent after saving, so receivers find the new address, and it ends the
                        // work item.
                        sendBroadcast(result);
                        refreshNotification();
                    } else {
                        // An empty address is treated like a failure and resolved through the web
                        // request.
                        requestAddressFromCoords(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {

                    DebugLog.loge("ERROR: " + address);

                    requestAddressFromCoords(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }


    /**
     * Parses the web geocoding reply and saves the first result, in the chosen form, as the
     * current address. It then broadcasts, refreshes the notification and widgets, and caches both
     * forms for the fallback in FetchAddressIntentService.
     */
    private class AddressDetailsTask extends AsyncTask<String, Void, Boolean> {

        private String json;
        private Context context;

        AddressDetailsTask(Context context, String json) {
            this.json = json;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Parse the address details from the response json
            CurrentLocation currentLocation = parseAddressJson(json);
            // A failed parse or an empty result list ends the work item with the broadcast, and
            // nothing is saved.
            if (currentLocation == null || currentLocation.getResults().isEmpty()) {
                // Send broadcast
                Intent result = new Intent("com.droidteam.weather.location.service");
                sendBroadcast(result);
                return false;
            } else {
                try {

                    String address = currentLocation.getResults().get(0).getFormatted_address();
                    // The short form is "region, country" and may be empty; it is cached even so.
                    String shortAddress = formatAddress(currentLocation.getResults().get(0));

                    if (!AppUtils.isShowFullAddress(context)) {
                        address = shortAddress;
                    }
                    Address formattedAddress = new Address();
                    // The coordinates come from lastLocation, the fix that started this lookup
                    // chain.
                    Geometry geometry = new Geometry(new dranedex.weatherapp.liveforecast.free.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                    formattedAddress.setFormatted_address(address);
                    formattedAddress.setGeometry(geometry);

                    // Update user current location in shared preferences
                    PreferenceHelper.saveObjectSPR(formattedAddress, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    // Send broadcast
                    Intent result = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(result);

                    refreshNotification();
                    AppUtils.updateWidgets(context);

                    // Rounded to at most four decimals like in FetchAddressIntentService, so its
                    // cache lookup for the same spot finds this place.
                    DecimalFormat df = new DecimalFormat("#.####");
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(lastLocation.getLatitude());
                    place.longitude = df.format(lastLocation.getLongitude());
                    // The cached full form is always the formatted address, even when the short
                    // form was the one saved and shown.
                    place.full_address_name = currentLocation.getResults().get(0).getFormatted_address();
                    place.short_address_name = shortAddress;
                    GeoPlaceCache.savePlace(context, place);
                } catch (Exception e
                        ) {
                }
            }

            // onPostExecute ignores the return value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean results) {

        }
    }

}
