/*
 * An immutable point whose doubles are joined as text by AppUtils.buildLocationKey and ApiUrls, so
 * 48.85 and 2.35 become "48.85,2.35" in cache keys and URLs.
 */
package dranedex.weatherapp.liveforecast.free.models.location;

import java.io.Serializable;

/**
 * A point of a geocoding "geometry.location" block. The getters return primitive doubles.
 */
public class Location implements Serializable {

    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
