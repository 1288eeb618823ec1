// Stand-in for Google Play services' GoogleApiAvailability (play-services-base): Play services cannot run here.
// The stand-in location API works on Android's own LocationManager, so it is always available.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub; the real method returns an error code such as
        // SERVICE_MISSING when Play services is absent or outdated.
        return ConnectionResult.SUCCESS;
    }
}
