/*
 * Robolectric tests for the home screen's navigation drawer. They cover opening and closing it,
 * the entries that start MyLocationActivity and SettingActivity, Home going back to the first
 * place, and the lock-screen switch with and without overlay permission. setUp saves Paris and
 * then Oslo, and startHome settles 60 × 200 ms so the splash and the first loads finish. The
 * drawer only moves while its window is drawn, so each open, tap or back goes through slideDrawer
 * before drawerOpen is checked.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.pageOnScreen;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.place;
import static dranedex.weatherapp.liveforecast.free.HomeTestSupport.rememberSetupAndSaveParis;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.MyLocationActivity;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.network.StandInServiceRule;
import dranedex.weatherapp.liveforecast.free.service.ServiceLockScreen;

@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerTest {

    @Rule
    public StandInServiceRule server = new StandInServiceRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    @Before
    public void setUp() {
        rememberSetupAndSaveParis(context);
        // Added after Paris, so Paris stays the first saved place that homeShowsTheFirstPlace
        // expects.
        Preference.addAddress(context, place("Oslo, Norway", 59.9139, 10.7522));
    }

    private void startHome(Intent intent) throws InterruptedException {
        // The controller is kept so the settings test can deliver newIntent to this same activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        home = controller.get();
        StandInServiceRule.settle(60);
    }

    private void openDrawerFromMenuIcon() throws InterruptedException {
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The toolbar's menu icon is found by type, as an ImageButton child, and not by id. Each
        // match is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        slideDrawer();
    }

    /** The drawer moves as the screen is drawn: draw it while the clock runs. */
    private void slideDrawer() {
        View screen = home.getWindow().getDecorView();
        // The canvas is backed by a bitmap the size of the decor view, because draw needs a
        // target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 20 steps of 50 ms give one second of looper time, with a draw after each step.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.draw(canvas);
        }
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
        slideDrawer();
    }

    private boolean lockSwitchOn() {
        return ((SwitchCompat) home.findViewById(R.id.sw_drawer_lock_screen)).isChecked();
    }

    private boolean lockScreenSetting() {
        return PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    private String shownText(int id) {
        return ((TextView) pageOnScreen(home).findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first TextView whose text matches exactly, or null. The
     * settings test uses it to find the °F option in the popup by its text.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theMenuIconOpensTheDrawerAndBackClosesIt() throws Exception {
        startHome(new Intent(context, MainActivity.class));
        assertFalse(drawerOpen());

        openDrawerFromMenuIcon();
        assertTrue(drawerOpen());
        // The drawer takes 8/10 of the screen width in integer math; for example, 1080 px gives
        // 864.
        assertEquals(home.getResources().getDisplayMetrics().widthPixels * 8 / 10,
                home.findViewById(R.id.navigation_drawer).getWidth());

        // With the drawer open, back closes the drawer and leaves the activity running.
        home.onBackPressed();
        slideDrawer();
        assertFalse(drawerOpen());
        assertFalse(home.isFinishing());
    }

    @Test
    public void theOpenAppSettingsExtraOpensTheDrawerAfterTheSplash() throws Exception {
        // With the OPEN_APP_SETTINGS extra the drawer opens on its own. The extra slideDrawer lets
        // that opening finish.
        startHome(new Intent(context, MainActivity.class).putExtra("OPEN_APP_SETTINGS", true));
        slideDrawer();
        assertTrue(drawerOpen());
    }

    @Test
    public void myLocationsOpensThatScreenForResultAndTheDrawerSwipesAgainAfter() throws Exception {
        startHome(new Intent(context, MainActivity.class));
        openDrawerFromMenuIcon();
        tap(R.id.tv_drawer_my_locations);

        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        // While My locations is open for request 110, the drawer is locked closed. A cancelled
        // result unlocks it again.
        assertEquals(110, started.requestCode);
        assertFalse(drawerOpen());
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void homeShowsTheFirstPlace() throws Exception {
        startHome(new Intent(context, MainActivity.class));
        // Moves the pager away from the start. Home brings it back to item 1, which shows Paris,
        // the first saved place.
        home.getPager().setCurrentItem(2);
        StandInServiceRule.settle(5);

        openDrawerFromMenuIcon();
        tap(R.id.tv_drawer_home);

        assertEquals(1, home.getPager().getCurrentItem());
        assertEquals("Paris, France", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        assertFalse(drawerOpen());
    }

    @Test
    public void settingsResetsTheUnitsAndDoneReturnsToThisHomeScreenWithThem() throws Exception {
        startHome(new Intent(context, MainActivity.class));
        assertEquals("°C", shownText(R.id.current_temp_unit_symbol));
        openDrawerFromMenuIcon();
        tap(R.id.tv_drawer_settings);

        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        assertFalse(settings.isFinishing());
        // The lock-screen row is hidden on the settings screen.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_lockscreen).getVisibility());
        settings.findViewById(R.id.layout_temp_setting).performClick();
        // Taps the temperature row, then the F option in the popup, then Done, which starts
        // MainActivity.
        findText(settings.findViewById(R.id.popup_parrent), settings.getString(R.string.F)).performClick();
        settings.findViewById(R.id.tvDone).performClick();

        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Masked so that other flags on the intent don't fail the check. The intent is then
        // delivered to the running activity, and after 20 × 200 ms the shown unit is °F.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, back.getFlags() & flags);
        controller.newIntent(back);
        StandInServiceRule.settle(20);
        assertEquals("°F", shownText(R.id.current_temp_unit_symbol));
    }

    @Test
    public void theLockSwitchTurnsTheLockScreenOnAndOff() throws Exception {
        // With overlay permission granted, the first tap switches on at once, saves
        // KEY_LOCK_SCREEN and starts ServiceLockScreen. The second tap asks for confirmation
        // first, and the positive button clears the setting and stops the service.
        ShadowSettings.setCanDrawOverlays(true);
        startHome(new Intent(context, MainActivity.class));
        openDrawerFromMenuIcon();
        assertFalse(lockSwitchOn());

        tap(R.id.ll_drawer_lock_screen);
        assertTrue(lockScreenSetting());
        assertTrue(lockSwitchOn());
        assertEquals(ServiceLockScreen.class.getName(),
                shadowOf(home).getNextStartedService().getComponent().getClassName());

        tap(R.id.ll_drawer_lock_screen);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInServiceRule.settle(5);
        assertFalse(lockScreenSetting());
        assertFalse(lockSwitchOn());
        assertEquals(ServiceLockScreen.class.getName(),
                shadowOf(home).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutOverlayPermissionTheLockSwitchWaitsForResult1102() throws Exception {
        // Without permission, the tap starts the overlay-permission screen for result 1102 and
        // leaves the switch off. A cancelled result while permission is still missing keeps it
        // off. The switch turns on when a result arrives after permission has been granted.
        ShadowSettings.setCanDrawOverlays(false);
        startHome(new Intent(context, MainActivity.class));
        openDrawerFromMenuIcon();

        tap(R.id.ll_drawer_lock_screen);
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(1102, asked.requestCode);
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertFalse(lockScreenSetting());
        assertFalse(lockSwitchOn());

        tap(R.id.ll_drawer_lock_screen);
        asked = shadowOf(home).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(lockScreenSetting());
        assertTrue(lockSwitchOn());
    }
}
