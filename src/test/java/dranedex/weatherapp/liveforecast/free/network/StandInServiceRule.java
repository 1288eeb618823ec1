/*
 * A JUnit rule around each test. before() starts StandInWebService on port 0, so a free port is
 * used, and publishes its base URL in the weather.api.url property; after() stops it and clears
 * the property, which also undoes any override made in a test. settle and idleUntil pump the main
 * looper, where replies are delivered.
 */
package dranedex.weatherapp.liveforecast.free.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;

import webservice.StandInWebService;

/**
 * Starts the stand-in web service on a free loopback port and points ApiUrls at it.
 */
public class StandInServiceRule extends ExternalResource {

    public StandInWebService service;

    @Override
    protected void before() throws java.io.IOException {
        service = StandInWebService.start(0);
        System.setProperty("weather.api.url", service.getBaseUrl());
    }

    @Override
    protected void after() {
        service.stop();
        System.clearProperty("weather.api.url");
    }

    /**
     * Runs the main looper, advancing its clock by 200 ms a step, for the given number of steps while
     * Volley's replies arrive: enough for the splash, the stand-in ads and the page loads.
     */
    public static void settle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            // The short real sleep lets Volley's network threads run between the looper clock
            // steps.
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper, where Volley delivers, until the condition holds or 15 s pass.
     */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Stops quietly after 15 s of wall-clock time, leaving the caller's assertions to report
        // the failure.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
