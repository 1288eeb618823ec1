/*
 * Shows the radar types as tappable rows and highlights the one whose type matches the current
 * selection. The owner passes in the list, a listener and the starting selected type. When a bound
 * row is tapped, it hands its RadarType to the listener. The owner then calls setSelectedType,
 * which rebinds every row so the highlight moves. The list is kept by reference, so changes the
 * owner makes to it appear on the next bind.
 */
package dranedex.weatherapp.liveforecast.free.activities.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.activities.radar.menu.RadarTypeListener;
import dranedex.weatherapp.liveforecast.free.models.radar.RadarType;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.ViewHolder> {

    private Context context;
    private RadarTypeListener listener;
    private List<RadarType> radarTypes;
    /**
     * Compared case-insensitively with each RadarType.type in onBindViewHolder; a null value
     * matches no row, since equalsIgnoreCase(null) returns false.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    @Override
    public int getItemCount() {
        return this.radarTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is enough.
        return 0;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // A full refresh redraws both the previously highlighted row and the new one, since their
        // positions are not tracked here.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final RadarType radarType = this.radarTypes.get(position);
        holder.title.setText(radarType.title);
        // The selected type is drawn with the active icon and background
        if (radarType.type.equalsIgnoreCase(this.selectedType)) {
            // For example, a selected type of "rain" highlights a row whose type is "RAIN",
            // because the match ignores case.
            holder.icon.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.title.setTextColor(this.context.getResources().getColor(R.color.black));
        } else {
            holder.icon.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.title.setTextColor(this.context.getResources().getColor(R.color.white));
        }
        // The listener is set again on every bind, so a recycled row reports the item now bound to
        // it rather than an earlier one. The adapter itself does not change the selection here; it
        // waits for the owner to call setSelectedType.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    /**
     * Looks up the row's title, icon and clickable container once per inflated row, so binding
     * does not search the view tree each time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ViewGroup container;
        ImageView icon;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            this.icon = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            this.container = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
