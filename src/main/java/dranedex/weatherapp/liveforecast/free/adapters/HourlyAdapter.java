/*
 * Shows one row per hourly forecast entry in a RecyclerView. onCreateViewHolder inflates
 * item_hour_view and caches its child views in an HourHolder, and onBindViewHolder fills that
 * holder from the DataHour at the bound position. The display settings are fixed when the adapter
 * is built and read on every bind: Fahrenheit or Celsius, 12- or 24-hour clock, time-zone offset
 * and hidden temperature. Taps and touches on a row go to the optional ClickHandler and
 * ActionListener given to the constructor.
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

import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.models.weather.DataHour;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;
import dranedex.weatherapp.liveforecast.free.weather.ActionListener;
import dranedex.weatherapp.liveforecast.free.weather.ClickHandler;

public class HourlyAdapter extends RecyclerView.Adapter<HourlyAdapter.HourHolder> {
    /**
     * The caller's list is kept by reference, so later changes to it change what getItemCount and
     * onBindViewHolder see.
     */
    private ArrayList<DataHour> hours;
    private ClickHandler itemClickListener;
    private ActionListener itemTouchListener;
    /**
     * This offset is passed unchanged to DateFormatter.formatTime for every hour label.
     */
    private int timeZoneOffset = 0;
    private boolean hideTemperature = false;
    private boolean use12HourClock;
    private boolean isFahrenheit;

    public HourlyAdapter(Context context, ArrayList<DataHour> hours,
                         int timeZoneOffset, boolean isFahrenheit, boolean use12HourClock, ClickHandler itemClickListener, ActionListener itemTouchListener) {
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.isFahrenheit = isFahrenheit;
        this.itemClickListener = itemClickListener;
        this.itemTouchListener = itemTouchListener;
    }

    /**
     * This constructor works like the other one but also sets hideTemperature; the other leaves it
     * false, so its rows show temperatures.
     */
    public HourlyAdapter(Context context, ArrayList<DataHour> hours,
                         int timeZoneOffset, boolean isFahrenheit, boolean use12HourClock, ClickHandler itemClickListener, ActionListener itemTouchListener, boolean hideTemperature) {
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.isFahrenheit = isFahrenheit;
        this.itemClickListener = itemClickListener;
        this.itemTouchListener = itemTouchListener;
        this.hideTemperature = hideTemperature;
    }

    @Override
    public HourHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new HourHolder(view);

    }

    @Override
    public void onBindViewHolder(final HourHolder holder, final int position) {
        DataHour hour = hours.get(position);

        holder.icon.setImageResource(AppUtils.getWeatherIconResource(hour.getIcon()));

        // Model temperatures are shown as they are when isFahrenheit is set; otherwise they go
        // through AppUtils.fahrenheitToCelsius first. Math.round then gives a whole number: 71.6
        // becomes "72", and -2.5 becomes "-2" because Java rounds halves upward.
        if (isFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }

        // Both branches set visibility because holders are recycled; without the else branch, a
        // row could keep the state from an earlier bind.
        if(hideTemperature){
            holder.temperatureText.setVisibility(View.GONE);
            holder.degreeSymbol.setVisibility(View.GONE);
        }else {
            holder.temperatureText.setVisibility(View.VISIBLE);
            holder.degreeSymbol.setVisibility(View.VISIBLE);
        }
        if (!use12HourClock) {
            // The model time is multiplied by 1000, the seconds-to-milliseconds factor, before
            // formatting; "HH:mm" gives 24-hour labels such as "18:05".
            holder.hourLabel.setText(DateFormatter.formatTime((hour.getTime()) * 1000, timeZoneOffset, "HH:mm"));
        }else{
            // The escaped regex removes only literal dots, so a locale marker like "06:05 p.m."
            // becomes "06:05 pm".
            holder.hourLabel.setText(DateFormatter.formatTime((hour.getTime())*1000, timeZoneOffset, "hh:mm a").replaceAll("\\.",""));
        }

        // Listeners are created on every bind and replace the ones from this holder's previous
        // bind; the click passes the view and false, but no position.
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
                if (itemTouchListener != null)
                    itemTouchListener.onTouchAction(v, position);
                // Returning false leaves the touch unconsumed, so the row still gets its normal
                // click handling and the click listener above still fires.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    public class HourHolder extends RecyclerView.ViewHolder {
        public TextView hourLabel;
        public TextView temperatureText;
        public ImageView icon;
        private LinearLayout hourLayout;
        private TextView degreeSymbol;

        /**
         * Child views are looked up once per inflated row and then reused across binds.
         */
        public HourHolder(View itemView) {
            super(itemView);
            hourLabel =  itemView.findViewById(R.id.tvHourItem);
            temperatureText =  itemView.findViewById(R.id.tvTemperature);
            icon =  itemView.findViewById(R.id.ivIconHourly);
            hourLayout =  itemView.findViewById(R.id.ll_hour);
            degreeSymbol =  itemView.findViewById(R.id.degree_symbol);

        }
    }
}
