/*
 * Turns taps in the drawer pane into actions: the two option rows close the drawer and hand an
 * index to the listener the activity set, Settings starts SettingActivity, and the lock row
 * replays a click on the home header's hidden lock switch. The fragment registers itself as
 * MainActivity's LockListener, so that switch's outcome flows back into updateLockIcon, and
 * onResume rereads the saved state for the same purpose. The activity must call setUp with its
 * drawer and pane before the Settings row is used, since openUnitSettings closes the drawer
 * through the static fields setUp fills.
 */
package dranedex.weatherapp.liveforecast.free.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import dranedex.weatherapp.liveforecast.free.MainActivity;
import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.SettingActivity;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.weather.LockListener;

/**
 * The home screen's side menu: option 0 opens My Locations, option 1 goes to the first place,
 * Settings opens the units form in reset mode, and the lock-screen switch turns the lock screen on
 * and off. The drawer and its pane are kept in static fields for the screens that open, close or
 * lock it.
 */
public class NavigationDrawerFragment extends Fragment implements LockListener {

    /**
     * Static, so every instance and other screens share the drawer the last setUp call stored;
     * null until then.
     */
    public static DrawerLayout drawerLayout;
    public static View drawerView;
    /**
     * Null until the activity sets it; until then the option rows only close the drawer.
     */
    private DrawerOptionListener drawerOptionListener;
    private ImageView headerImage;
    private SwitchCompat lockSwitch;

    public interface DrawerOptionListener {
        void onDrawerOption(int option);
    }

    public void setDrawerOptionListener(DrawerOptionListener listener) {
        this.drawerOptionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here: the fragment manager adds the returned view to the container itself.
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        headerImage = view.findViewById(R.id.iv_drawer_header);
        lockSwitch = view.findViewById(R.id.sw_drawer_lock_screen);
        view.findViewById(R.id.tv_drawer_my_locations).setOnClickListener(v -> selectOption(0));
        view.findViewById(R.id.tv_drawer_home).setOnClickListener(v -> selectOption(1));
        view.findViewById(R.id.tv_drawer_settings).setOnClickListener(v -> openUnitSettings());
        // The home header's lock switch (ll_lock_home, kept hidden) holds the on/off handling: on
        // through the overlay permission (result 1102), off after a confirmation. The new state
        // comes back through updateLockIcon.
        view.findViewById(R.id.ll_drawer_lock_screen).setOnClickListener(
                v -> getActivity().findViewById(R.id.ll_lock_home).performClick());
        ((MainActivity) getActivity()).setLockListener(this);
        // Runs after headerImage is found, so the header gets its background on the first layout.
        refreshBackground();
        return view;
    }

    /**
     * Closes the drawer before notifying, so the screen the listener opens is not covered by it;
     * each step is skipped when its drawer or listener is missing.
     */
    private void selectOption(int option) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (drawerOptionListener != null) {
            drawerOptionListener.onDrawerOption(option);
        }
    }

    /**
     * The settings form without its lock screen and notification parts; its Done brings the home
     * screen back with the new units.
     */
    private void openUnitSettings() {
        drawerLayout.closeDrawer(drawerView);
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        intent.putExtra("key_resetting_unit", true);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
    }

    @Override
    public void updateLockIcon(boolean locked, String key) {
        // The key is not used; only the on/off state is shown.
        lockSwitch.setChecked(locked);
    }

    /**
     * Also called by MainActivity when the lock screen's own settings have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reading the saved flag on every resume keeps the switch right after the state changed
        // while another screen was in front.
        updateLockIcon(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()), null);
    }

    /**
     * fragmentId is the id of this fragment's pane in the activity's layout. The toolbar keeps the
     * navigation icon the activity set (menu or back), so the toggle does not draw its own.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        // Looked up in the activity, so setUp works only once the activity's layout holding that
        // pane is set.
        drawerView = getActivity().findViewById(fragmentId);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(false);
        // The toggle hears the drawer's slide and open/close events through this listener;
        // syncState then matches it to the drawer's present state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * The drawer's header takes the home header's background.
     */
    public void refreshBackground() {
        // Null before onCreateView has run, e.g. when the activity calls this early; then nothing
        // happens.
        if (headerImage != null) {
            AppUtils.applyBackground(getActivity(), R.color.blue_background_2, headerImage);
        }
    }
}
