/*
 * Application subclass that keeps a static handle to itself, a lazily built Volley request queue
 * that the fetchers use to cancel by tag, and a foreground flag toggled by static calls. On
 * creation it stores the instance, then unregisters and re-registers the widget clock receiver,
 * each step in its own try so a failure in one does not stop the other.
 */
package dranedex.weatherapp.liveforecast.free.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import dranedex.weatherapp.liveforecast.free.widgets.WidgetStateStore;

public class BaseApplication extends androidx.multidex.MultiDexApplication {

    public static final String TAG = BaseApplication.class
            .getSimpleName();

    private RequestQueue requestQueue;

    private static BaseApplication instance;

    private static boolean isInForeground = true;

    public static void markInBackground() {
        isInForeground = false;
    }

    public static void markInForeground() {
        isInForeground = true;
    }

    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public static boolean isInForeground() {
        return isInForeground;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on first use from the application context, so the queue lives as long as the
            // application and not as long as any screen.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        androidx.multidex.MultiDex.install(this);
       
        try {
            WidgetStateStore.unregisterClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            WidgetStateStore.registerClockReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // An empty or null tag falls back to the class's simple name, so cancelAll with that name
        // reaches every request added without a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
