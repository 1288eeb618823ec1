/*
 * Robolectric tests for the home screen: the current temperature in the chosen unit, the daily
 * chart's shared bar scale, the single banner following the page on screen, the no-network dialog,
 * and the exit dialog's never-show-again choice. setUp saves Paris first, and each test starts
 * MainActivity afresh after changing any preference it needs, because the screen reads those at
 * start.
 */
package dranedex.weatherapp.liveforecast.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.pageOnScreen;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.place;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.rememberSetupAndSaveParis;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.startHome;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.center.lib.RateDialogActivity;
import com.utility.UtilsLib;

import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.weather.BannerHolder;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        rememberSetupAndSaveParis(context);
    }

    /** A view of the page on screen (the pager keeps its neighbours too). */
    private String shownText(MainActivity home, int id) {
        // The text is read from the page that pageOnScreen returns, not from the whole activity.
        return ((TextView) pageOnScreen(home).findViewById(id)).getText().toString();
    }

    @Test
    public void aPageShowsItsPlacesWeatherInTheChosenUnit() throws Exception {
        MainActivity home = startHome();
        // The expected values come from the temperature the app cached, which is in Fahrenheit.
        double fahrenheit = ApplicationModules.getInstants()
                .getWeatherData(context, AppUtils.buildLocationKey(48.8566, 2.3522)).getCurrently().getTemperature();
        assertEquals("Paris, France", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        // Celsius is the default: a cached 68.9 gives (68.9 − 32) / 1.8 = 20.5, which Math.round
        // shows as 21.
        assertEquals(Math.round((fahrenheit - 32) / 1.8), Integer.parseInt(shownText(home, R.id.tvTemperature)));
        assertEquals("°C", shownText(home, R.id.current_temp_unit_symbol));

        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", context);
        // A new activity is started so that the saved Fahrenheit choice is read. The same cached
        // value now shows only rounded.
        home = startHome();
        assertEquals(Math.round(fahrenheit), Integer.parseInt(shownText(home, R.id.tvTemperature)));
        assertEquals("°F", shownText(home, R.id.current_temp_unit_symbol));
    }

    /**
     * Each bar's height must be the full height scaled by that day's max-minus-min range over the
     * widest range.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void theDailyChartsBarsShareOneScaleWithTheWidestDayAtFullHeight() throws Exception {
        RecyclerView chart = pageOnScreen(startHome()).findViewById(R.id.rvChartDaily);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = chart.getAdapter();
        int[] ranges = new int[adapter.getItemCount()];
        int[] heights = new int[ranges.length];
        int widest = 0;
        for (int i = 0; i < ranges.length; i++) {
            // Every bar is created and bound directly through the adapter, so bars that are
            // scrolled off screen are measured too.
            RecyclerView.ViewHolder bar = adapter.createViewHolder(chart, 0);
            adapter.bindViewHolder(bar, i);
            ranges[i] = degrees(bar.itemView, R.id.tv_temp_max) - degrees(bar.itemView, R.id.tv_temp_min);
            heights[i] = bar.itemView.findViewById(R.id.iv_chart_item_daily).getLayoutParams().height;
            widest = Math.max(widest, ranges[i]);
        }
        // The full bar height is 165 dp converted to pixels.
        int fullHeight = UtilsLib.convertDPtoPixel(context, 165);
        for (int i = 0; i < ranges.length; i++) {
            // The multiplication comes before the integer division. With a full height of 330 and
            // ranges of 10 and 4, the bars are 330 and 330 × 4 / 10 = 132, and a result such as
            // 86.6 would be cut to 86.
            assertEquals(fullHeight * ranges[i] / widest, heights[i]);
        }
    }

    private static int degrees(View bar, int id) {
        // Only the "ᵒ" sign is stripped. Any other text left over makes parseInt throw.
        return Integer.parseInt(((TextView) bar.findViewById(id)).getText().toString().replace("ᵒ", ""));
    }

    @Test
    public void theLoadedBannerShowsAtTheBottomOfThePageOnScreen() throws Exception {
        // Sydney is added so there is more than one place to move between.
        Preference.addAddress(context, place("Sydney, Australia", -33.8688, 151.2093));
        MainActivity home = startHome();
        ViewGroup bottom = pageOnScreen(home).findViewById(R.id.ll_AdView_Botton);
        assertTrue(bottom.isShown());
        // The same banner view must be the first child of this page's bottom bar.
        assertSame(BannerHolder.mainBanner, bottom.getChildAt(0));

        home.getPager().setCurrentItem(2);
        StandInServiceRule.settle(30);
        bottom = pageOnScreen(home).findViewById(R.id.ll_AdView_Botton);
        assertTrue(bottom.isShown());
        // After the move, the same instance sits in the new page's bar. An Android view has only
        // one parent, so it has left the first page.
        assertSame(BannerHolder.mainBanner, bottom.getChildAt(0));
    }

    @Test
    public void withoutANetworkTheNetworkDialogShows() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app treats the device as offline while starting.
        shadowOf(manager).setActiveNetworkInfo(null);

        startHome();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // alertTitle is the AppCompat dialog's title view.
        assertEquals(context.getString(R.string.network_not_found),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void neverShowAgainSkipsTheExitDialogNextTime() throws Exception {
        // past the launches that may show the rate prompt
        context.getSharedPreferences(RateDialogActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt(RateDialogActivity.KEY_COUNT, 3).commit();
        // commit writes the count at once, so the activity started here already sees it.
        MainActivity home = startHome();
        home.onBackPressed();
        AlertDialog exitDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exitDialog.isShowing());
        ((CheckBox) exitDialog.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // The box is ticked before the positive button is pressed, so the choice is saved as the
        // activity finishes.
        exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServiceRule.settle(5);
        assertTrue(home.isFinishing());

        // Clearing the recorded dialogs keeps anything from the first activity out of the second
        // run.
        ShadowDialog.reset();
        home = startHome();
        home.onBackPressed();
        // The saved choice outlives the activity: back now finishes without showing a dialog.
        assertTrue(home.isFinishing());
    }
}
