/*
 * Lists saved addresses and works in two modes. In normal mode each row shows a delete icon, and a
 * tap is forwarded to the ItemClickListener. In selection mode, taps toggle a row's formatted
 * address in a selection list, and selected rows are highlighted. The confirm dialog deletes
 * either the single tapped row, through Preference by index, or all selected addresses, through
 * Preference by string. It then calls LocationChangeListener so the owner can react.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.Preference;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.weather.ItemClickListener;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.LocationViewHolder> {
    private Context context;
    /**
     * The initial empty list is replaced by the constructor argument, and removals change the
     * caller's list directly.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * Holds formatted address strings, not positions. Two addresses with the same text are
     * therefore highlighted and toggled together.
     */
    private List<String> selectedAddresses = new ArrayList<>();
    private ItemClickListener itemListener;
    private LocationChangeListener changeListener;
    private boolean selectionMode = false;

    public LocationListAdapter(Context context, ArrayList<Address> addresses, boolean selectionMode, ItemClickListener itemClickListener, LocationChangeListener changeListener) {
        this.context = context;
        this.addresses = addresses;
        this.selectionMode = selectionMode;
        this.itemListener = itemClickListener;
        this.changeListener = changeListener;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, final int position) {
        // The background is reset to transparent first, because a recycled holder could still
        // carry the highlight of another row.
        holder.rowLayout.setBackgroundColor(Color.parseColor("#00000000"));

        // The delete icon is hidden in selection mode, so single-row deletion is only offered in
        // normal mode.
        if (selectionMode) {
            holder.deleteIcon.setVisibility(View.GONE);

            if (selectedAddresses.contains(addresses.get(position).getFormatted_address())) {
                holder.rowLayout.setBackgroundColor(Color.parseColor("#81BEF7"));
            }
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
        }

        // Set address
        holder.infoText.setText(addresses.get(position).getFormatted_address());

        // For deleting
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(position);
            }
        });
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time, not at bind time. In normal mode itemListener must
                // be non-null, because it is called without a check.
                if (selectionMode) {
                    toggleSelection(addresses.get(position).getFormatted_address());
                } else {
                    itemListener.onItemClick(v, position, false);
                }
            }
        });
    }

    /**
     * Adds the string if it is absent and removes it if it is present, then redraws every row so
     * the highlights match the new selection.
     */
    private void toggleSelection(String item) {
        if (selectedAddresses.contains(item)) {
            selectedAddresses.remove(item);
        } else {
            selectedAddresses.add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * The same index is removed from the in-memory list and from Preference, so the stored order
     * must match the list order.
     */
    private void removeLocation(int position) {
        addresses.remove(position);
        Preference.removeAddress(context, position);
        this.notifyItemRemoved(position);
        // Rows after the removed one are rebound, because their click listeners captured old
        // positions. Deleting position 1 of 4 moves rows 2 and 3 to 1 and 2, and they must report
        // those new positions.
        this.notifyItemRangeChanged(position, addresses.size());
        changeListener.notifyChanged();
    }

    /**
     * Each selected string is removed from stored data by value. The selection is then emptied and
     * the owner is notified.
     */
    private void deleteSelected() {
        for (int i = 0; i < selectedAddresses.size(); i++) {
            Preference.removeAddressInDB(context, selectedAddresses.get(i));
        }

        selectedAddresses.clear();
        changeListener.notifyChanged();
    }

    /**
     * Returns the adapter's live list, so changes by the caller affect highlighting and deletion.
     */
    public List<String> getSelectedAddresses() {
        return selectedAddresses;
    }

    /**
     * Keeps the given list itself, which toggleSelection, deleteSelected and setSelectionMode
     * later change with add, remove or clear. No redraw happens here.
     */
    public void setSelectedAddresses(List<String> selectedAddresses) {
        this.selectedAddresses = selectedAddresses;
    }

    /**
     * One dialog serves both modes. The mode is checked when Delete is pressed, and position is
     * used only in normal mode.
     */
    public void showDeleteDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);
        builder.setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectionMode) {
                    deleteSelected();
                } else {
                    removeLocation(position);
                }
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Just dismiss
            }
        });
        builder.show();
    }

    public boolean hasNoSelection() {
        return selectedAddresses.isEmpty();
    }

    /**
     * Switching either way clears the selection and redraws, so highlights never carry over
     * between modes.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        selectedAddresses.clear();
        this.notifyDataSetChanged();
    }

    /**
     * The fields are private but stay reachable from the enclosing adapter, as Java allows for
     * nested classes.
     */
    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView infoText;
        private ImageView deleteIcon;
        private LinearLayout rowLayout;

        public LocationViewHolder(View itemView) {
            super(itemView);
            infoText = itemView.findViewById(R.id.tvInfoLocation);
            deleteIcon = itemView.findViewById(R.id.ivDelete);
            rowLayout = itemView.findViewById(R.id.ll_my_location);

        }
    }

    /**
     * Called after every deletion, whether of one row or of the selection.
     */
    public interface LocationChangeListener {
        void notifyChanged();
    }
}
