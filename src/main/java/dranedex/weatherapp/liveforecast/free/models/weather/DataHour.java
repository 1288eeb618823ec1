/*
 * Holds one parsed hour, read only through getters; fields the reply lacks keep 0 or null.
 */
package dranedex.weatherapp.liveforecast.free.models.weather;

import java.io.Serializable;

/**
 * One hour of the forecast's "hourly" block (°F, time in seconds). precipType is
 * "rain", "snow" or "sleet", or null when no precipitation is expected.
 */
public class DataHour implements Serializable {

    /**
     * Seconds since the epoch; formatDate needs it times 1000.
     */
    private long time;
    private String summary;
    private String icon;
    private double precipProbability;
    private String precipType;
    /**
     * °F; AppUtils.fahrenheitToCelsius gives 0 for 32.
     */
    private double temperature;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperature() {
        return temperature;
    }
}
