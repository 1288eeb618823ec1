/*
 * Robolectric tests for the radar screen. Most tests tap the radar preview on the home page for
 * the saved Paris place and build RadarActivity from the intent MainActivity started. They then
 * check the labels, the saved radar type and the URLs the screen's WebView loaded.
 * RecordingWebView keeps every loadUrl call, so a test can read the first page URL and the
 * javascript: commands sent after it, in order. setUp saves Paris before each test, and the rule
 * points the app at a local service. Preferences last for the whole test, so a second openRadar
 * sees the type picked in the first.
 */
package dranedex.weatherapp.liveforecast.free.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.pageOnScreen;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.rememberSetupAndSaveParis;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.startHome;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;

/**
 * Registers the recording shadow for every WebView in these tests, which is why Shadow.extract in
 * urls() can cast to RecordingWebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarScreenTest.RecordingWebView.class)
public class RadarScreenTest {

    /** Robolectric's WebView keeps only the last URL; this one keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Grows in call order: tests read index 0 for the page that was loaded first and the last
         * one or two entries for the newest javascript: commands.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Records the URL and then delegates, so the parent shadow still tracks the last URL
            // that getLastLoadedUrl returns in the preview test.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity home;

    @Before
    public void setUp() {
        // Runs before every test, so each home screen opens with setup done and Paris saved.
        rememberSetupAndSaveParis(context);
    }

    /** Starts the home screen and returns the page on screen. */
    private View homePage() throws Exception {
        // Kept in a field so tapRadarOnHomePage can read the started intent from this activity's
        // shadow.
        home = startHome();
        return pageOnScreen(home);
    }

    /** Taps the radar preview of the home page on screen and returns the intent MainActivity starts. */
    private Intent tapRadarOnHomePage() throws Exception {
        homePage().findViewById(R.id.tv_overlay_web_radar).performClick();
        // The tap starts the radar for a result, so every test that uses this helper also checks
        // the request code 888 and the RadarActivity target.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(888, started.requestCode);
        assertEquals(RadarActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private RadarActivity openRadar(Intent intent) throws Exception {
        // setup() runs create, start and resume. settle(5) then advances the main looper by 5 ×
        // 200 ms so replies and page loads land before any assertion.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        StandInServiceRule.settle(5);
        return radar;
    }

    private List<String> urls(RadarActivity radar) {
        // Works only because of the @Config shadow above; the recorded list is live, so read it
        // again after each action.
        RecordingWebView web = Shadow.extract(radar.findViewById(R.id.web_view_radar));
        return web.urls;
    }

    private String text(RadarActivity radar, int id) {
        return ((TextView) radar.findViewById(id)).getText().toString();
    }

    /** Opens the drop menu and taps the type with that title. */
    private void pick(RadarActivity radar, String title) throws Exception {
        // Opens the menu, checks that the grid has two columns, then scans the children currently
        // laid out for a matching title, so a title that is not laid out ends in the
        // AssertionError below.
        radar.findViewById(R.id.iv_drop_menu).performClick();
        StandInServiceRule.settle(2);
        RecyclerView grid = radar.findViewById(R.id.rv_drop_menu);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.tv_type_map_radar)).getText().toString())) {
                item.performClick();
                StandInServiceRule.settle(2);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void theRadarOpensFromAHomePageOnThatPlace() throws Exception {
        RadarActivity radar = openRadar(tapRadarOnHomePage());

        assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
        assertEquals("Rain", text(radar, R.id.tv_type_radar));
        // The first URL the screen loads is built from the saved place's latitude and longitude.
        assertEquals("https://embed.windy.com/?48.8566,2.3522,8", urls(radar).get(0));
    }

    @Test
    public void theHomePagesPreviewShowsTheSavedType() throws Exception {
        // Saved before the home screen starts, so the preview builds its URL with this type.
        PreferenceHelper.setRadarType(context, "wind");

        ViewGroup preview = homePage().findViewById(R.id.web_radar_address);

        // The preview WebView is the first child of web_radar_address. Its last URL carries the
        // coordinates, overlay=wind and the unit km/h, URL-encoded as km%2Fh.
        ShadowWebView web = Shadow.extract(preview.getChildAt(0));
        assertEquals("http://radar.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=wind&metric=km%2Fh",
                web.getLastLoadedUrl());
    }

    @Test
    public void aPickedTypeIsShownSavedSentToThePageAndKeptForTheNextOpening() throws Exception {
        Intent intent = tapRadarOnHomePage();
        RadarActivity radar = openRadar(intent);

        // Picking Clouds updates the label, hides the menu and stores the lowercase value
        // "clouds". It also sends that overlay to the page as the newest javascript: URL.
        pick(radar, "Clouds");

        assertEquals("Clouds", text(radar, R.id.tv_type_radar));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals("clouds", PreferenceHelper.getRadarType(context));
        List<String> urls = urls(radar);
        assertEquals("javascript:W.store.set('overlay', 'clouds')", urls.get(urls.size() - 1));

        // Reopened with the same intent, the label comes from the saved type. Reload must send
        // setView first and the overlay second, as the last two URLs.
        radar = openRadar(intent);
        assertEquals("Clouds", text(radar, R.id.tv_type_radar));
        radar.findViewById(R.id.btn_radar_reload).performClick();
        StandInServiceRule.settle(1);
        urls = urls(radar);
        assertEquals("javascript:W.map.setView([48.8566,2.3522],8)", urls.get(urls.size() - 2));
        assertEquals("javascript:W.store.set('overlay', 'clouds')", urls.get(urls.size() - 1));
    }

    @Test
    public void theSavedTypeReachesTheMapWhenTheScreenOpensAgain() throws Exception {
        Intent intent = tapRadarOnHomePage();
        pick(openRadar(intent), "Temperature");

        RadarActivity radar = openRadar(intent);
        WebView web = radar.findViewById(R.id.web_view_radar);
        // The shadow WebView never finishes a page by itself, so the test calls the client's
        // onPageFinished directly. The client then sends the saved overlay 'temp' and then its
        // metric '°C'.
        shadowOf(web).getWebViewClient().onPageFinished(web, urls(radar).get(0));
        List<String> urls = urls(radar);
        assertEquals("Temperature", text(radar, R.id.tv_type_radar));
        assertEquals("javascript:W.store.set('overlay', 'temp')", urls.get(urls.size() - 2));
        assertEquals("javascript:W.overlays.temp.setMetric('°C')", urls.get(urls.size() - 1));
    }

    @Test
    public void withoutANetworkTheMenuShowsTheNetworkToastInstead() throws Exception {
        RadarActivity radar = openRadar(tapRadarOnHomePage());
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the screen see no connection, so tapping the menu shows the
        // network toast and leaves the menu GONE.
        shadowOf(manager).setActiveNetworkInfo(null);

        radar.findViewById(R.id.iv_drop_menu).performClick();
        StandInServiceRule.settle(1);

        assertEquals(context.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
    }

    @Test
    public void thePageGetsTheMetricOfTheChosenUnits() throws Exception {
        // Saved before the screen opens: wind unit 1 turns into 'mph' when Wind is picked, and the
        // Fahrenheit flag, stored as the string "true", turns into '°F' for Temperature.
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", 1, context);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        RadarActivity radar = openRadar(tapRadarOnHomePage());

        pick(radar, "Wind");
        List<String> urls = urls(radar);
        assertEquals("javascript:W.overlays.wind.setMetric('mph')", urls.get(urls.size() - 1));
        pick(radar, "Temperature");
        urls = urls(radar);
        assertEquals("javascript:W.overlays.temp.setMetric('°F')", urls.get(urls.size() - 1));
    }
}
