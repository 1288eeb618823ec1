/*
 * Serializable address entry holding an id, formatted text, geometry, and country and city
 * strings, plus two flags: isAdView, which is reached through accessors, and the public
 * isCurrentAddress. The two-argument constructor sets only the formatted text and the ad flag, so
 * id stays 0 and geometry stays null.
 */
package dranedex.weatherapp.liveforecast.free.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private String formatted_address;
    private Geometry geometry;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    
    /**
     * Leaves formatted_address and geometry null, id at 0, and both flags false.
     */
    public Address(){
        
    }


    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Address(String formattedAddress, boolean isAdView){
        formatted_address = formattedAddress;
        this.isAdView = isAdView;
    }

}
