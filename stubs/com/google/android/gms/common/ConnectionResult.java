// Stand-in for Google Play services' ConnectionResult (play-services-basement): Play services cannot run here.
// Only the success code is used; the stand-in client always connects.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
