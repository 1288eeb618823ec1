/*
 * Looks up the current location over the network with an API key kept in PreferenceHelper.
 * detectLocation reads the key; when the key is empty and none has been requested yet, fetchApiKey
 * downloads and saves a key and then calls detectLocation again. Each request arms a 10-second
 * Handler timeout, and each reply removes both timeouts. Results reach the NetworkCallback as
 * onSuccess with the raw response, or as onError with code -101.
 */
package dranedex.weatherapp.liveforecast.free.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;

public class LocationFetcher {

    private NetworkCallback listener;
    /**
     * Used by both timeouts: 10,000 ms, so a request still unanswered after 10 s is cancelled and
     * reported as a failure.
     */
    private static int TIMEOUT_MS = 10000;
    /**
     * Set when a key is requested and reset when that request fails. While set, detectLocation no
     * longer fetches a key and goes ahead with whatever key is stored, even an empty one.
     */
    private boolean apiKeyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private volatile boolean locating = false;
    /**
     * Each of these flags is false only while its request waits for a reply. The reply handler and
     * the matching timeout both set it to true, and the timeout does nothing once it is true, so
     * it cannot report a second error for a handled reply.
     */
    private volatile boolean apiKeyFetchFinished = true;
    private volatile boolean networkFetchFinished = true;
    /**
     * Created on the constructing thread, which must have a Looper; both timeouts then run on that
     * thread.
     */
    private Handler handler;

    public LocationFetcher(NetworkCallback listener) {
        this.listener = listener;
        handler = new Handler();
    }

    /**
     * Requests a new key and arms the key timeout. If the reply holds a usable key, the key is
     * saved when it differs from the stored one and detectLocation runs again.
     */
    private void fetchApiKey(final Context context) {

        apiKeyRequested = true;
        apiKeyFetchFinished = false;
        locating = true;

        new AddressRequest().execute(ApiUrls.getApiKeyUrl(), "REQUEST_TAG_GET_KEY",
                true, new FetchCallback() {
                    @Override
                    public void onResult(boolean isSuccess, Object response) {

                        apiKeyFetchFinished = true;

                        // Removing both timeouts here stops the key timeout from reporting an
                        // error after this reply.
                        handler.removeCallbacks(networkTimeoutRunnable);
                        handler.removeCallbacks(apiKeyTimeoutRunnable);

                        if (isSuccess) {

                            String apiKey = String.valueOf(response);

                            DebugLog.logd("apiKey: " + apiKey);

                            // A reply that is empty, or whose text contains "com.android.volley"
                            // or "Exception", counts as an error rather than a key; the flag is
                            // reset so a later detectLocation fetches a key again.
                            if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
                                apiKeyRequested = false;
                                if (listener != null) {
                                    locating = false;
                                    listener.onError(requestType, -101, "Detect current location failed.");
                                }
                                return;
                            }

                            if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context)))
                                PreferenceHelper.saveApiKeyFindLocation(context, apiKey);


                            // apiKeyRequested is still true, so this call goes on to the location
                            // request instead of fetching a key again.
                            detectLocation(context);
                        } else {
                            apiKeyRequested = false;
                            locating = false;
                            if (listener != null) {
                                listener.onError(requestType, -101, "Detect current location failed.");
                            }
                        }


                    }
                });

        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);
            handler.postDelayed(apiKeyTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception e) {
        }
    }

    public boolean isLocating() {
        return locating;
    }

    /**
     * With a null context this returns without calling the listener. With an empty key and no key
     * request made, it fetches a key first. Otherwise it sends the location request with the
     * stored key, tagged "GET_ADDRESS_FROM_NETWORK" so the timeout can cancel it, and arms the
     * network timeout.
     */
    public void detectLocation(final Context context) {

        if (context == null)
            return;

        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);

        if (apiKey.isEmpty() && !apiKeyRequested) {
            fetchApiKey(context);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");

        networkFetchFinished = false;
        locating = true;

        new AddressRequest().execute(context, ApiUrls.getLocationUrl(apiKey), "GET_ADDRESS_FROM_NETWORK",
                true, new FetchCallback() {
                    @Override
                    public void onResult(boolean isSuccess, Object response) {

                        locating = false;
                        networkFetchFinished = true;

                        handler.removeCallbacks(networkTimeoutRunnable);
                        handler.removeCallbacks(apiKeyTimeoutRunnable);

                        if (isSuccess) {
                            DebugLog.logd("response: " + response);
                            // A reply counts as a location only when its text contains
                            // "country_code"; a reply without that field is reported as -101.
                            if (response == null || String.valueOf(response).isEmpty() || !String.valueOf(response).contains("country_code")) {

                                if (listener != null)
                                    listener.onError(requestType, -101, "Detect current location failed.");
                            } else {
                                listener.onSuccess(requestType, String.valueOf(response), "");
                            }
                        } else {
                            if (listener != null)
                                listener.onError(requestType, -101, "Detect current location failed.");
                        }


                    }
                });

        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);
            //start timeout task
            handler.postDelayed(networkTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception e) {
        }


    }

    Runnable networkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the network reply has not arrived: it cancels by tag, ends the
            // lookup and reports -101.
            if (!networkFetchFinished) {
                DebugLog.loge("Cancel get location from network");
                networkFetchFinished = true;
                locating = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null)
                    listener.onError(requestType, -101, "Detect current location failed.");
            }
        }
    };

    Runnable apiKeyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Acts only while the key reply has not arrived: it cancels by tag, ends the lookup
            // and reports -101.
            if (!apiKeyFetchFinished) {
                DebugLog.loge("Cancel get API key");
                apiKeyFetchFinished = true;
                // Also clears apiKeyRequested, so the next detectLocation with an empty key
                // fetches a key again.
                apiKeyRequested = false;
                locating = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null)
                    listener.onError(requestType, -101, "Detect current location failed.");
            }

        }
    };
}
