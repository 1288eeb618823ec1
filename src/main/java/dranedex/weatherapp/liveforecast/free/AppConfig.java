/*
 * Compile-time switches for this build: ads on, free rather than pro, real rather than test ads.
 */
package dranedex.weatherapp.liveforecast.free;

/**
 * Build flags: the free version shows ads with the real ad unit ids.
 */
public class AppConfig {

    public static final boolean showAds = true;
    public static final boolean isProVersion = false;
    public static final boolean useTestAds = false;
}
