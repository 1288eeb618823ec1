/*
 * Binds a list of BarChartItem values to daily chart rows inflated from item_chart_daily. Each row
 * shows the min and max values as text and an image bar whose height is scaled from the item's
 * progress against progressMax. The adapter stores the caller's list reference rather than a copy,
 * so changes to that list only show after the adapter is notified.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.BarChartItem;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder> {

    /**
     * Used both to inflate rows and to turn the 165dp full bar height into pixels.
     */
    private Context context;

    private List<BarChartItem> items;

    public BarChartAdapter(Context context, List<BarChartItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public BarChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_chart_daily, parent, false);
        return new BarChartViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BarChartViewHolder holder, int position) {
        StringBuilder minBuilder = new StringBuilder();
        StringBuilder maxBuilder = new StringBuilder();
        // The leading space is removed again by trim, so a min of 12 gives " 12", then the suffix,
        // and is shown as "12" plus the suffix.
        minBuilder.append(" ");
        maxBuilder.append(" ");

        minBuilder.append(items.get(position).min);
        maxBuilder.append(items.get(position).max);

        // Append degree symbol
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            minBuilder.append("ᵒ");
            maxBuilder.append("ᵒ");
        }
        holder.minTempView.setText(minBuilder.toString().trim());
        holder.maxTempView.setText(maxBuilder.toString().trim());

        // The height is set again on every bind, because a recycled row still carries the bar
        // height of the item it showed before.
        setBarHeight(holder.barView, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setBarHeight(View view, BarChartItem item) {
        // Any exception is logged and the bar keeps the height it already had. One example is a
        // failed cast when the image's parent is not a LinearLayout.
        try {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            // Scales the bar against a full height of 165dp, so progress equal to progressMax
            // fills it and half of progressMax gives about half. The multiplication runs before the
            // division, so no height is lost to truncation.
            params.height = UtilsLib.convertDPtoPixel(context, 165) * item.progress / item.progressMax;
            view.setLayoutParams(params);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Looks up the two text views and the bar image once per inflated row, so binding does not
     * search the view tree again.
     */
    public class BarChartViewHolder extends RecyclerView.ViewHolder {
        public TextView maxTempView;
        public TextView minTempView;

        public ImageView barView;

        public BarChartViewHolder(View view) {
            super(view);
            maxTempView = view.findViewById(R.id.tv_temp_max);
            minTempView = view.findViewById(R.id.tv_temp_min);
            barView = view.findViewById(R.id.iv_chart_item_daily);
        }
    }
}
