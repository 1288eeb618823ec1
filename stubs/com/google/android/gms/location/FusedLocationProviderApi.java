// Stand-in for Google Play services' FusedLocationProviderApi (play-services-location): Play services cannot
// run here. The fused fixes are those of Android's LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /**
     * Listens to the GPS and network providers (below high accuracy: network only) on the main thread. The newest
     * last known fix of an enabled provider, if there is one, is handed on at once as the first fix. Updates stop
     * after the request's number of fixes or when the client disconnects.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        // There is no connection check in this stub, unlike the real API, which throws
        // IllegalStateException when the client is not connected yet; and nothing is returned
        // where the real call returns a PendingResult.
        final LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
        final int numUpdates = request.numUpdates;
        final android.location.LocationListener providerListener = new android.location.LocationListener() {
            int remaining = numUpdates;

            @Override
            public void onLocationChanged(Location location) {
                if (client.locationListeners.contains(this)) {
                    if (--remaining == 0) {
                        manager.removeUpdates(this);
                        client.locationListeners.remove(this);
                    }
                    listener.onLocationChanged(location);
                }
            }
        };
        client.locationListeners.add(providerListener);
        Location newest = null;
        String[] providers = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.interval, 0, providerListener, Looper.getMainLooper());
                Location known = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            }
        }
        if (newest != null) {
            final Location fix = newest;
            new Handler(Looper.getMainLooper()).post(() -> providerListener.onLocationChanged(fix));
        }
    }
}
