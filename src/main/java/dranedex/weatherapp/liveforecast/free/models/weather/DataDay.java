/*
 * Holds one parsed day, read only through getters; its times are seconds, so they are multiplied
 * by 1000 before AppUtils.formatDate, as formatDay does.
 */
package dranedex.weatherapp.liveforecast.free.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast's "daily" block. time (the day's local midnight), sunriseTime and
 * sunsetTime are in seconds; the other units are those of Currently.
 */
public class DataDay implements Serializable {

    private long time;
    private String icon;
    /**
     * Seconds, like time; multiply by 1000 before formatting it as a clock time.
     */
    private long sunriseTime;
    private long sunsetTime;
    private double precipIntensity;
    private double precipProbability;
    private String precipType;
    /**
     * °F like the other temperatures; fahrenheitToCelsius turns 50 into 10.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    /**
     * Degrees, for AppUtils.getWindDirection.
     */
    private int windBearing;
    private double cloudCover;
    /**
     * A whole number here, while Currently keeps uvIndex as text.
     */
    private int uvIndex;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public int getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public int getUvIndex() {
        return uvIndex;
    }
}
