/*
 * Every method glues a path and query onto baseUrl(), so changing the property between calls
 * switches the target at once.
 */
package dranedex.weatherapp.liveforecast.free.network;

/**
 * Builds the URLs of the web services the app calls. They all live at one address, read on every
 * call from the system property "weather.api.url" (default http://127.0.0.1:8089).
 */
public class ApiUrls {

    private static String baseUrl() {
        return System.getProperty("weather.api.url", "http://127.0.0.1:8089");
    }

    /** Answers the API key of the IP-location service as plain text. */
    public static String getApiKeyUrl() {
        return baseUrl() + "/apikey";
    }

    /** IP location of the device: JSON with city, country, country_code, latitude, longitude. */
    public static String getLocationUrl(String apiKey) {
        return baseUrl() + "/iplocation?key=" + apiKey;
    }

    /** Forecast for a place: currently, 48 hours and 8 days. */
    public static String getWeatherUrl(double lat, double lng) {
        // Doubles print through Double.toString, e.g. 48.85 and 2.35 give "/forecast/48.85,2.35".
        return baseUrl() + "/forecast/" + lat + "," + lng;
    }

    /** Forecast for the day of time (seconds): the weather then and that day's hours. */
    public static String getHourlyWeatherUrl(double lat, double lng, long time) {
        // The time follows as a third comma-separated part, e.g.
        // "/forecast/48.85,2.35,1600000000".
        return baseUrl() + "/forecast/" + lat + "," + lng + "," + time;
    }

    /** Reverse geocoding: the address at a point. */
    public static String getAddressUrl(double lat, double lng) {
        return baseUrl() + "/geocode?latlng=" + lat + "," + lng;
    }

    /** Forward geocoding: the places whose name matches the text. */
    public static String getSearchAddressUrl(String address) {
        // Uri.encode percent-encodes the text, so "New York" is sent as New%20York and commas or
        // ampersands in a name cannot break the query.
        return baseUrl() + "/geocode?address=" + android.net.Uri.encode(address);
    }
}
