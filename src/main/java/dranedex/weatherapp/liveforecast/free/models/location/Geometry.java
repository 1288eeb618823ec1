/*
 * Set once in the constructor; location may be null, and callers such as NotificationService test
 * it before reading coordinates.
 */
package dranedex.weatherapp.liveforecast.free.models.location;

import java.io.Serializable;

/**
 * The "geometry" block of a geocoding result: it holds the place's location.
 */
public class Geometry implements Serializable {

    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
