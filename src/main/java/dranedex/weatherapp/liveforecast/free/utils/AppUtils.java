/*
 * Static helpers used across the app: converting the forecast's "us" units, formatting times and
 * pressures, finding resources by forecast names or resource names, reading and writing saved
 * flags, and handling the overlay permission, the lock-screen service, widgets and a single
 * loading dialog. The loadingDialog field is the only state the class keeps; the other methods
 * work on their arguments, preferences or system services. buildLocationKey defines the cache-key
 * text that other classes must match.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import dranedex.weatherapp.liveforecast.free.service.ServiceLockScreen;

import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.models.location.Address;

import android.app.ProgressDialog;
import android.content.res.Configuration;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dranedex.weatherapp.liveforecast.free.R;

import android.app.ActivityManager;
import android.location.LocationManager;
import android.widget.ImageView;

import dranedex.weatherapp.liveforecast.free.news.TodayNewsManager;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.utility.UtilsLib;

import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;

public class AppUtils {

    /**
     * Stopping the service runs its onDestroy, which removes any shown overlay and unregisters its
     * receivers.
     */
    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /**
     * Sizes a dialog's content in percent of the screen; a negative percent leaves that side as it is.
     */
    public static void applyDialogLayout(Context context, View layout, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        if (widthPercent >= 0) {
            // Multiplying before dividing keeps integer precision, e.g. 1080 px at 90 percent
            // gives 972.
            params.width = metrics.widthPixels * widthPercent / 100;
        }
        if (heightPercent >= 0) {
            params.height = metrics.heightPixels * heightPercent / 100;
        }
        layout.setLayoutParams(params);
    }

    /**
     * The weekday name of a forecast time in seconds in a time zone id, e.g. "Tuesday".
     */
    public static String formatDay(long timeSeconds, String timeZoneId, Context context) {
        // Seconds become milliseconds for formatDate; "EEEE" is the full weekday name in the
        // default locale.
        return formatDate(timeSeconds * 1000, timeZoneId, "EEEE");
    }

    /**
     * The place (the current one included) whose buildLocationKey is the key; null when none is.
     */
    public static Address getAddressById(Context context, String key) {
        // The first matching place is returned, so a later place with the same coordinates is
        // never reached.
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && buildLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(key)) {
                return address;
            }
        }
        return null;
    }

    /**
     * Static, so only one loading dialog exists app-wide; show and hide both work through it.
     */
    private static ProgressDialog loadingDialog;

    public static double mphToKmh(double mph) {
        // E.g. 10 mph is 16.09 km/h.
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        // E.g. 10 mph is 4.47 m/s.
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        // E.g. 0.1 inch of precipitation is 2.54 mm.
        return inch * 25.4;
    }

    /**
     * A pressure in hPa as a whole number.
     */
    public static String formatPressure(double hPa) {
        // Math.round rounds halves up, e.g. 1012.5 gives "1013".
        return String.valueOf(Math.round(hPa));
    }

    public static long convertPressureToMmHg(double hPa) {
        // E.g. 1013 hPa × 0.750062 = 759.8, rounded to 760 mmHg.
        return Math.round(hPa * 0.750062);
    }

    /**
     * A pressure in hPa in atmospheres, with two decimals.
     */
    public static String pressureToAtm(double hPa) {
        // 1013.25 hPa is one atmosphere, so 1013.25 gives "1.00" and 1500 gives "1.48"; the
        // decimal mark follows the default locale.
        return new DecimalFormat("0.00").format(hPa / 1013.25);
    }

    /**
     * 1 hPa is 1 mbar.
     */
    public static long pressureToMbar(double hPa) {
        return Math.round(hPa);
    }

    /**
     * The home header's background for a forecast icon name; bg1 for an unknown one.
     */
    public static int getBackgroundForIcon(String icon) {
        // Null is mapped to "" because switching on a null String throws NullPointerException; ""
        // then falls to bg1.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_night;
            case "rain":
            case "sleet":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "cloudy":
            case "partly-cloudy-day":
            case "fog":
            case "wind":
                return R.drawable.bg_cloudy;
            default:
                return R.drawable.bg1;
        }
    }

    /**
     * The compass point the wind blows from, e.g. 200 degrees gives "S".
     */
    public static String getWindDirection(int windBearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // Each name covers 45 degrees; e.g. with eight names, 350 / 45 = 7.8 rounds to 8, and 8 %
        // 8 wraps back to the first name.
        return directions[(int) Math.round(windBearing / 45.0) % directions.length];
    }

    public static boolean isNightMode(Context context) {
        // Only the night bits of uiMode are compared, since the field also holds the UI mode type.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * One loading dialog at a time; showing a new one closes the previous one.
     */
    public static void showLoadingDialog(Context context, String message) {
        hideLoadingDialog();
        // Indeterminate and cancelable, so back can close it; hideLoadingDialog then just clears
        // the field.
        loadingDialog = ProgressDialog.show(context, null, message, true, true);
    }

    public static void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so no old dialog is kept.
        loadingDialog = null;
    }

    /**
     * A time in milliseconds in a time zone id such as "Europe/Paris".
     */
    public static String formatDate(long timeMillis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // An unknown id gives GMT, as TimeZone.getTimeZone does.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(timeMillis));
    }

    /**
     * The "show full address" setting; off (the short "region, country" form) until set.
     */
    public static boolean isShowFullAddress(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_SHOW_FULL_ADDRESS", context);
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Double arithmetic throughout, so nothing is truncated: 68 gives 20, and 100 gives 37.8.
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * The forecast's summary in the app's language: the string resource named after it, e.g.
     * "summary_partly_cloudy"; the summary itself when there is none.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        // E.g. "Partly Cloudy" becomes "partly_cloudy"; each run of non-letters becomes one
        // underscore, so "Rain." gives "summary_rain_".
        String name = "summary_" + summary.toLowerCase().replaceAll("[^a-z]+", "_");
        // getIdentifier returns 0 when no such resource exists, which selects the untranslated
        // text.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? summary : context.getString(id);
    }

    /**
     * The drawable of a forecast icon name ("clear-day", "rain", ...); never 0, also for an unknown or empty name.
     */
    public static int getWeatherIconResource(String icon) {
        // Null becomes "" to avoid a NullPointerException in the switch; the cloudy icon serves as
        // the default.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /**
     * Whether a detail screen (hourly, daily, one day) is shown over the home pager.
     */
    public static void setDetailMode(Context context, boolean detailMode) {
        PreferenceHelper.saveBooleanSPR("KEY_DETAIL_MODE", detailMode, context);
    }

    /**
     * After the overlay permission was granted for the weather news, the news feature is on.
     */
    public static void onOverlayPermissionGranted(Activity activity) {
        TodayNewsManager.setEnabled(activity, true);
    }

    /**
     * Whether the device may find its location (GPS or network provider on).
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either provider is enough; a null manager counts as disabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * The saved places changed: the widgets show them again.
     */
    public static void notifyAddressListChanged(Context context) {
        updateWidgets(context);
    }

    /**
     * Sets a header's background (a colour or drawable resource) unless the activity is closing.
     */
    public static void applyBackground(Activity activity, int backgroundRes, ImageView imageView) {
        if (activity != null && !activity.isFinishing()) {
            imageView.setBackgroundResource(backgroundRes);
        }
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 8 this lists only the app's own services, which is enough for its own
        // classes; the class name must match exactly.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the app may draw over other apps (the lock screen's overlay); always true before API 23.
     */
    public static boolean hasOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system page that grants drawing over other apps; the result comes back as 1102.
     */
    public static void requestOverlayPermission(Activity activity) {
        // The package URI opens the page for this app directly; the activity hears the outcome in
        // onActivityResult.
        activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), 1102);
    }

    /**
     * First-run state before the settings form is done: the place list starts with the current location.
     */
    public static void setupFirstLaunch(Context context) {
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
    }

    /**
     * The temperature unit chosen in the settings ("KEY_FAHRENHEIT_TEMPERATURE", saved as "true"/"false").
     */
    public static boolean isFahrenheit(Context context) {
        // parseBoolean gives false for null or any text other than "true" in any case, so Celsius
        // is the default.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static String formatTime(long timeMillis, String pattern) {
        return UtilsLib.getDateTime(timeMillis, pattern);
    }

    /**
     * A unit's title from the string resource named after its enum, e.g. "windspeed_kmh"; the
     * constant's name when there is none.
     */
    public static String getLocalizedName(Context context, Enum<?> unit) {
        // getDeclaringClass gives the enum type even for constants with a body; e.g. a constant
        // Unit.MM gives "unit_mm".
        String name = (unit.getDeclaringClass().getSimpleName() + "_" + unit.name()).toLowerCase();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? unit.name() : context.getString(id);
    }

    /**
     * The forecast service's JSON as a WeatherEntity, or null when it cannot be read.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            // Any parse failure, such as malformed JSON, turns into null, so callers need only
            // test for null.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The key of a place's cached weather.
     */
    public static String buildLocationKey(double lat, double lng) {
        // Double.toString on both, e.g. 48.85 and 2.35 give "48.85,2.35"; NotificationService
        // builds the same text and must stay in step.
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
            // getInstalledProviders lists the widgets of every app, so only this package's are
            // updated.
            if (info.provider.getPackageName().equals(context.getPackageName())) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
                // Each provider's own ids are sent, so every widget of that provider placed on the
                // home screen is redrawn.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider));
                context.sendBroadcast(intent);
            }
        }
    }
}
