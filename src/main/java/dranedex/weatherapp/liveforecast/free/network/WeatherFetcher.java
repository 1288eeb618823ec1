/*
 * Requests weather for a coordinate pair, either the main forecast or hourly data for a given
 * time, and reports through a NetworkCallback. The two freshness methods first check how old the
 * last update is and report -101 instead of sending a request when it is recent. Each request is
 * tagged "GET_WEATHER_DATA" plus its request type and arms a 10-second Handler timeout. While its
 * in-progress flag is set, that timeout cancels by the tag and reports -101. A reply succeeds only
 * when its text contains both "timezone" and "hourly".
 */
package dranedex.weatherapp.liveforecast.free.network;

import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;

import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

public class WeatherFetcher {

    private RequestType requestType = RequestType.WEATHER_REQUEST;

    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;

    private boolean requestInProgress = false;

    private boolean hourlyRequestInProgress = false;

    private NetworkCallback listener;

    /**
     * Sent back as the third onSuccess argument for the main request; it stays empty unless
     * setExtraParam is called.
     */
    private String extraParam = "";

    /**
     * Each handler is created on the first request of its kind, on the calling thread, which must
     * have a Looper.
     */
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;

    public WeatherFetcher(NetworkCallback listener) {
        this.listener = listener;
    }

    /**
     * Skips the request when updatedTime is positive and less than 30 * 60 * 1000 = 1,800,000 ms
     * old, and reports -101 with an empty message instead. For example, an update 20 minutes ago
     * gives 1,200,000 < 1,800,000 and is skipped, while a time of 0 or less always sends a
     * request.
     */
    public void fetchWeatherIfOlderThanHalfHour(double latitude, double longitude, long updatedTime) {

        if (updatedTime > 0 && (System.currentTimeMillis() - updatedTime) < 30 * 60 * 1000) {
            Log.e(WeatherFetcher.class.getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: "
                    + AppUtils.formatTime(System.currentTimeMillis(),
                    "HH:mm:ss") + "\nUpdated Time: " + AppUtils.formatTime(updatedTime,
                    "HH:mm:ss"));

            if (listener != null) {
                listener.onError(requestType, -101, "");
            }

        } else {
            requestWeather(latitude, longitude);
        }

    }

    public void setExtraParam(String value) {
        this.extraParam = value;
    }


    /**
     * Same as fetchWeatherIfOlderThanHalfHour with a 15-minute window (15 * 60 * 1000 = 900,000 ms).
     */
    public void fetchWeatherIfOlderThanQuarterHour(double latitude, double longitude, long updatedTime) {

        DebugLog.loge("getWeatherData");

        // An update 10 minutes ago gives 600,000 < 900,000 and is skipped; at 15 minutes or more,
        // or with no time, the request goes out.
        if (updatedTime > 0 && (System.currentTimeMillis() - updatedTime) < 15 * 60 * 1000) {
            Log.d(WeatherFetcher.class.getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: "
                    + AppUtils.formatTime(System.currentTimeMillis(),
                    "HH:mm:ss") + "\nUpdated Time: " + AppUtils.formatTime(updatedTime,
                    "HH:mm:ss"));

            if (listener != null) {
                listener.onError(requestType, -101, "");
            }

        } else {
            requestWeather(latitude, longitude);
        }

    }

    /**
     * Sets the flag that the main timeout reads. If the flag is true when the 10 s are up, the
     * timeout cancels requests carrying this request type's tag and reports -101.
     */
    public void setRequestInProgress(boolean requestInProgress) {
        this.requestInProgress = requestInProgress;
    }

    /**
     * Used by both freshness methods. While an hourly request is running it reports -101 and
     * returns; otherwise it sends the weather request and restarts the 10 s timeout.
     */
    private void requestWeather(double latitude, double longitude) {

        if (hourlyRequestInProgress) {

            if (listener != null) {
                listener.onError(requestType, -101, "");
            }

            return;
        }

        hourlyRequestInProgress = false;

        new AddressRequest().execute(ApiUrls.getWeatherUrl(latitude, longitude),
                "GET_WEATHER_DATA" + requestType.toString(),
                true, new FetchCallback() {
                    @Override
                    public void onResult(boolean isSuccess, Object response) {

                        // Any reply clears the flag, so the timeout that fires later does nothing.
                        requestInProgress = false;

                        if (isSuccess) {

                            String weatherResponse = String.valueOf(response);

                            // Both markers must appear; a reply that has "timezone" but no
                            // "hourly" falls through to onError with -101.
                            if (weatherResponse != null && !weatherResponse.isEmpty()
                                    && weatherResponse.contains("timezone")
                                    && weatherResponse.contains("hourly")) {

                                if (listener != null)
                                    listener.onSuccess(requestType, weatherResponse, extraParam);

                                return;
                            }
                        }

                        if (listener != null)
                            listener.onError(requestType, -101, "");

                    }
                });

        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }

        // Removing before posting keeps one pending timeout per handler, counted from the newest
        // request.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);

    }

    /**
     * Lets the caller choose the request type, which also changes the tag that the main request
     * and its timeout use.
     */
    public WeatherFetcher(RequestType requestType, NetworkCallback listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    /**
     * Requests hourly data for the given time. Only one hourly request runs at a time, so a call
     * made while one is pending gets -101 at once. A successful reply is passed on with the time
     * as its extra string, so the listener can match it to its request.
     */
    public void requestHourlyWeather(double latitude, final double longitude, final long time) {

        if (hourlyRequestInProgress) {
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
            return;
        }

        hourlyRequestInProgress = true;

        new AddressRequest().execute(ApiUrls.getHourlyWeatherUrl(latitude, longitude, time), "GET_WEATHER_DATA" + hourlyRequestType.toString(),
                true, new FetchCallback() {
                    @Override
                    public void onResult(boolean isSuccess, Object response) {

                        hourlyRequestInProgress = false;

                        if (isSuccess) {
                            String weatherResponse = String.valueOf(response);
                            if (weatherResponse != null && !weatherResponse.isEmpty()
                                    && weatherResponse.contains("timezone")
                                    && weatherResponse.contains("hourly")) {

                                if (listener != null)
                                    listener.onSuccess(hourlyRequestType, weatherResponse, String.valueOf(time));

                                return;

                            }
                        }

                        if (listener != null)
                            listener.onError(hourlyRequestType, -101, "");
                    }
                });


        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }

        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10000);

    }

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (requestInProgress) {
                DebugLog.loge("Cancel get weather data");
                // Cancels through a predicate on the shared queue, matching the exact tag string
                // built from the current request type.
                BaseApplication.getInstance().
                        getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + requestType.toString()).equals(request.getTag()));

                if (listener != null)
                    listener.onError(requestType, -101, "");
            }
        }
    };

    /**
     * Fires 10 s after requestHourlyWeather. If no reply has cleared the flag, it clears it, cancels
     * by tag and reports -101.
     */
    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (hourlyRequestInProgress) {
                DebugLog.loge("Cancel get weather data hourly");
                hourlyRequestInProgress = false;
                BaseApplication.getInstance().
                        getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + hourlyRequestType.toString()).equals(request.getTag()));

                if (listener != null)
                    listener.onError(hourlyRequestType, -101, "");
            }
        }
    };
}
