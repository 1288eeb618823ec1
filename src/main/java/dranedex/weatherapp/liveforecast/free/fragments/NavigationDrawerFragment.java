package dranedex.weatherapp.liveforecast.free.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;

/**
 * The home screen's side menu: option 0 opens My Locations, option 1 goes to the first place.
 * The drawer and its pane are kept in static fields for the screens that open, close or lock it.
 */
public class NavigationDrawerFragment extends Fragment {

    public static DrawerLayout drawerLayout;
    public static View drawerView;
    private DrawerOptionListener drawerOptionListener;
    private ImageView headerImage;

    public interface DrawerOptionListener {
        void onDrawerOption(int option);
    }

    public void setDrawerOptionListener(DrawerOptionListener listener) {
        this.drawerOptionListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        headerImage = view.findViewById(R.id.iv_drawer_header);
        view.findViewById(R.id.tv_drawer_my_locations).setOnClickListener(v -> selectOption(0));
        view.findViewById(R.id.tv_drawer_home).setOnClickListener(v -> selectOption(1));
        refreshBackground();
        return view;
    }

    private void selectOption(int option) {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (drawerOptionListener != null) {
            drawerOptionListener.onDrawerOption(option);
        }
    }

    /**
     * fragmentId is the id of this fragment's pane in the activity's layout. The toolbar keeps the
     * navigation icon the activity set (menu or back), so the toggle does not draw its own.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        NavigationDrawerFragment.drawerLayout = drawerLayout;
        drawerView = getActivity().findViewById(fragmentId);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * The drawer's header takes the home header's background.
     */
    public void refreshBackground() {
        if (headerImage != null) {
            AppUtils.applyBackground(getActivity(), R.color.blue_background_2, headerImage);
        }
    }
}
