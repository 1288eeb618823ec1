// The start: runs the app on Robolectric as a device would, from the manifest's launcher intent.
// It does the host's part only: starts the stand-in web service, gives the emulated device a GPS fix,
// launches the launcher activity (the Application first), follows the activities the app starts,
// taps the views named by id, prints the texts on screen and saves a screenshot.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.place=Paris] [-Dstart.taps=tvDone,...]
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import webservice.StandInWebService;

/**
 * NATIVE graphics makes view.draw paint real pixels, which the screenshot needs; the qualifiers
 * fix a 411 by 891 dp screen at xxhdpi.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    /**
     * The activity on screen; launch replaces it, and taps, text printing and the screenshot all
     * use it.
     */
    private Activity top;

    @Test
    public void start() throws Exception {
        // The service's base URL is read back after it starts rather than assumed.
        StandInWebService service = StandInWebService.start(0);
        // Set before the launcher activity starts, so anything reading this property during
        // startup sees the service's address.
        System.setProperty("weather.api.url", service.getBaseUrl());
        System.out.println("Stand-in web service at " + service.getBaseUrl());
        // the user allows location on the device
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // Place taken from -Dstart.place, Paris when unset.
        giveGpsFix(System.getProperty("start.place", "Paris"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity answering the launcher intent in the app's package; with none, get(0)
        // throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        // Setting the class makes the intent name a component, which activityClass needs to load
        // the activity.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        launch(launcher);
        settle();
        // -Dstart.taps is a comma-separated list of view id names, tapped in order with a settle
        // after each; the empty default yields one blank entry, which is skipped.
        for (String id : System.getProperty("start.taps", "").split(",")) {
            if (id.trim().isEmpty()) continue;
            // Looked up on the current top activity, which an earlier tap may have replaced; a
            // name matching no view on screen is only reported.
            View view = top.findViewById(top.getResources().getIdentifier(id.trim(), "id", top.getPackageName()));
            System.out.println("tap " + id + (view == null ? ": no such view on screen" : ""));
            if (view != null) view.performClick();
            settle();
        }
        System.out.println("Screen: " + top.getClass().getName());
        printTexts(top.getWindow().getDecorView(), "  ");
        System.out.println("Screenshot: " + screenshot(top.getWindow().getDecorView()));
        // Stops the service once all output is written.
        service.stop();
    }

    private void giveGpsFix(String placeName) throws Exception {
        // places.csv rows hold the name in the first column, latitude in the fifth and longitude
        // in the sixth.
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                StandInWebService.class.getResourceAsStream("/webservice/places.csv"), StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] cells = line.split(",");
            // Matched case-insensitively, and the first matching row wins.
            if (cells[0].equalsIgnoreCase(placeName)) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(cells[4]));
                fix.setLongitude(Double.parseDouble(cells[5]));
                fix.setAccuracy(10);
                fix.setTime(System.currentTimeMillis());
                LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
                ShadowLocationManager shadow = shadowOf(manager);
                // Both providers are enabled and location mode set to high accuracy, so the device
                // reports location as switched on before the location is delivered.
                shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
                shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
                android.provider.Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                        android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                shadow.simulateLocation(fix);
                System.out.println("GPS fix: " + cells[0] + " " + cells[4] + "," + cells[5]);
                return;
            }
        }
        // With no matching row no location is given, and startup continues without one.
        System.out.println("GPS fix: no place named " + placeName + " in places.csv");
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass(intent), intent).setup();
        top = controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The intent must name a component; the class is loaded from that name.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the looper (advancing its clock) while Volley's replies arrive; follows started activities. */
    private void settle() throws Exception {
        // 120 rounds of 200 ms on the looper clock cover 24 s of app time; the 25 ms real sleep
        // per round gives background threads, such as network replies, time to post back.
        for (int i = 0; i < 120; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(25);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Only activities in the app's own package are followed; others, such as system
            // screens, are ignored.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())) {
                System.out.println("started " + next.getComponent().getClassName());
                launch(next);
            }
            // Jobs and services queued during this round run before the next round.
            runServices();
        }
    }

    /**
     * What the device's job scheduler and activity manager do: runs the jobs the app queued (a JobIntentService
     * gets its work in onHandleWork, off the main thread, and ends when it returns) and the services it started.
     */
    private static void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // Cancelled first, so the same job is not found pending and run again next round.
            scheduler.cancel(job.getId());
            System.out.println("job " + job.getService().getClassName());
            ServiceController<? extends Service> service = Robolectric.buildService(serviceClass(job.getService())).create();
            // onHandleWork is protected in JobIntentService, so it is reached by reflection;
            // invoke still dispatches to the service's own override.
            Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            // Runs on its own thread, off the main thread as on a device; the intent passed
            // carries only the service's component, none of the queued work's extras.
            new Thread(() -> {
                try {
                    work.invoke(service.get(), new Intent().setComponent(job.getService()));
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
                // destroy is posted back to the main looper because lifecycle calls belong there;
                // it runs in a later settle round.
                new Handler(Looper.getMainLooper()).post(service::destroy);
            }).start();
        }
        // Drains every started service; each is created and given one start command with flags 0
        // and start id 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("service " + started.getComponent().getClassName());
                Robolectric.buildService(serviceClass(started.getComponent()), started).create().startCommand(0, 1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) throws ClassNotFoundException {
        return (Class<? extends Service>) Class.forName(component.getClassName());
    }

    private static void printTexts(View view, String indent) {
        // A hidden view's whole subtree is skipped, INVISIBLE as well as GONE.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines are replaced so each text prints on one line.
            System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            // Children are walked depth-first in order with the same indent, so the output is a
            // flat list.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static String screenshot(View view) throws Exception {
        // At least 1 by 1, since Bitmap.createBitmap rejects a zero width or height, which a view
        // never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Path from -Dstart.screenshot, by default target/start-screenshot.png, resolved against
        // the working directory.
        File file = new File(System.getProperty("start.screenshot", "target/start-screenshot.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
