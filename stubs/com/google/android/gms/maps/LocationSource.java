// Stand-in for Google Maps' LocationSource (play-services-maps): Play services cannot run here.
// Only its listener interface is used.
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
