/*
 * Robolectric tests of MyLocationActivity: searching for, saving, choosing and deleting places,
 * and how the home screen takes the result. The home screen is reached through the launcher form,
 * and the location screen is built from the request the title bar makes. returnTo then hands back
 * the result the way the system would, which needs homeController as set by startFromLauncher.
 * Tests that use startScreen alone check only the screen and its preferences.
 */
package dranedex.weatherapp.liveforecast.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.pageOnScreen;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.place;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.startHomeController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.ApplicationModules;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.fragments.NavigationDrawerFragment;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {

    /**
     * This is the name the search returns for "Paris"; the new page's title and the result extra
     * carry it too.
     */
    private static final String PARIS = "Paris, Ile-de-France, France";

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /** The launcher's way in: the units form, Done, then the home screen. */
    private MainActivity startFromLauncher() throws InterruptedException {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.tvDone).performClick();
        // The intent that Done started is the one the home screen is launched with, so it starts
        // just as it would from the launcher.
        homeController = startHomeController(shadowOf(settings).getNextStartedActivity());
        return homeController.get();
    }

    /**
     * Only startFromLauncher sets this field. Calling returnTo without it fails on the null
     * controller.
     */
    private ActivityController<MainActivity> homeController;

    /** Taps the title bar and starts the screen it asks for, as the system would. */
    private MyLocationActivity openMyLocations(MainActivity home) {
        home.findViewById(R.id.llTitleToolbar).performClick();
        // The request is captured and not run, so the screen is built here from its intent. That
        // keeps getIntent equal to the intent the home screen asked with.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(110, request.requestCode);
        return Robolectric.buildActivity(MyLocationActivity.class, request.intent).setup().get();
    }

    /** As on a device, the home is paused while the screen shows, gets its result, then resumes. */
    private void returnTo(MainActivity home, MyLocationActivity screen) throws InterruptedException {
        // The screen must have finished itself and set its result before the result is passed on.
        assertTrue(screen.isFinishing());
        homeController.pause();
        // receiveResult finds the home screen's pending request by that intent and delivers the
        // result under its request code, between pause and resume as on a device.
        shadowOf(home).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        homeController.resume();
        StandInServiceRule.settle(30);
    }

    private MyLocationActivity startScreen() {
        return Robolectric.buildActivity(MyLocationActivity.class).setup().get();
    }

    private void search(MyLocationActivity screen, String text) {
        EditText box = screen.findViewById(R.id.edtSearch);
        box.setText(text);
        // The search key on the keyboard is what starts a search; typing alone does not.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private ListView results(MyLocationActivity screen) {
        ListView list = screen.findViewById(R.id.lv_search_result);
        // The main looper is idled before the list is returned, so any rows posted to it are in
        // place.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list;
    }

    /** The texts of the saved-place rows on screen. */
    private List<String> rows(MyLocationActivity screen) {
        // Only rows that are laid out count. That is enough for the few places these tests save.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.rv_my_locations);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return texts;
    }

    private View row(MyLocationActivity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.rv_my_locations)).getChildAt(index);
    }

    private void confirmDeleteDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms the delete, and idling lets the list redraw.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlaceAddedBySearchGetsItsPageAndLeavesWithItsDeletion() throws Exception {
        MainActivity home = startFromLauncher();
        // The page count is taken before any place is added by search.
        int pagesBefore = home.getPager().getAdapter().getCount();

        MyLocationActivity screen = openMyLocations(home);
        // The home screen's drawer stays locked shut while the locations screen is open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
        search(screen, "Paris");
        StandInServiceRule.idleUntil(() -> results(screen).getChildCount() > 0);
        assertEquals(PARIS, ((TextView) results(screen).getChildAt(0)
                .findViewById(R.id.tv_info_location_search)).getText().toString());
        // Tapping a result saves it: the results clear and the saved list holds just that place.
        results(screen).getChildAt(0).performClick();
        assertEquals(0, results(screen).getChildCount());
        assertEquals(Collections.singletonList(PARIS), rows(screen));
        // Tapping a saved row chooses it, so the screen returns OK with that place's name.
        row(screen, 0).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(PARIS, shadowOf(screen).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
        returnTo(home, screen);
        ViewPager pager = home.getPager();
        // The new place gets one more page, shown under its name, in Celsius since the form left
        // the default.
        assertEquals(pagesBefore + 1, pager.getAdapter().getCount());
        assertEquals(PARIS, ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        double fahrenheit = ApplicationModules.getInstants()
                .getWeatherData(context, AppUtils.buildLocationKey(48.8566, 2.3522)).getCurrently().getTemperature();
        assertEquals(Math.round((fahrenheit - 32) / 1.8),
                Integer.parseInt(((TextView) pageOnScreen(home).findViewById(R.id.tvTemperature)).getText().toString()));
        // The drawer is unlocked again once the home screen has the result back.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));

        MyLocationActivity again = openMyLocations(home);
        // The row's own delete icon asks for confirmation, and after that the list is empty.
        row(again, 0).findViewById(R.id.ivDelete).performClick();
        confirmDeleteDialog();
        assertEquals(Collections.emptyList(), rows(again));
        again.onBackPressed();
        // Going back after a change returns the changed flag, which makes the home screen drop the
        // page.
        assertTrue(shadowOf(again).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        returnTo(home, again);
        assertEquals(pagesBefore, home.getPager().getAdapter().getCount());
        assertFalse(PARIS.equals(((TextView) home.findViewById(R.id.tvTitle)).getText().toString()));
    }

    @Test
    public void choosingASavedPlaceShowsItsPageUnderItsName() throws Exception {
        Preference.addAddress(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addAddress(context, place("Sydney, Australia", -33.8688, 151.2093));
        MainActivity home = startFromLauncher();
        // The home screen opens on this title, even with Paris and Sydney saved.
        assertEquals("London,United Kingdom", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());

        MyLocationActivity screen = openMyLocations(home);
        // The row is found by its text rather than its place in the list.
        row(screen, rows(screen).indexOf("Sydney, Australia")).performClick();
        returnTo(home, screen);
        // The home screen moved to page 3 and titled it Sydney.
        assertEquals(3, home.getPager().getCurrentItem());
        assertEquals("Sydney, Australia", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void severalSelectedPlacesAreDeletedTogether() {
        Preference.addAddress(context, place("Paris, France", 48.8566, 2.3522));
        Preference.addAddress(context, place("London, United Kingdom", 51.5074, -0.1278));
        Preference.addAddress(context, place("Berlin, Germany", 52.52, 13.405));
        MyLocationActivity screen = startScreen();

        // In select mode, a delete with nothing ticked opens no dialog. Row taps then select rows
        // instead of choosing one.
        screen.findViewById(R.id.tvSelect).performClick();
        screen.findViewById(R.id.ivDeleteSelected).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());  // nothing selected yet

        row(screen, 0).performClick();
        // Rows 0 and 2 are chosen, and only London is left afterwards, so London was the middle
        // row.
        row(screen, 2).performClick();
        screen.findViewById(R.id.ivDeleteSelected).performClick();
        confirmDeleteDialog();

        assertEquals(Collections.singletonList("London, United Kingdom"), rows(screen));
        // The delete reaches the saved preferences too, not only the list on screen.
        assertEquals(1, Preference.getAddressList(context).size());
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void anEmptySearchOrOneWithoutAHitShowsNothingAndChangesNothing() throws Exception {
        MyLocationActivity screen = startScreen();
        search(screen, "Paris");
        StandInServiceRule.idleUntil(() -> results(screen).getChildCount() > 0);

        search(screen, "Atlantis");
        // A search with no hit clears the earlier results rather than keeping them.
        StandInServiceRule.idleUntil(() -> results(screen).getChildCount() == 0);
        assertEquals(0, results(screen).getChildCount());

        search(screen, "  ");
        // A blank search is given time to answer, and still nothing shows.
        StandInServiceRule.settle(10);
        assertEquals(0, results(screen).getChildCount());

        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Nothing was saved, so the screen returns CANCELED and the saved list is null rather than
        // empty.
        assertNull(Preference.getAddressList(context));
    }
}
