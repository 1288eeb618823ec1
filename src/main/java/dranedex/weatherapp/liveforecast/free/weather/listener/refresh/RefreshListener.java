/*
 * Callbacks for a weather refresh and for a swipe starting and ending.
 */
package dranedex.weatherapp.liveforecast.free.weather.listener.refresh;

/**
 * Told when the weather is refreshed and when a swipe gesture starts and ends.
 */
public interface RefreshListener {

    void onRefresh();

    void onSwipeStart();

    void onSwipeEnd();
}
