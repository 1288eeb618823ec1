// Stand-in for Google Mobile Ads (play-services-ads, legacy API), which needs Google Play services on
// the device: an ad request. The stand-in serves no ads, so a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
