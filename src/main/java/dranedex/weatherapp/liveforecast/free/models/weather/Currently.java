/*
 * Holds one parsed "currently" block, read only through its getters; fields the reply lacks keep
 * Java's defaults, 0 for numbers and null for text.
 */
package dranedex.weatherapp.liveforecast.free.models.weather;

import java.io.Serializable;

/**
 * The forecast's "currently" block: the weather at the time of the request, in the service's
 * "us" units: temperatures in °F, wind in mph, precipitation in inches per hour, pressure in hPa;
 * time in seconds. humidity, cloudCover and precipProbability are fractions 0..1.
 * uvIndex is kept as text, since a widget puts it straight into a TextView.
 */
public class Currently implements Serializable {

    private long time;
    /**
     * Passed through AppUtils.translateSummary, which looks up a string resource named after it.
     */
    private String summary;
    /**
     * Matched by AppUtils.getWeatherIconResource and getBackgroundForIcon; an unknown name falls
     * back to their defaults.
     */
    private String icon;
    /**
     * Inches per hour; AppUtils.inchToMm turns 0.1 into 2.54 mm.
     */
    private double precipIntensity;
    private double precipProbability;
    private String precipType;
    /**
     * Converted by AppUtils.fahrenheitToCelsius when the °C setting is on, e.g. 68 gives 20.
     */
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    /**
     * Degrees, turned into a compass name by AppUtils.getWindDirection.
     */
    private int windBearing;
    private double cloudCover;
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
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

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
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

    public String getUvIndex() {
        return uvIndex;
    }
}
