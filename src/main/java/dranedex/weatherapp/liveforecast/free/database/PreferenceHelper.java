/*
 * Typed get/save pairs over one private SharedPreferences file, with each save applied through
 * apply. Objects round-trip as Gson JSON through saveObjectSPR and getObjectSPR. The ad timers
 * store the last show time so that canShowAdsOPA and canShowAdsGift can compare it with now.
 */
package dranedex.weatherapp.liveforecast.free.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings in one SharedPreferences file; objects are stored as Gson JSON.
 */
public class PreferenceHelper {

    private static final String PREFS_NAME = "dranedex.weatherapp.liveforecast.free.PREFERENCES";
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_WEATHER_DATA_CUR_ALL_CHANGE = "KEY_WEATHER_DATA_CUR_ALL_CHANGE";
    private static final String KEY_TIME_SHOW_ADS_OPA = "KEY_TIME_SHOW_ADS_OPA";
    private static final String KEY_TIME_SHOW_ADS_GIFT = "KEY_TIME_SHOW_ADS_GIFT";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_WIDGET_ID_UPDATE_DATE = "KEY_WIDGET_ID_UPDATE_DATE";
    /**
     * 10 minutes: 600,000 ms.
     */
    private static final long OPA_ADS_INTERVAL = 10 * 60 * 1000;
    /**
     * 2 minutes: 120,000 ms.
     */
    private static final long GIFT_ADS_INTERVAL = 2 * 60 * 1000;

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // Unset booleans read as false.
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        // apply writes in the background, so a read right after still sees the new value through
        // the in-memory copy.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        // Unset ints read as 0.
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Returns null when the key was never saved.
     */
    public static String getStringKey(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Returns null when nothing is saved under the key or the JSON does not fit the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            // An unset key passes null JSON, which Gson turns into null; malformed JSON throws and
            // is caught.
            return new Gson().fromJson(getStringKey(key, context), type);
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // Stored as a string, so the same key can also be read raw with getStringKey.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    public static void saveKeyWeatherDataCurAllChange(Context context, boolean needUpdate) {
        saveBooleanSPR(KEY_WEATHER_DATA_CUR_ALL_CHANGE, needUpdate, context);
    }

    public static boolean canShowAdsOPA(Context context) {
        // With no time saved, the default 0 makes the gap the whole epoch time, so the first call
        // returns true; after saveTimeShowAdsOPA(now) it stays false for 600,000 ms.
        return System.currentTimeMillis() - preferences(context).getLong(KEY_TIME_SHOW_ADS_OPA, 0) >= OPA_ADS_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        // canShowAdsOPA compares the passed time with System.currentTimeMillis, so it must be in
        // that clock's ms.
        preferences(context).edit().putLong(KEY_TIME_SHOW_ADS_OPA, time).apply();
    }

    public static boolean canShowAdsGift(Context context) {
        // Same rule with a 120,000 ms gap: saved at t, true again from t + 120,000.
        return System.currentTimeMillis() - preferences(context).getLong(KEY_TIME_SHOW_ADS_GIFT, 0) >= GIFT_ADS_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        preferences(context).edit().putLong(KEY_TIME_SHOW_ADS_GIFT, time).apply();
    }

    /**
     * Never null: "" until a key has been fetched.
     */
    public static String getApiKeyFindLocation(Context context) {
        return preferences(context).getString(KEY_API_KEY_FIND_LOCATION, "");
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR(KEY_API_KEY_FIND_LOCATION, apiKey, context);
    }

    /**
     * "" until a radar type has been chosen.
     */
    public static String getRadarType(Context context) {
        return preferences(context).getString(KEY_RADAR_TYPE, "");
    }

    public static void setRadarType(Context context, String radarType) {
        saveStringSPR(KEY_RADAR_TYPE, radarType, context);
    }

    /**
     * The home screen's radar preview shows the type chosen on the radar screen.
     */
    public static String getRadarHomeScreenType(Context context) {
        // Shares KEY_RADAR_TYPE, so setRadarType changes both.
        return getRadarType(context);
    }

    /**
     * The widgets' JSON record of their places; "" when none is saved.
     */
    public static String getWidgetIdAddressIds(Context context) {
        // Kept as raw text under KEY_WIDGET_ID_UPDATE_DATE; this class does not parse it.
        return preferences(context).getString(KEY_WIDGET_ID_UPDATE_DATE, "");
    }

    public static void saveWidgetIdAddressIds(Context context, String value) {
        saveStringSPR(KEY_WIDGET_ID_UPDATE_DATE, value, context);
    }
}
