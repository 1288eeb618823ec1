/*
 * Callbacks for the start and end of a swipe on the unlock bar.
 */
package dranedex.weatherapp.liveforecast.free.weather;

/**
 * Hears the lock screen's unlock bar: a touch on it starts a swipe, sliding it to the end unlocks.
 */
public interface SwipeCallback {

    void onSwipeStart();

    void onSwipeEnd();
}
