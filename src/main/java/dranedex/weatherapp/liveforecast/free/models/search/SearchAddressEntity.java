/*
 * Serializable search hit with address and country names and double coordinates that default to
 * zero.
 */
package dranedex.weatherapp.liveforecast.free.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable{

    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
