/*
 * Wraps Volley's StringRequest: the reply body or the VolleyError reaches a FetchCallback as an
 * Object with a success flag, and sendRequest turns that pair into the NetworkCallback form the
 * fetchers use.
 */
package dranedex.weatherapp.liveforecast.free.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * A GET request on the application's Volley queue. The tag is set as given, so cancelAll with the
 * same tag object cancels it.
 */
public class AddressRequest {

    public void execute(String url, String tag, boolean shouldCache, final FetchCallback callback) {
        // This constructor makes a GET request; Volley calls both listeners on the main thread.
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                callback.onResult(true, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error object itself is passed, so the callback can inspect it or print it.
                callback.onResult(false, error);
            }
        });
        // With false, Volley neither serves nor stores a cached reply for this request.
        request.setShouldCache(shouldCache);
        BaseApplication.getInstance().addToRequestQueue(request, tag);
    }

    public void execute(Context context, String url, String tag, boolean shouldCache, FetchCallback callback) {
        execute(url, tag, shouldCache, callback);
    }

    /**
     * Reports the reply to a NetworkCallback under the given type; a failure comes as -101 with the
     * error's text.
     */
    public void sendRequest(String url, String tag, boolean shouldCache, final NetworkCallback callback,
                            final RequestType type) {
        execute(url, tag, shouldCache, new FetchCallback() {
            @Override
            public void onResult(boolean isSuccess, Object response) {
                if (isSuccess) {
                    // String.valueOf gives the body as it came; extra is always empty here.
                    callback.onSuccess(type, String.valueOf(response), "");
                } else {
                    // String.valueOf gives the VolleyError's toString as the error text.
                    callback.onError(type, -101, String.valueOf(response));
                }
            }
        });
    }
}
