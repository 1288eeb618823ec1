/*
 * Shows one row per DataDay with a formatted day label, a weather icon and rounded max and min
 * temperatures. isFahrenheit decides whether the raw values or the values from
 * AppUtils.fahrenheitToCelsius are displayed, and values from 0 to 9 get a leading zero. Two
 * separate listeners are used. A tap on the row goes to the ClickHandler without a position, while
 * a tap on the day label goes to the ItemClickListener with the row position.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.weather.ClickHandler;
import dranedex.weatherapp.liveforecast.free.weather.ItemClickListener;

public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayForecastViewHolder> {
    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZoneId;
    /**
     * true shows the raw temperatures; false shows the fahrenheitToCelsius results.
     */
    private boolean isFahrenheit;

    private ClickHandler dayClickListener;

    private ItemClickListener itemClickListener;

    public DayForecastAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean isFahrenheit,
                              ClickHandler dayClickListener,
                              ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.isFahrenheit = isFahrenheit;
        this.dayClickListener = dayClickListener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayForecastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DayForecastViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayForecastViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // Unlike the daily adapter, the raw getTime value and the context are passed without
        // scaling.
        String dayDate = AppUtils.formatDay(day.getTime(), timeZoneId, context);

        // The label is underlined only when an item listener exists, because only then does a tap
        // on the label report anything.
        if (itemClickListener != null) {
            // Underline day
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayView.setText(Html.fromHtml("<u>" + dayDate + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayView.setText(Html.fromHtml("<u>" + dayDate + "</u>"));
            }
        } else {
            holder.dayView.setText(dayDate);
        }

        holder.iconView.setImageResource(AppUtils.getWeatherIconResource(day.getIcon()));

        // Raw and converted values are rounded separately. The first pair is used when
        // isFahrenheit is set, the second pair otherwise.
        long maxTemp = Math.round(day.getTemperatureMax());
        long minTemp = Math.round(day.getTemperatureMin());

        long maxTempConverted = Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minTempConverted = Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        //Display max and min temperature
        if (isFahrenheit) {
            // Only 0 through 9 are padded, so 7.4 rounds to 7 and shows "07". Negative values such
            // as -3 stay "-3", and 10 and above are unchanged.
            if (minTemp < 10 && minTemp >= 0) {
                holder.minTempView.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempView.setText("" + Math.round(day.getTemperatureMin()));
            }

            if (maxTemp < 10 && maxTemp >= 0) {
                holder.maxTempView.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempView.setText("" + Math.round(day.getTemperatureMax()));
            }

        } else {
            // In this branch both the padding test and the shown text use the rounded converted
            // value, not the raw one.
            if (maxTempConverted < 10 && maxTempConverted >= 0) {
                holder.maxTempView.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempView.setText("" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }

            if (minTempConverted < 10 && minTempConverted >= 0) {
                holder.minTempView.setText("0" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempView.setText("" + Math.round(AppUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }

        }

        // The whole row reports to dayClickListener with false. The day label has its own
        // listener, so taps on the label go to itemClickListener instead.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != dayClickListener){
                    dayClickListener.handleClick(v, false);
                }
            }
        });

        holder.dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(v, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayForecastViewHolder extends RecyclerView.ViewHolder {
        public TextView dayView;
        public TextView minTempView;
        public TextView maxTempView;
        public ImageView iconView;
        public RelativeLayout rowLayout;

        public DayForecastViewHolder(View itemView) {
            super(itemView);

            dayView = itemView.findViewById(R.id.tvDayItem);
            minTempView = itemView.findViewById(R.id.tvMinTemperature);
            maxTempView = itemView.findViewById(R.id.tvMaxTemperature);
            iconView = itemView.findViewById(R.id.ivIconDay);
            rowLayout = itemView.findViewById(R.id.rl_day);
        }
    }
}
