/*
 * Each ad is built and its first load started in one call, all sharing one AdRequest; addAdView
 * then places a banner, moving it when another container held it.
 */
package dranedex.weatherapp.liveforecast.free.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Creates the app's ads and starts loading them; the listener hears how loading went.
 */
public class AdsHelper {

    /**
     * Built once when the class loads and reused for every load.
     */
    public static AdRequest adRequest = new AdRequest.Builder().build();

    public static AdView createBanner(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView createMediumBanner(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    private static AdView createAdView(Context context, String adUnitId, AdSize size, AdListener listener) {
        // Size and unit id are set before loadAd, as the ads library requires; the listener too,
        // so it hears the first load.
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }

    public static InterstitialAd createInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        // Only loading starts here; showing the ad is left to the caller once it has loaded.
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    /**
     * Shows a shared banner in the container and the container itself, taking the banner out of
     * the container that showed it before. Nothing happens without a container or a banner.
     */
    public static void addAdView(ViewGroup container, AdView adView) {
        if (container == null || adView == null || adView.getParent() == container) {
            return;
        }
        // A view can have only one parent; adding it while still attached elsewhere would throw
        // IllegalStateException.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // Clears whatever the container held before, e.g. a placeholder or an older ad.
        container.removeAllViews();
        container.addView(adView);
        container.setVisibility(View.VISIBLE);
    }
}
