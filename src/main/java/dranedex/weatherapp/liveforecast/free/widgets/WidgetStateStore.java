/*
 * Keeps per-widget state in two places. One is a JSON object in preferences mapping each widget id
 * to {"address_id", "address_position"}; the other is static in-memory collections that last only
 * as long as the process. WidgetNavigator writes the JSON through saveWidgetAddress and the
 * provider reads it back. The in-memory map from widget id to address key marks widgets with a
 * refresh in progress, with an empty string meaning done. One shared clock receiver is registered
 * and unregistered here as well.
 */
package dranedex.weatherapp.liveforecast.free.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.receiver.ClockReceiver;

public class WidgetStateStore {
    // Map trạng thái widget đang được cập nhật hay không
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();
    // Bitmap cache
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    // Danh sách các địa chỉ bị hủy load
    public static List<String> pendingRefreshAddresses = new ArrayList<>();
    // The one clock receiver, so that unregistering removes the instance that was registered.
    private static ClockReceiver clockReceiver = new ClockReceiver();

    /**
     * Wipes the stored JSON and both maps. Any failure is swallowed, leaving whatever was already
     * cleared.
     */
    public static void clearWidgetCache(Context context) {
        try {
            PreferenceHelper.saveWidgetIdAddressIds(context, "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception e) {
        }
    }

    /**
     * True only for a widget whose key was set by setWidgetAddress and not yet blanked by
     * notifyWeatherUpdated; an unknown widget or an empty key gives false.
     */
    public static boolean isWidgetRefreshing(int widgetId) {
        if (widgetAddressIds.containsKey(widgetId) && !widgetAddressIds.get(widgetId).isEmpty()) {
            return true;
        }
        return false;
    }

    public static void setWidgetAddress(int widgetId, String addressId) {
        widgetAddressIds.put(widgetId, addressId);
    }

    /**
     * Blanks the entry of the first widget found with this key, then stops. Replacing the value of
     * an existing HashMap key is not a structural change, so the put inside the loop does not
     * break the iteration.
     */
    public static void notifyWeatherUpdated(String addressId) {
        for (Map.Entry<Integer, String> entry : widgetAddressIds.entrySet()) {
            int key = entry.getKey();
            String value = entry.getValue();
            if (value.equals(addressId)) {
                widgetAddressIds.put(key, "");
                break;
            }
        }
    }

    /**
     * Returns -1 when nothing is stored, the JSON cannot be parsed or the widget has no entry.
     * "{}" replaces an empty preference, so only a missing entry throws.
     */
    public static int getAddressPosition(Context context, int widgetId) {
        try {
            String widgetIdAddressIds = PreferenceHelper.getWidgetIdAddressIds(context);
            if (widgetIdAddressIds.isEmpty()) widgetIdAddressIds = "{}";
            JSONObject jsObjRecords = new JSONObject(widgetIdAddressIds);
            jsObjRecords = jsObjRecords.getJSONObject(String.valueOf(widgetId));
            return jsObjRecords.getInt("address_position");
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads the whole JSON, replaces this widget's entry and writes everything back, so entries
     * for other widgets are kept. Errors are swallowed without logging.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int addressPosition) {
        try {
            String widgetIdAddressIds = PreferenceHelper.getWidgetIdAddressIds(context);
            if (widgetIdAddressIds.isEmpty()) widgetIdAddressIds = "{}";
            JSONObject jsObjRecords = new JSONObject(widgetIdAddressIds);
            JSONObject jsObjElement = new JSONObject();
            jsObjElement.put("address_id", addressId);
            jsObjElement.put("address_position", addressPosition);
            jsObjRecords.put(String.valueOf(widgetId), jsObjElement);
            PreferenceHelper.saveWidgetIdAddressIds(context, jsObjRecords.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" on the same failures as getAddressPosition and logs them.
     */
    public static String getWidgetAddressId(Context context, int widgetId) {
        try {
            String widgetIdAddressIds = PreferenceHelper.getWidgetIdAddressIds(context);
            if (widgetIdAddressIds.isEmpty()) widgetIdAddressIds = "{}";
            JSONObject jsObjRecords = new JSONObject(widgetIdAddressIds);
            jsObjRecords = jsObjRecords.getJSONObject(String.valueOf(widgetId));
            return jsObjRecords.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /**
     * ACTION_TIME_TICK is delivered only to receivers registered at runtime, so this registers
     * through the context; errors are printed and ignored.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
            context.registerReceiver(clockReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, and that exception is caught here.
     */
    public static void unregisterClockReceiver(Context context) {
        try {
            context.unregisterReceiver(clockReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
