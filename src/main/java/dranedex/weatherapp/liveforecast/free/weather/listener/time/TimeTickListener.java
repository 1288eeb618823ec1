/*
 * Callback run on each minute tick to redraw the time.
 */
package dranedex.weatherapp.liveforecast.free.weather.listener.time;

/**
 * Told on each minute tick, to show the new time.
 */
public interface TimeTickListener {

    void updateTime();
}
