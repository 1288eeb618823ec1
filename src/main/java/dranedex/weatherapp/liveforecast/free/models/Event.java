/*
 * Single-constant enum whose constant names a change in weather news status.
 */
package dranedex.weatherapp.liveforecast.free.models;

public enum  Event {
    WEATHER_NEWS_STATUS_CHANGED;
}
