// Stand-in for Google Mobile Ads (play-services-ads, legacy API), which needs Google Play services on
// the device: a full-screen ad. Loading calls nothing on the network and reports onAdLoaded on the
// main looper; show() reports onAdOpened then onAdClosed, after which the ad must be loaded again.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (adListener != null) {
            // Both callbacks run at once inside show(), unlike the library, where onAdClosed comes
            // only when the user closes the ad.
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
