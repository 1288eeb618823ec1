/*
 * Shows one row per DataDay with a short weekday name, a weather icon and a precipitation chance
 * with a snow or rain indicator. Rows come from item_daily, and each bind fills the row and sets a
 * click listener that reports the row's position to the optional ItemClickListener. The date is
 * formatted in the time zone given to the constructor, and the list is the caller's own reference.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.weather.ItemClickListener;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyForecastViewHolder> {

    private Context context;

    private ArrayList<DataDay> days;

    /**
     * Passed to AppUtils.formatDate, so every weekday label is computed in this zone and not the
     * device's zone.
     */
    private String timeZoneId;

    private ItemClickListener itemListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, final String timeZoneId, ItemClickListener itemListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.itemListener = itemListener;
    }

    @Override
    public DailyForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_daily, parent, false);
        return new DailyForecastViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DailyForecastViewHolder holder, final int position) {
        final DataDay day = days.get(position);
        // getTime is multiplied by 1000, which treats it as seconds and passes milliseconds, with
        // the "EEE" date pattern for an abbreviated weekday.
        String dateValue = AppUtils.formatDate(day.getTime() * 1000l, timeZoneId, "EEE");

        holder.dayText.setText(dateValue);
        holder.iconView.setImageResource(AppUtils.getWeatherIconResource(day.getIcon()));

        // If anything in this block throws, the whole precipitation group is hidden instead of
        // showing partial values.
        try {
            // The probability is a fraction, so 0.374 becomes 37.4, rounds to 37 and is shown as
            // "37%".
            long rainChance = (Math.round(day.getPrecipProbability() * 100.0));
            holder.rainChanceText.setText(rainChance + "%");

            String type = day.getPrecipType();

            // The match ignores case. A null type, or any type other than snow, falls through to
            // the rain icon.
            if (type != null && type.toLowerCase().equals("snow")) {
                // Show snow indicator
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                // Show rain indicator
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }

            // The group is made visible again here because a recycled holder may have been hidden
            // by an earlier failed bind.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The position is captured at bind time, and the click reports it together with false.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemListener) {
                    itemListener.onItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DailyForecastViewHolder extends RecyclerView.ViewHolder {

        public TextView dayText;
        public ImageView iconView;
        public RelativeLayout itemLayout;

        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;

        public DailyForecastViewHolder(View view) {
            super(view);

            dayText = view.findViewById(R.id.tv_day_of_week);
            iconView = view.findViewById(R.id.iv_summary);
            itemLayout = view.findViewById(R.id.rl_day_of_week);

            rainChanceText = view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
            rainChanceLayout = view.findViewById(R.id.llRainChance);
        }
    }
}
