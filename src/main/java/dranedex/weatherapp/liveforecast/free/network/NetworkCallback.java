/*
 * Both methods carry the RequestType the request was started with, so one listener can tell its
 * replies apart.
 */
package dranedex.weatherapp.liveforecast.free.network;

/**
 * Result of a request made by the fetchers: the reply body on success, a code and message on
 * failure (the fetchers report every failure as -101).
 */
public interface NetworkCallback {

    void onSuccess(RequestType type, String response, String extra);

    void onError(RequestType type, int code, String message);
}
