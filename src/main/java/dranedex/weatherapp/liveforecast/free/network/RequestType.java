/*
 * Tells a shared NetworkCallback which request an answer belongs to.
 */
package dranedex.weatherapp.liveforecast.free.network;

public enum RequestType {
    CURRENT_LOCATION_IP, WEATHER_REQUEST, WEATHER_REQUEST_HOURLY, ADDRESS_DETAILS, NOTIFI_WEATHER
}
