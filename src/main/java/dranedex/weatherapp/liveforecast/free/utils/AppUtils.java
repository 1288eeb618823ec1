package dranedex.weatherapp.liveforecast.free.utils;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.utility.UtilsLib;

import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;

public class AppUtils {

    public static String formatTime(long timeMillis, String pattern) {
        return UtilsLib.getDateTime(timeMillis, pattern);
    }

    /**
     * A unit's title from the string resource named after its enum, e.g. "windspeed_kmh"; the
     * constant's name when there is none.
     */
    public static String getLocalizedName(Context context, Enum<?> unit) {
        String name = (unit.getDeclaringClass().getSimpleName() + "_" + unit.name()).toLowerCase();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? unit.name() : context.getString(id);
    }

    /**
     * The forecast service's JSON as a WeatherEntity, or null when it cannot be read.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The key of a place's cached weather.
     */
    public static String buildLocationKey(double lat, double lng) {
        return lat + "," + lng;
    }

    /**
     * Asks every home-screen widget of the app to redraw.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            if (info.provider.getPackageName().equals(context.getPackageName())) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider));
                context.sendBroadcast(intent);
            }
        }
    }
}
