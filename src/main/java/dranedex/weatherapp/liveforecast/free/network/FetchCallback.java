/*
 * Callback for a finished request: a success flag plus the response as an untyped object.
 */
package dranedex.weatherapp.liveforecast.free.network;

public interface FetchCallback {

    void onResult(boolean isSuccess, Object response);

}
