/*
 * Holds one parsed IP-location reply; only getters read it, except country_code, which callers
 * read directly as a public field. Doubles the reply lacks stay 0.0.
 */
package dranedex.weatherapp.liveforecast.free.models;

/**
 * Reply of the IP-location service: the city and country the device's address is in. Field
 * names are the JSON keys.
 */
public class LocationNetwork {

    private String city;
    private String country;
    public String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
