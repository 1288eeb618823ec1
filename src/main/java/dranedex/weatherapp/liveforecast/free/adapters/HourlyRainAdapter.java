/*
 * Shows one row per hourly forecast entry in a RecyclerView, with the hour, the weather icon and
 * the chance of precipitation. onCreateViewHolder inflates item_hourly into a RainHourHolder, and
 * onBindViewHolder fills it from the DataHour at the position. The bind picks a snow or rain icon
 * from the precipitation type and widens the hour label for the 12-hour clock. Taps go to the
 * optional ClickHandler and touches to the ActionListener; both are supplied at construction,
 * along with the clock style and the time-zone offset.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.utility.UtilsLib;

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.weather.ActionListener;
import dranedex.weatherapp.liveforecast.free.weather.ClickHandler;

public class HourlyRainAdapter extends RecyclerView.Adapter<HourlyRainAdapter.RainHourHolder> {
    private ArrayList<DataHour> hours;
    private ClickHandler itemClickListener;
    private ActionListener itemTouchListener;
    private int timeZoneOffset = 0;
    private boolean use12HourClock;
    /**
     * Used to turn dp widths into pixels for the hour label.
     */
    protected Context context;

    public HourlyRainAdapter(Context context, ArrayList<DataHour> hours,
                             int timeZoneOffset, boolean isFahrenheit, boolean use12HourClock, ClickHandler itemClickListener, ActionListener itemTouchListener) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.itemClickListener = itemClickListener;
        this.itemTouchListener = itemTouchListener;
    }

    @Override
    public RainHourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hourly, parent, false);
        return new RainHourHolder(view);

    }

    @Override
    public void onBindViewHolder(final RainHourHolder holder, final int position) {
        DataHour hour = hours.get(position);

        holder.icon.setImageResource(AppUtils.getWeatherIconResource(hour.getIcon()));

        // Any exception thrown while filling the precipitation part hides the whole rain-chance
        // row instead of failing the bind. On success the row is made visible again, which matters
        // for a recycled holder that was hidden earlier.
        try {
            // The probability is a fraction: 0.35 gives "35%", and 0.355 gives "36%" after
            // rounding.
            holder.rainChanceText.setText(Math.round(hour.getPrecipProbability() * 100) + "%");

            // The type is lowercased before the check, so "Snow" or "SNOW" picks the snow icon;
            // null or any other type uses the rain icon.
            if (hour.getPrecipType()!=null && hour.getPrecipType().toLowerCase().equals("snow")){
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }

            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        // The cast needs the label's parent to be a LinearLayout. The same params object is
        // changed below and set back, so the new width takes effect.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.hourLabel.getLayoutParams();

        if (!use12HourClock) {
            // 50 dp holds a 24-hour label; the 12-hour branch uses 70 dp to make room for the
            // am/pm suffix.
            layoutParams.width = UtilsLib.convertDPtoPixel(context,50);
            holder.hourLabel.setText(DateFormatter.formatTime((hour.getTime()) * 1000, timeZoneOffset, "HH:mm"));
        }else {
            layoutParams.width = UtilsLib.convertDPtoPixel(context,70);
            // Lowercasing and dot removal turn labels like "06:05 PM" or "06:05 P.M." into "06:05
            // pm".
            holder.hourLabel.setText(DateFormatter.formatTime((hour.getTime()) * 1000, timeZoneOffset, "hh:mm a").toLowerCase().replaceAll("\\.", ""));
        }

        holder.hourLabel.setLayoutParams(layoutParams);

        holder.hourLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null)
                    itemClickListener.handleClick(view, false);
            }
        });
        holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This call has no null check, so a non-null ActionListener is needed once rows
                // can be touched. Returning false lets the click listener still fire.
                itemTouchListener.onTouchAction(v, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class RainHourHolder extends RecyclerView.ViewHolder {
        public TextView hourLabel;
        public TextView rainChanceText;
        public ImageView icon;
        private LinearLayout hourLayout;
        public LinearLayout rainChanceLayout;
        public ImageView rainChanceIcon;

        public RainHourHolder(View itemView) {
            super(itemView);
            hourLabel = itemView.findViewById(R.id.tvHourItem);
            icon = itemView.findViewById(R.id.ivIconHourly);
            rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView)itemView.findViewById(R.id.ivIconRainChance);
            hourLayout = (LinearLayout) itemView.findViewById(R.id.ll_hour);
            rainChanceLayout = (LinearLayout) itemView.findViewById(R.id.llRainChance);
        }
    }
}
