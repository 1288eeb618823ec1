/*
 * Serializable city record with display, search, city and country names, coordinates and a
 * selected flag; all default to empty, zero or false.
 */
package dranedex.weatherapp.liveforecast.free.models;

import java.io.Serializable;

public class FamousCity implements Serializable {

    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;

}
