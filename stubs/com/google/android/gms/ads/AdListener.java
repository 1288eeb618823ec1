// Stand-in for Google Mobile Ads (play-services-ads, legacy API), which needs Google Play services on
// the device: the listener an ad reports its loading and showing to. Override what you need.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
