/*
 * Drives the home screen through finding its current place. A location permission and GPS fix are
 * simulated, then the LocationService job the app queues is run by hand, followed by the
 * FetchAddressIntentService that the job starts. The test then checks the resulting title, pager
 * page, stored address and cached weather. The static helpers are shared with LocationJobTest and
 * keep an order: schedulers are forgotten before anything is queued, and the fix is given before
 * the job runs. Other cases cover a missing permission and a failed IP lookup.
 */
package dranedex.weatherapp.liveforecast.free.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.place;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.startHome;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

/** The current location as the home screen's first page: from a GPS fix, or from the IP location. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    /**
     * The application of the current Robolectric test, through which every preference below is
     * written and read.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Must run before anything enqueues work, or JobIntentService would hand the job to a
        // scheduler left from an earlier test and getPendingJob would find nothing here.
        forgetJobSchedulers();
        // Set before any test starts the home screen; KEY_REMEMBER is stored as the string "true",
        // not as a boolean.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so the value set by the failed-lookup test is
        // removed here to keep it from reaching later tests.
        System.clearProperty("webservice.ip.place");
    }

    /** JobIntentService keeps the job scheduler of the first test's device in a static map: each test is a new device. */
    static void forgetJobSchedulers() throws Exception {
        // Looked up by name through reflection, so if the library renames this private field every
        // test fails here with NoSuchFieldException.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** The user allows location; the device (high-accuracy mode) has a GPS fix there. */
    static void giveGpsFix(double lat, double lng) {
        // Granted on the application, so every activity and service of the app sees both
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // A Location's time is zero unless set, so the fix is dated now.
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // Both providers on, plus high-accuracy mode, make up the state of a device with location
        // fully enabled.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // Makes the fix the manager's last known location and delivers it to any listener
        // registered for GPS.
        shadowOf(manager).simulateLocation(fix);
    }

    /**
     * What the device's job scheduler does with the queued LocationService job (the work runs off the main thread,
     * and the service ends when it returns), and then what it does with the address service that the job starts.
     */
    static void runLocationJob() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // 104654 is the id under which the app queues LocationService; a failure here means the
        // app never queued the job.
        assertEquals(LocationService.class.getName(), scheduler.getPendingJob(104654).getService().getClassName());
        // The job is run by hand below, so it is taken off the scheduler.
        scheduler.cancel(104654);
        // Leaves only services started from here on, so the first one peeked is the one the job
        // starts.
        shadowOf(context).clearStartedServices();
        ServiceController<LocationService> job = Robolectric.buildService(LocationService.class).create();
        // onHandleWork runs on a worker thread as JobIntentService runs it; once the work returns,
        // destroy is posted back to the main looper, where service lifecycle calls belong.
        new Thread(() -> {
            job.get().onHandleWork(new Intent(context, LocationService.class));
            new Handler(Looper.getMainLooper()).post(job::destroy);
        }).start();
        // Waits until the job has asked for a service to start.
        StandInServiceRule.idleUntil(() -> shadowOf(context).peekNextStartedService() != null);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric runs no service by itself, so the address service gets its create and start
        // command here, with the intent the job sent.
        Robolectric.buildService(FetchAddressIntentService.class, started).create().startCommand(0, 1);
    }

    /**
     * The title of the page the home screen shows now.
     */
    private static String title(MainActivity home) {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void theLocationButtonMakesTheGpsPlaceTheFirstPage() throws Exception {
        giveGpsFix(48.8566, 2.3522);
        // London is stored as the current place and Berlin as a saved place, so the pager has at
        // least three pages and page 2 is Berlin.
        PreferenceHelper.saveObjectSPR(place("London,United Kingdom", 51.5074, -0.1278), "KEY_OBJECT_ADDRESS", context);
        Preference.addAddress(context, place("Berlin, Germany", 52.52, 13.405));
        MainActivity home = startHome();
        // the user looks at another place
        home.getPager().setCurrentItem(2);
        StandInServiceRule.settle(5);
        assertEquals("Berlin, Germany", title(home));

        // The location button shows a progress dialog while the job runs.
        home.findViewById(R.id.ivLocation).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.alert_detecting_data), shadowOf((AlertDialog) progress).getMessage());
        runLocationJob();
        // the Geocoder finds nothing here: the web's "region, country" names the place
        StandInServiceRule.idleUntil(() -> "Ile-de-France, France".equals(title(home)));

        assertEquals("Ile-de-France, France", title(home));
        // Page 1 now holds the GPS place, and the pager has moved to it.
        assertEquals(1, home.getPager().getCurrentItem());
        assertFalse(progress.isShowing());
        // The coordinates come from the fix, replacing London's.
        Address current = ApplicationModules.getCurrentAddress(context);
        assertEquals(48.8566, current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(2.3522, current.getGeometry().getLocation().getLng(), 1e-9);
        // The weather for the new place arrives asynchronously from the rule's server, so it is
        // awaited before being asserted.
        StandInServiceRule.idleUntil(() -> ApplicationModules.getInstants()
                .getWeatherData(context, AppUtils.buildLocationKey(48.8566, 2.3522)) != null);
        assertNotNull(ApplicationModules.getInstants().getWeatherData(context, AppUtils.buildLocationKey(48.8566, 2.3522)));

        // a later location result leaves the user on the page they went to
        home.getPager().setCurrentItem(2);
        // This is the action LocationJobTest sees the job broadcast when it finishes; it is sent
        // again here while the user is on page 2.
        context.sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        StandInServiceRule.settle(5);
        assertEquals(2, home.getPager().getCurrentItem());
    }

    @Test
    public void withoutLocationPermissionTheIpPlaceIsTheFirstPageUntilTheUserAllowsIt() throws Exception {
        // Paris is saved, yet both the title and the stored coordinates become London's (51.5074
        // north), from the IP location.
        PreferenceHelper.saveObjectSPR(place("Paris, France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        // the app asks at its start and again after the splash; Android answers the second ask at once as
        // cancelled, which the app takes as denied
        MainActivity home = startHome();
        StandInServiceRule.idleUntil(() -> "London,United Kingdom".equals(title(home)));

        assertEquals("London,United Kingdom", title(home));
        assertEquals(51.5074, ApplicationModules.getCurrentAddress(context).getGeometry().getLocation().getLat(), 1e-9);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Without permission the app queues no location job.
        assertNull(scheduler.getPendingJob(104654));

        // the user allows it at last, with GPS on
        giveGpsFix(48.8566, 2.3522);
        // The request code of the app's last permission request is passed back, so the activity
        // treats this as the answer to that request.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Granting the permission makes the app queue the LocationService job.
        assertNotNull(scheduler.getPendingJob(104654));
    }

    @Test
    public void aFailedIpLookupShowsTheSavedPlacesWithAToast() throws Exception {
        // Set before the home screen starts, so that its IP lookup fails; tearDown clears it.
        System.setProperty("webservice.ip.place", "Atlantis");
        Preference.addAddress(context, place("Berlin, Germany", 52.52, 13.405));
        MainActivity home = startHome();

        assertEquals("Detect current location failed.", ShadowToast.getTextOfLatestToast());
        assertEquals("Berlin, Germany", title(home));
        // The failed lookup stores no current place, and the saved Berlin stays as the first page.
        assertNull(ApplicationModules.getCurrentAddress(context));
    }
}
