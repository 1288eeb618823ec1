// Stand-in for Google Play services' Api (play-services-base): Play services cannot run here.
// Names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

    public final String name;

    public Api(String name) {
        this.name = name;
    }
}
