/*
 * Base activity that routes the back key through two overridable steps, onBackRequested then
 * onCloseRequested, and onCloseRequested finishes by default. Subclasses override onCloseRequested
 * to set a result before closing. The network and Volley callbacks are empty defaults for
 * subclasses to fill.
 */
package dranedex.weatherapp.liveforecast.free.activities;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import dranedex.weatherapp.liveforecast.free.network.NetworkCallback;
import dranedex.weatherapp.liveforecast.free.network.RequestType;

/**
 * Base of the app's activities: request results arrive through onSuccess/onError, and the back
 * key goes to onBackRequested, whose default closes the screen through onCloseRequested.
 */
public class BaseActivity extends AppCompatActivity implements NetworkCallback, Response.ErrorListener {

    /**
     * Set by every activity's onCreate; null until the first one is created.
     */
    private static Context appContext;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
    }

    /**
     * Returns the activity itself, not the application context.
     */
    public Context getContext() {
        return this;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onSuccess(RequestType type, String response, String extra) {
    }

    @Override
    public void onError(RequestType type, int code, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onBackPressed() {
        onBackRequested();
    }

    public synchronized void onBackRequested() {
        onCloseRequested();
    }

    /**
     * Both close steps lock on the activity; finish runs last, so a result set by an override
     * before it calls super is delivered.
     */
    protected synchronized void onCloseRequested() {
        finish();
    }
}
