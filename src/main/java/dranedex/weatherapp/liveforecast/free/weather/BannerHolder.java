/*
 * Holds app-wide ad views, banner slots and observer lists in static fields, so every screen
 * reaches the same objects for the life of the process. TimeTickHandler fans each minute tick out
 * to everything registered in timeTickObservers. The other two observer lists keep their listeners
 * in the same way, through register and unregister.
 */
package dranedex.weatherapp.liveforecast.free.weather;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dranedex.weatherapp.liveforecast.free.weather.listener.pager.PagerTouchListener;
import dranedex.weatherapp.liveforecast.free.weather.listener.refresh.RefreshListener;
import dranedex.weatherapp.liveforecast.free.weather.listener.time.TimeTickListener;

/**
 * The ads loaded once and shared by the screens: the main banner (home pages and detail screens),
 * the medium banner of the ad page, the medium banner of the exit dialog, the radar's banner and
 * the gift interstitial.
 */
public class BannerHolder {

    public static AdView mainBanner;
    public static AdView pageBanner;
    public static AdView dialogBanner;
    public static AdView bannerView;
    public static InterstitialAd giftInterstitial;
    public static boolean skipLockCheck = false;
    public static final BannerSlot firstBanner = new BannerSlot();
    public static final BannerSlot secondBanner = new BannerSlot();
    public static final BannerSlot thirdBanner = new BannerSlot();
    public static final TimeTickHandler timeTickHandler = new TimeTickHandler();
    public static final Observers<RefreshListener> refreshObservers = new Observers<>();
    public static final Observers<PagerTouchListener> pagerTouchObservers = new Observers<>();
    public static final Observers<TimeTickListener> timeTickObservers = new Observers<>();

    /**
     * The listeners registered for one kind of event, each once.
     */
    public static class Observers<T> {
        /**
         * CopyOnWriteArrayList lets a listener register or unregister while onTimeTick is looping,
         * because the loop walks a snapshot of the list.
         */
        final List<T> listeners = new CopyOnWriteArrayList<>();

        public void register(T listener) {
            // The contains check stops a listener that registers twice from being called twice per
            // event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void unregister(T listener) {
            listeners.remove(listener);
        }
    }

    /**
     * A banner kept for one place on screen; reset() drops it, so that place loads a new one.
     */
    public static class BannerSlot {
        public AdView adView;

        public void reset() {
            // Detaching the old view from its layout first takes it off the screen, so that place
            // can take a fresh banner; a view that was never attached is simply dropped.
            if (adView != null && adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView = null;
        }
    }

    /**
     * Receives the minute tick from MainActivity's receiver and passes it on to the time-tick
     * observers (the lock screen's clock).
     */
    public static class TimeTickHandler {
        public void onTimeTick() {
            // Each registered listener's updateTime runs once per tick, on the calling thread, in
            // registration order.
            for (TimeTickListener listener : timeTickObservers.listeners) {
                listener.updateTime();
            }
        }
    }
}
