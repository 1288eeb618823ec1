/*
 * Supplies search-result rows to an AdapterView, showing each Address's formatted text. getView
 * reuses a recycled row when one is passed in, keeping the child views in a holder stored as the
 * row's tag. Each bind installs a click listener that reports the row position to the
 * ItemClickListener. The list is the caller's own reference and is read on every call.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.location.Address;
import dranedex.weatherapp.liveforecast.free.weather.ItemClickListener;

public class SearchResultAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Address> addresses;
    private ItemClickListener itemListener;

    public SearchResultAdapter(Context context, ArrayList<Address> addresses, ItemClickListener itemListener) {
        this.context = context;
        this.addresses = addresses;
        this.itemListener = itemListener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final View view;
        final SearchResultViewHolder holder;
        LayoutInflater inflater;

        // A row is built only when nothing is recycled. The holder is saved as the tag and read
        // back with getTag on later reuse.
        if (null == convertView) {
            holder = new SearchResultViewHolder();
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // No parent is passed, so the layout attributes of the item's root are not resolved
            // against the list.
            view = inflater.inflate(R.layout.item_search_location, null);

            holder.addressText = (TextView) view.findViewById(R.id.tv_info_location_search);
            holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_item_search);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (SearchResultViewHolder) view.getTag();
        }

        // Set data
        Address address = addresses.get(position);

        holder.addressText.setText(address.getFormatted_address());
        // The listener is replaced on every bind so that a recycled row reports its current
        // position. itemListener is called without a null check.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemListener.onItemClick(v, position, false);
            }
        });

        return view;
    }

    /**
     * Caches the two child views of a row so that recycled rows skip findViewById.
     */
    public class SearchResultViewHolder {
        TextView addressText;
        LinearLayout itemLayout;
    }
}
