// Stand-in for Google Play services' LocationRequest (play-services-location): Play services cannot run here.
// What the fused stand-in asks Android's LocationManager for.
package com.google.android.gms.location;

public class LocationRequest {

    /** GPS and network fixes; any other priority uses the network provider only. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long interval = 3600000;
    int numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** The providers deliver at the interval, which already bounds the rate here. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Updates stop after this many fixes. */
    public LocationRequest setNumUpdates(int numUpdates) {
        // There is no check in this stub, where a count of 0 or less lets updates run on; the real
        // method throws IllegalArgumentException for it.
        this.numUpdates = numUpdates;
        return this;
    }
}
