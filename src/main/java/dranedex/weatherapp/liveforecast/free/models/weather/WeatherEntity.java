/*
 * Serializable weather snapshot for one place: formatted address, current, daily and hourly
 * sections, flags, coordinates as strings, offset, timezone and an update time. Every field is
 * private and has a plain getter and setter with no checks.
 */
package dranedex.weatherapp.liveforecast.free.models.weather;

import java.io.Serializable;

public class WeatherEntity  implements Serializable {
    private String addressFormatted;
    private Currently currently;
    private Daily daily;
    private Flags flags;
    private Hourly hourly;
    /**
     * Latitude and longitude start as empty strings rather than null, unlike the other text
     * fields.
     */
    private String latitude = "";
    private String longitude = "";
    /**
     * Offset and timezone are kept as text; nothing here parses them.
     */
    private String offset;
    private String timezone;
    /**
     * Stays 0 until set. WeatherFetcher's freshness methods compare a time like this with
     * System.currentTimeMillis and always send a request when it is 0 or less.
     */
    private long updatedTime = 0;


    public String getAddressFormatted() {
        return addressFormatted;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Flags getFlags() {
        return flags;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getOffset() {
        return offset;
    }

    public String getTimezone() {
        return timezone;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

}
