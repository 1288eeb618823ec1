/*
 * Fills a ListView with one row of detailed daily weather per DataDay, reusing row views through a
 * DetailsHolder stored as the view tag. getView resets visibility on the row it gets, then writes
 * the values for the day at that position. These are temperatures, wind, precipitation, cloud
 * cover, date labels, humidity, chance of precipitation, UV index, pressure, icon and wind
 * direction. Labels come from the Activity's string resources, except the chance prefixes, which
 * come from static fields on WeatherHomeFragment. Model temperatures, wind speeds and
 * precipitation amounts are treated as Fahrenheit, miles per hour and inches, and converted for
 * display.
 */
package dranedex.weatherapp.liveforecast.free.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import dranedex.weatherapp.liveforecast.free.R;
import dranedex.weatherapp.liveforecast.free.database.PreferenceHelper;
import dranedex.weatherapp.liveforecast.free.fragments.WeatherHomeFragment;
import dranedex.weatherapp.liveforecast.free.models.weather.DataDay;
import dranedex.weatherapp.liveforecast.free.utils.AppUtils;
import dranedex.weatherapp.liveforecast.free.utils.DateFormatter;

/**
 * One row per DataDay. Wind, precipitation and pressure units are read from preferences on every
 * bind, so a changed preference shows on the next redraw. Temperature units use the Fahrenheit flag
 * fixed at construction.
 */
public class WeatherDetailsAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read string resources and preferences, and format dates and wind
     * directions.
     */
    private Activity activity;
    private ArrayList<DataDay> days;
    /**
     * The time-zone id is used only for the day label; the numeric offset below is used for the
     * date-and-time text.
     */
    private String timeZoneId = "";
    private int timeZoneOffset = 0;
    private boolean isFahrenheit;

    /**
     * Caches a row's child views, so findViewById runs only when the row is first inflated.
     */
    public  class DetailsHolder{
        TextView hourText, dateText, humidityText, precipitationText, windSpeedText,
                windChillText,dewPointText,
                precipProbabilityText, cloudCoverText, uvIndexText, pressureText,
                temperatureText, minTemperatureText,maxTemperatureText,windDirectionText,dayText;
        LinearLayout temperatureLayout,minMaxTemperatureLayout;
        ImageView weatherIcon;
        View blurImage;
    }

    /**
     * The caller's list is kept by reference, so getCount and getView follow any later changes to
     * it.
     */
    public WeatherDetailsAdapter(Activity activity, ArrayList<DataDay> days,
                                 String timeZoneId, int timeZoneOffset,
                                 boolean isFahrenheit, boolean hideSeconds, boolean use12HourClock) {
        this.activity = activity;
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.timeZoneOffset = timeZoneOffset;
        this.isFahrenheit = isFahrenheit;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id, so a row's id changes if items before it are added
        // or removed.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DetailsHolder holder;
        // A new row is inflated only when ListView has no view to reuse; setTag attaches the
        // holder so later calls can skip the lookups.
        if (convertView == null) {
            holder = new DetailsHolder();
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated with a null root, so it is not attached here; ListView adds the
            // returned view itself.
            convertView = inflater.inflate(R.layout.item_list_details_wethear, null);

            holder.hourText = (TextView) convertView.findViewById(R.id.tvTimeHour);
            holder.dateText = (TextView) convertView.findViewById(R.id.tvDateHourly);
            holder.humidityText = (TextView) convertView.findViewById(R.id.tvHumidity);
            holder.precipitationText = (TextView) convertView.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = (TextView) convertView.findViewById(R.id.tvWidSpeed);
            holder.precipProbabilityText = (TextView) convertView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexText = (TextView) convertView.findViewById(R.id.tvUvIndex);
            holder.windChillText = (TextView) convertView.findViewById(R.id.tvWillChill);
            holder.dewPointText = (TextView) convertView.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = (TextView) convertView.findViewById(R.id.tvCloudCover);
            holder.pressureText = (TextView) convertView.findViewById(R.id.tvPressure);
            holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);
            holder.temperatureText = (TextView) convertView.findViewById(R.id.tvTemperature);
            holder.minTemperatureText = (TextView) convertView.findViewById(R.id.tvMinTemperature);
            holder.maxTemperatureText = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
            holder.windDirectionText = (TextView) convertView.findViewById(R.id.tvWindDrect);
            holder.dayText = (TextView) convertView.findViewById(R.id.tvDay);

            TextView typeTemp = (TextView) convertView.findViewById(R.id.tvTypeTemperature);

            holder.temperatureLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
            holder.minMaxTemperatureLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
            holder.blurImage = convertView.findViewById(R.id.img_blur);
            convertView.setTag(holder);
        } else {
            // A reused row carries the holder that was set when it was first inflated.
            holder = (DetailsHolder) convertView.getTag();
            Log.d("holder",""+convertView.getTag());
        }

        // Every visibility is set on each bind because a reused row may come in any state. The
        // result shows the min/max layout with the date and day text, and hides the blur overlay
        // and the single-temperature layout.
        holder.blurImage.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);
        DataDay weather = (DataDay) getItem(position);
        holder.dayText.setVisibility(View.VISIBLE);
        holder.temperatureLayout.setVisibility(View.GONE);
        holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

        // set temperature (low/high)
        if (isFahrenheit) {
            // Wind chill shows the day's maximum apparent temperature. Math.round gives whole
            // numbers, so 71.6 shows as 72.
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(weather.getApparentTemperatureMax())));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(weather.getDewPoint())));
            holder.maxTemperatureText.setText(String.valueOf(Math.round(weather.getTemperatureMax())));
            holder.minTemperatureText.setText(String.valueOf(Math.round(weather.getTemperatureMin())));
        } else {
            // When not Fahrenheit, every temperature goes through AppUtils.fahrenheitToCelsius before
            // rounding, so no raw value reaches the screen in this branch.
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(weather.getApparentTemperatureMax()))));
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(AppUtils.fahrenheitToCelsius(weather.getDewPoint()))));
            holder.maxTemperatureText.setText(String.valueOf( Math.round(AppUtils.fahrenheitToCelsius(weather.getTemperatureMax()))));
            holder.minTemperatureText.setText(String.valueOf( Math.round(AppUtils.fahrenheitToCelsius(weather.getTemperatureMin()))));
        }

        // set wind speed
        int unit =PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        // A missing key reads as 0, so wind shows in km/h by default. Only 0 and 1 are tested, so
        // any other stored value, such as 2 or -1, shows m/s. The model speed goes through
        // mphToKmh or mphToMs, or is shown unchanged for mi/h.
        if (unit == 0) {//kph
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(AppUtils.mphToKmh(weather.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        }else if (unit == 1) {//mph
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(weather.getWindSpeed()) + " " + "mi/h");
        }
        else{//m/s
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(AppUtils.mphToMs(weather.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }
        // set precipitation
        int precipitation_unit =PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
        // A missing key reads as 0, so precipitation shows in millimetres unless another value is
        // stored. The pattern "#.######" prints up to six decimals and drops trailing zeros: 2.0
        // prints "2", and 0.127 prints "0.127". Both formatters follow the default locale's
        // decimal separator.
        if (precipitation_unit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " + df.format(AppUtils.inchToMm(weather.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str));
        } else {
            // Inches always show four decimals, so 0.05 prints "0.0500".
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", weather.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }


        // set cloud cover
        holder.cloudCoverText.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(weather.getCloudCover() * 100) +  "%");

        // The day label uses the time-zone id, while hourText below uses the numeric offset with
        // the time multiplied by 1000. dayText is cleared, so only dateText carries the day.
        String dayLabel = AppUtils.formatDay(weather.getTime(), timeZoneId, activity);
        holder.dayText.setText("");
        holder.dateText.setText(dayLabel);

        // set hour
        holder.hourText.setText(DateFormatter.formatDate(weather.getTime() * 1000, timeZoneOffset, activity));
        // set humidity
        holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round((weather.getHumidity() * 100)) +  "%");

        // set precipitation probability
        try {
            // The type is lowercased before the check, so any case of "snow" picks the snow label;
            // null or any other type gets the rain label. A probability of 0.6 shows as "60%". Any
            // exception inside this block falls back to the generic precipitation-probability
            // text.
            if(weather.getPrecipType()!=null && weather.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbabilityText.setText(WeatherHomeFragment.chanceSnowLabel + ": " + Math.round(weather.getPrecipProbability() * 100) + "%");
            }else {
                holder.precipProbabilityText.setText(WeatherHomeFragment.chanceRainLabel + ": " + Math.round(weather.getPrecipProbability() * 100) + "%");
            }
        }catch (Exception e){
            holder.precipProbabilityText.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(weather.getPrecipProbability() * 100) + "%");
        }

        // set UV index
        holder.uvIndexText.setText(activity.getString(R.string.uv_index_str) + " " + weather.getUvIndex());

        // set pressure
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        // The default here is 1, so with no stored choice pressure shows in hPa; any value other
        // than 0, 1 or 2 uses mbar. Only the hPa branch rounds; the other branches print whatever
        // the AppUtils helper returns.
        if (pressureUnit == 0) { // mmHg
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + AppUtils.convertPressureToMmHg(weather.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) { // hPa
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(weather.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) { // atm
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + AppUtils.pressureToAtm(weather.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else { // mbar
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + AppUtils.pressureToMbar(weather.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }



        // hide the single temperature
        holder.temperatureText.setVisibility(View.GONE);
        // set weather icon
        holder.weatherIcon.setImageResource(AppUtils.getWeatherIconResource(weather.getIcon()));


        // AppUtils.getWindDirection turns the bearing into direction text, using the Activity.
        holder.windDirectionText.setText(activity.getString(R.string.details_weather_wind_direct) + " " + AppUtils.getWindDirection(weather.getWindBearing(), activity));
        return convertView;
    }

    /**
     * Every row reports type 0, so any view ListView hands back for reuse came from this same row
     * layout and carries a DetailsHolder tag.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
