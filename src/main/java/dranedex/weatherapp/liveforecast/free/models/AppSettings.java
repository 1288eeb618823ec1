/*
 * Holds a temperature unit and a wind speed unit as plain strings, with "C" and "Kmh" as the
 * defaults.
 */
package dranedex.weatherapp.liveforecast.free.models;

public class AppSettings {

    public String temperature= "C";
    public String windSpeed = "Kmh";

    public AppSettings(){

    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
