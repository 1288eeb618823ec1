/*
 * A drop-down menu that lists radar types in a two-column grid and keeps the chosen one in
 * preferences. On construction it inflates its layout and loads the types and the saved selection.
 * Only then does it build the adapter, which needs both. A tap reaches this class from the adapter
 * through the menu-package listener. If the device is online, the choice is saved, the adapter's
 * highlight moves, and the screen-level listener is told.
 */
package dranedex.weatherapp.liveforecast.free.activities.radar.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.radar.adapter.RadarTypeAdapter;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.models.radar.RadarType;
import dranedex.weatherapp.liveforecast.free.utils.radar.RadarTypeRepository;
import dranedex.weatherapp.liveforecast.free.views.BaseMenuView;

public class RadarDropMenu extends BaseMenuView implements RadarTypeListener {
    private RadarTypeAdapter adapter;
    private Context context;
    private View dropMenuView;
    /**
     * Filled in place by loadRadarTypes and shared by reference with the adapter.
     */
    private List<RadarType> radarTypes = new ArrayList<>();

    private RecyclerView recyclerView;
    /**
     * The screen-level listener, a different interface from the menu-package one this class
     * implements; it only receives a type once that type has been accepted and saved.
     */
    private dranedex.weatherapp.liveforecast.free.activities.radar.RadarTypeListener screenListener;
    private String selectedType = "";

    public RadarDropMenu(Context context, dranedex.weatherapp.liveforecast.free.activities.radar.RadarTypeListener screenListener) {
        super(context);
        this.screenListener = screenListener;
        this.context = context;
        initView();
    }

    private void loadRadarTypes() {
        this.radarTypes.clear();
        this.radarTypes.addAll(RadarTypeRepository.getRadarTypes(this.context));
        this.selectedType = PreferenceHelper.getRadarType(this.context);
        // Nothing saved yet: default to the first radar type and persist it
        if (this.selectedType.isEmpty()) {
            // Assumes the repository returns at least one type, since the first entry becomes the
            // default.
            this.selectedType = this.radarTypes.get(0).type;
            PreferenceHelper.setRadarType(this.context, this.selectedType);
        }
    }

    protected void setupRecyclerView() {
        // The adapter takes the selected type as it is at this moment, so loadRadarTypes must
        // already have run.
        this.adapter = new RadarTypeAdapter(this.context, this.radarTypes, this, this.selectedType);
        this.recyclerView = (RecyclerView) this.dropMenuView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.context, 2);
        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setAdapter(this.adapter);
    }

    public void initView() {
        this.dropMenuView = LayoutInflater.from(this.context).inflate(R.layout.subview_drop_menu, null);
        addView(this.dropMenuView);
        // Must come before setupRecyclerView, because the adapter is built from the list and
        // selectedType that loading fills in.
        loadRadarTypes();
        setupRecyclerView();
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Offline taps are turned away with a toast, leaving the stored selection, the highlight
        // and the screen listener unchanged.
        if (!UtilsLib.isNetworkConnect(this.context)) {
            UtilsLib.showToast(this.context, this.context.getString(R.string.network_not_found));
            return;
        }
        this.selectedType = radarType.type;
        // Saved before the screen is notified, so anything the screen reads from preferences
        // already sees the new type.
        PreferenceHelper.setRadarType(this.context, this.selectedType);
        this.adapter.setSelectedType(this.selectedType);
        this.screenListener.onRadarTypeSelected(radarType);
    }
}
