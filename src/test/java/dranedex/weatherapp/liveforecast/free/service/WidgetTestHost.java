/*
 * Test helpers shared by the widget tests. RecordingJobScheduler records each enqueue into two
 * static lists kept index for index. install empties those lists and rewires the app's widget
 * providers, jobIds reads the lists, and runWork empties them and replays the work in the matching
 * service. addPlace and cacheWeather fill the app's stored places and weather cache, while view,
 * text and shown read what a widget shows from the shadow AppWidgetManager. install must run
 * before a test creates widgets, because the lists are static and the providers need their filters
 * replaced first.
 */
package dranedex.weatherapp.liveforecast.free.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import dranedex.weatherapp.liveforecast.free.HomeTestSupport;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.models.weather.WeatherEntity;
import dranedex.weatherapp.liveforecast.free.network.ApiUrls;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.widgets.KWidgetProvider;
import dranedex.weatherapp.liveforecast.free.widgets.NewWidgetProviderTrans;
import dranedex.weatherapp.liveforecast.free.widgets.WidgetProvider;
import dranedex.weatherapp.liveforecast.free.widgets.WidgetProviderTrans;

/**
 * The device's part in the widget tests: the launcher's list of the app's widget providers, the
 * job scheduler (it keeps the work the app enqueues, which runWork runs as the system would) and
 * the widgets' views on the home screen.
 */
public class WidgetTestHost {

    /**
     * Targets the platform class by name; isInAndroidSdk = false because JobSchedulerImpl is not
     * part of the public SDK.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {

        /**
         * work and jobs grow together, so work.get(i) belongs to jobs.get(i); runWork relies on
         * this pairing.
         */
        static final List<JobWorkItem> work = new ArrayList<>();
        static final List<JobInfo> jobs = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            jobs.add(job);
            work.add(item);
            // The parent's enqueue still runs, so the shadow scheduler's own bookkeeping and
            // return value stay as Robolectric has them.
            return super.enqueue(job, item);
        }
    }

    public static void install(Context context) {
        RecordingJobScheduler.work.clear();
        RecordingJobScheduler.jobs.clear();
        // Robolectric hands a broadcast addressed to one provider to every receiver whose filter
        // has its action (APPWIDGET_UPDATE) too; on a device only the provider addressed gets it.
        Application application = (Application) context.getApplicationContext();
        // Iterates a copy because the loop unregisters and registers receivers, which changes the
        // list it came from.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(application).getRegisteredReceivers())) {
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider) {
                application.unregisterReceiver(wrapper.broadcastReceiver);
                // No broadcast here carries this action, so a provider re-registered with it is
                // reached only by intents naming its component.
                application.registerReceiver(wrapper.broadcastReceiver, new IntentFilter("addressed.only"));
            }
        }
        // Registering each provider as installed lets the shadow AppWidgetManager create widgets
        // for it and list it.
        for (Class<?> provider : new Class<?>[]{WidgetProvider.class, WidgetProviderTrans.class,
                NewWidgetProviderTrans.class, KWidgetProvider.class}) {
            AppWidgetProviderInfo info = new AppWidgetProviderInfo();
            info.provider = new ComponentName(context, provider);
            shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info);
        }
    }

    /** The job ids enqueued so far. */
    public static List<Integer> jobIds() {
        // Ids come back in enqueue order with duplicates kept, e.g. [103400, 103400] after a
        // widget placement and a refresh tap.
        List<Integer> ids = new ArrayList<>();
        for (JobInfo job : RecordingJobScheduler.jobs) {
            ids.add(job.getId());
        }
        return ids;
    }

    /** Runs the work enqueued so far, each in a new instance of its service, and forgets it. */
    public static void runWork() {
        // Snapshots and empties the lists before running anything, so work a job enqueues while it
        // runs is kept for the next call instead of being run here.
        List<JobInfo> jobs = new ArrayList<>(RecordingJobScheduler.jobs);
        List<JobWorkItem> work = new ArrayList<>(RecordingJobScheduler.work);
        RecordingJobScheduler.jobs.clear();
        RecordingJobScheduler.work.clear();
        for (int i = 0; i < jobs.size(); i++) {
            Intent intent = work.get(i).getIntent();
            // Only ids 103400 and 103230 map to a service, and work under any other id is dropped;
            // onHandleWork is called directly on the test's thread.
            if (jobs.get(i).getId() == 103400) {
                Robolectric.buildService(WidgetService.class).create().get().onHandleWork(intent);
            } else if (jobs.get(i).getId() == 103230) {
                Robolectric.buildService(WidgetTransService.class).create().get().onHandleWork(intent);
            }
        }
    }

    public static void addPlace(Context context, String name, double lat, double lng) {
        Preference.addAddress(context, HomeTestSupport.place(name, lat, lng));
    }

    /** The stand-in's weather for the place, cached as the app caches it; returns it. */
    public static WeatherEntity cacheWeather(Context context, double lat, double lng) throws Exception {
        // The whole response body is read as one string, parsed and stored under the key AppUtils
        // builds for these coordinates.
        try (InputStream in = new URL(ApiUrls.getWeatherUrl(lat, lng)).openStream()) {
            WeatherEntity weather = AppUtils.parseWeatherEntity(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            // Stamped with the current time, so the cache counts as fresh unless a test overwrites
            // the time.
            weather.setUpdatedTime(System.currentTimeMillis());
            ApplicationModules.getInstants().saveWeatherData(context, AppUtils.buildLocationKey(lat, lng), weather);
            return weather;
        }
    }

    public static View view(Context context, int widgetId) {
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
    }

    public static String text(Context context, int widgetId, int viewId) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // widget has no view with this id.
        return ((TextView) view(context, widgetId).findViewById(viewId)).getText().toString();
    }

    public static boolean shown(Context context, int widgetId, int viewId) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return view(context, widgetId).findViewById(viewId).getVisibility() == View.VISIBLE;
    }
}
