/*
 * Robolectric tests of SettingActivity as the app's way in. On the first run the units form stays
 * open, and Done saves KEY_REMEMBER and the current-location flag, starts MainActivity and
 * finishes. Once KEY_REMEMBER is saved, the form finishes during setup and starts MainActivity
 * straight away.
 */
package dranedex.weatherapp.liveforecast.free.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class LauncherFlowTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void firstRunShowsTheFormAndDoneOpensTheHomeScreen() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Nothing is saved yet, so the form stays open.
        assertFalse(settings.isFinishing());

        settings.findViewById(R.id.tvDone).performClick();

        // The started activity is checked by class name only, not by extras.
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", context));
        // Done also switches the current-location choice on.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void laterLaunchesGoStraightToTheHomeScreen() {
        // This is saved before the activity is built, so its start-up reads it.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", context);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // The activity is already finishing when setup returns.
        assertTrue(settings.isFinishing());
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
