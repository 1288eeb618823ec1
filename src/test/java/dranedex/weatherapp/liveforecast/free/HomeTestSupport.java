/*
 * Helpers shared by the home, detail and location tests. They build places, record that first-run
 * setup is done, start MainActivity through Robolectric and wait for it to settle, and find the
 * page on screen. Anything saved to preferences must happen before startHome, which reads it.
 */
package dranedex.weatherapp.liveforecast.free;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dranedex.weatherapp.liveforecast.free.adapters.WeatherPagerAdapter;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.models.location.Geometry;
import dranedex.weatherapp.liveforecast.free.models.location.Location;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;

/** Setup the tests of the home screen and its places share. */
public final class HomeTestSupport {

    public static Address place(String name, double lat, double lng) {
        // Only the name and the coordinates are set; every other field of the Address keeps its
        // default.
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** The first-run form done once, and Paris saved. */
    public static void rememberSetupAndSaveParis(Context context) {
        // Saving KEY_REMEMBER as "true" is what makes SettingActivity go straight on to the home
        // screen, as LauncherFlowTest checks.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        Preference.addAddress(context, place("Paris, France", 48.8566, 2.3522));
    }

    /** Starts MainActivity and lets it settle. */
    public static MainActivity startHome() throws InterruptedException {
        // A null intent leaves Robolectric to build the activity's default launch intent.
        return startHome(null);
    }

    public static MainActivity startHome(Intent intent) throws InterruptedException {
        return startHomeController(intent).get();
    }

    /** Starts MainActivity, lets it settle and hands back its lifecycle (pause, resume). */
    public static ActivityController<MainActivity> startHomeController(Intent intent) throws InterruptedException {
        // setup runs the activity through create, start and resume, so it is on screen before the
        // 60-unit settle lets its loading finish.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, intent).setup();
        StandInServiceRule.settle(60);
        return home;
    }

    /** The view of the page on screen (the pager keeps its neighbours too). */
    public static View pageOnScreen(MainActivity home) {
        ViewPager pager = home.getPager();
        // The page on screen is the current item's fragment view. The cast assumes the pager's
        // adapter is a WeatherPagerAdapter.
        return ((WeatherPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }
}
