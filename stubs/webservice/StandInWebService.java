// Stand-in for the remote web services the app calls: the weather service (Dark-Sky-style
// forecast, also for the day of a given time), Google-style geocoding (reverse and forward) and the
// IP-location service with its API key. One HTTP server on 127.0.0.1 answers the URL shapes that
// network.ApiUrls builds; the weather is computed from coordinates and time, places come from
// places.csv beside this file. Settings (system properties, read on each request):
// webservice.api.key (default "stand-in-key"), webservice.ip.place (default "London").
package webservice;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class StandInWebService {

    /** Icons from the most to the least notable; a block or a day shows its most notable one. */
    private static final List<String> ICONS = Arrays.asList("snow", "sleet", "rain", "wind", "fog", "cloudy",
            "partly-cloudy-day", "partly-cloudy-night", "clear-day", "clear-night");

    /** A row of places.csv: name, country, country code, admin area, lat, lng, time zone. */
    private static class Place {
        final String name, country, countryCode, adminArea, timeZone;
        final double lat, lng;

        Place(String[] cells) {
            name = cells[0];
            country = cells[1];
            countryCode = cells[2];
            adminArea = cells[3];
            lat = Double.parseDouble(cells[4]);
            lng = Double.parseDouble(cells[5]);
            timeZone = cells[6];
        }
    }

    private final HttpServer server;
    private final List<Place> places = new ArrayList<>();
    private final Gson gson = new Gson();

    private StandInWebService(HttpServer server) throws IOException {
        this.server = server;
        InputStream in = StandInWebService.class.getResourceAsStream("/webservice/places.csv");
        List<String> lines = in != null
                ? new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList())
                : Files.readAllLines(Paths.get("stubs/webservice/places.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) places.add(new Place(line.split(",")));
        }
    }

    /** Starts the service on 127.0.0.1 at port (0 = a free port). */
    public static StandInWebService start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInWebService service = new StandInWebService(server);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the service on the port given (default 8089) until the process is ended. */
    public static void main(String[] args) throws IOException {
        StandInWebService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in web service at " + service.getBaseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String apiKey = System.getProperty("webservice.api.key", "stand-in-key");
        try {
            if (path.equals("/apikey")) {
                send(exchange, 200, "text/plain", apiKey);
            } else if (path.equals("/iplocation") && !apiKey.equals(query.get("key"))) {
                sendJson(exchange, 403, json("error", "invalid API key"));
            } else if (path.equals("/iplocation")) {
                String name = System.getProperty("webservice.ip.place", "London");
                for (Place place : places) {
                    if (place.name.equalsIgnoreCase(name)) {
                        sendJson(exchange, 200, json("city", place.name, "country", place.country,
                                "country_code", place.countryCode, "latitude", place.lat, "longitude", place.lng));
                        return;
                    }
                }
                sendJson(exchange, 404, json("error", "unknown place " + name));
            } else if (path.startsWith("/forecast/")) {
                String[] parts = path.substring("/forecast/".length()).split(",");
                boolean atTime = parts.length > 2;
                // Only Unix seconds are read as the time; Dark Sky also accepts an ISO 8601 local
                // time here, which this stub answers with a 400 because the parse fails.
                long time = atTime ? Long.parseLong(parts[2]) : System.currentTimeMillis() / 1000;
                // Query parameters such as units, exclude and lang are not read, so replies are
                // always in us units with every block, whereas Dark Sky honours them.
                sendJson(exchange, 200, forecast(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), time, atTime));
            } else if (path.equals("/geocode") && query.containsKey("latlng")) {
                // No key parameter is checked for geocoding, unlike Google's Geocoding API, which
                // answers REQUEST_DENIED without a valid key.
                String[] parts = query.get("latlng").split(",");
                // Reverse geocoding gives at most one locality, the listed place nearest within
                // 100 km, where Google returns several results from street address up to country.
                Place place = nearest(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
                sendJson(exchange, 200, geocodeResults(place == null ? new ArrayList<Place>() : Collections.singletonList(place)));
            } else if (path.equals("/geocode") && query.containsKey("address")) {
                List<Place> found = new ArrayList<>();
                for (Place place : places) {
                    // Forward geocoding is a case-insensitive substring match on place names only,
                    // so an address that also names a street or country finds nothing here, though
                    // Google would match it.
                    if (place.name.toLowerCase().contains(query.get("address").trim().toLowerCase())) found.add(place);
                }
                sendJson(exchange, 200, geocodeResults(found));
            } else {
                // A geocode request with neither latlng nor address gets a 404 here; Google
                // answers HTTP 200 with status INVALID_REQUEST.
                sendJson(exchange, 404, json("error", "no such service " + path));
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, json("error", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Dark-Sky-style forecast in "us" units. Without atTime: currently now, 48 hours from this
     * hour, 8 days from today. With it: currently at time, the 24 hours and the one day of its day.
     */
    private Map<String, Object> forecast(double lat, double lng, long time, boolean atTime) {
        Place place = nearest(lat, lng);
        long zoneHours = Math.round(lng / 15);
        ZoneId zone = ZoneId.of(place != null ? place.timeZone
                : zoneHours == 0 ? "Etc/GMT" : "Etc/GMT" + (zoneHours > 0 ? "-" : "+") + Math.abs(zoneHours));
        ZonedDateTime localTime = ZonedDateTime.ofInstant(Instant.ofEpochSecond(time), zone);
        ZonedDateTime midnight = localTime.truncatedTo(ChronoUnit.DAYS);
        List<Map<String, Object>> hours = new ArrayList<>();
        long firstHour = (atTime ? midnight : localTime.truncatedTo(ChronoUnit.HOURS)).toEpochSecond();
        for (int i = 0; i < (atTime ? 24 : 48); i++) {
            hours.add(point(lat, lng, firstHour + i * 3600L));
        }
        List<Map<String, Object>> days = new ArrayList<>();
        for (int i = 0; i < (atTime ? 1 : 8); i++) {
            days.add(day(lat, lng, midnight.plusDays(i)));
        }
        // No minutely block and no alerts are built, and data points lack fields such as
        // visibility, ozone and windGust that Dark Sky forecasts carry.
        return json("latitude", lat, "longitude", lng, "timezone", zone.getId(),
                "offset", zone.getRules().getOffset(Instant.ofEpochSecond(time)).getTotalSeconds() / 3600.0,
                "currently", point(lat, lng, time), "hourly", block(hours), "daily", block(days),
                "flags", json("sources", Collections.singletonList("stand-in"), "units", "us"));
    }

    /** The weather at one place and time, from latitude, season, hour of day and slow weather waves. */
    private static Map<String, Object> point(double lat, double lng, long time) {
        long solarTime = time + Math.round(lng * 240);  // local solar time: 4 minutes per degree
        double solarHour = Math.floorMod(solarTime, 86400L) / 3600.0;
        int dayOfYear = LocalDate.ofEpochDay(Math.floorDiv(solarTime, 86400L)).getDayOfYear();
        double sunHeight = sunHeight(lat, dayOfYear, solarHour);
        double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.0) * (lat < 0 ? -1 : 1);  // 1 = midsummer
        double dayCurve = Math.cos(2 * Math.PI * (solarHour - 15) / 24);  // 1 at 15:00, -1 at 03:00
        double wave1 = Math.sin(2 * Math.PI * time / (3.7 * 86400) + lat * 0.37 + lng * 0.11);
        double wave2 = Math.sin(2 * Math.PI * time / (6.1 * 86400) + lat * 0.13 - lng * 0.29);
        double wave3 = Math.sin(2 * Math.PI * time / (2.3 * 86400) - lat * 0.05 + lng * 0.21);

        double cloudCover = clamp(0.45 + 0.4 * wave1 + 0.2 * wave2, 0, 1);
        double celsius = 27 - 0.006 * lat * lat + 0.2 * Math.abs(lat) * season
                + 5 * (1 - 0.5 * cloudCover) * dayCurve + 2.5 * wave2;
        double temperature = celsius * 1.8 + 32;
        double humidity = clamp(0.3 + 0.6 * cloudCover - 0.12 * dayCurve, 0.05, 1);
        double gamma = Math.log(humidity) + 17.62 * celsius / (243.12 + celsius);  // Magnus formula
        double dewPoint = 243.12 * gamma / (17.62 - gamma) * 1.8 + 32;
        double windSpeed = 2 + 0.1 * Math.abs(lat) + 6 * (1 + wave3) + 3 * Math.max(0, wave1);
        double precipProbability = clamp((cloudCover - 0.65) / 0.35 * (0.6 + 0.4 * wave2), 0, 1);
        double precipIntensity = precipProbability < 0.3 ? 0 : 0.004 + 0.12 * precipProbability * precipProbability;
        String precipType = precipIntensity == 0 ? null : temperature <= 32 ? "snow" : temperature <= 36 ? "sleet" : "rain";
        double apparentTemperature = temperature;
        if (temperature <= 50 && windSpeed > 3) {  // wind chill
            double windFactor = Math.pow(windSpeed, 0.16);
            apparentTemperature = 35.74 + 0.6215 * temperature - 35.75 * windFactor + 0.4275 * temperature * windFactor;
        } else if (temperature >= 80) {  // heat index, simple form
            apparentTemperature = 0.5 * (temperature + 61 + (temperature - 68) * 1.2 + humidity * 100 * 0.094);
        }

        String icon, summary;
        if (precipType != null && precipIntensity >= 0.01) {
            icon = precipType;
            summary = precipType.equals("sleet") ? "Sleet" : (precipIntensity < 0.05 ? "Light " : precipIntensity > 0.1 ? "Heavy " : "")
                    + (precipType.equals("snow") ? "Snow" : "Rain");
        } else if (precipIntensity == 0 && humidity >= 0.8 && windSpeed < 9) {
            icon = "fog";
            summary = "Foggy";
        } else if (windSpeed >= 20) {
            icon = "wind";
            summary = "Windy";
        } else if (cloudCover >= 0.75) {
            icon = "cloudy";
            summary = "Overcast";
        } else if (cloudCover >= 0.3) {
            icon = sunHeight > 0 ? "partly-cloudy-day" : "partly-cloudy-night";
            summary = cloudCover >= 0.6 ? "Mostly Cloudy" : "Partly Cloudy";
        } else {
            icon = sunHeight > 0 ? "clear-day" : "clear-night";
            summary = "Clear";
        }
        return json("time", time, "summary", summary, "icon", icon,
                "precipIntensity", round(precipIntensity, 4), "precipProbability", round(precipProbability, 2),
                "precipType", precipType, "temperature", round(temperature, 2),
                "apparentTemperature", round(apparentTemperature, 2), "dewPoint", round(dewPoint, 2),
                "humidity", round(humidity, 2), "pressure", round(1015 - 20 * (cloudCover - 0.45), 1),
                "windSpeed", round(windSpeed, 2), "windBearing", (int) Math.floorMod(Math.round(250 + 70 * wave1 + lng), 360L),
                "cloudCover", round(cloudCover, 2),
                "uvIndex", (int) Math.round(11 * Math.max(0, sunHeight) * (1 - 0.6 * cloudCover)));
    }

    /** One day, summed up from its 24 hours; sunrise and sunset from latitude and day of year. */
    private static Map<String, Object> day(double lat, double lng, ZonedDateTime midnight) {
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add(point(lat, lng, midnight.toEpochSecond() + i * 3600L));
        }
        Map<String, Object> notable = mostNotable(hours);
        double sunNoon = midnight.toLocalDate().toEpochDay() * 86400 + 12 * 3600 - lng * 240;
        double cosHalfDay = -Math.tan(Math.toRadians(lat)) * Math.tan(declination(midnight.getDayOfYear()));
        double halfDay = Math.toDegrees(Math.acos(clamp(cosHalfDay, -0.999, 0.999))) / 15 * 3600;  // never 0
        // Daily points lack Dark Sky fields such as moonPhase, temperatureHigh, temperatureLow and
        // the time fields like temperatureMinTime.
        return json("time", midnight.toEpochSecond(), "summary", notable.get("summary"),
                "icon", ((String) notable.get("icon")).replace("-night", "-day"),
                "sunriseTime", Math.round(sunNoon - halfDay), "sunsetTime", Math.round(sunNoon + halfDay),
                "precipIntensity", round(stats(hours, "precipIntensity").getAverage(), 4),
                "precipProbability", stats(hours, "precipProbability").getMax(), "precipType", notable.get("precipType"),
                "temperatureMin", stats(hours, "temperature").getMin(), "temperatureMax", stats(hours, "temperature").getMax(),
                "apparentTemperatureMax", stats(hours, "apparentTemperature").getMax(),
                "dewPoint", round(stats(hours, "dewPoint").getAverage(), 2),
                "humidity", round(stats(hours, "humidity").getAverage(), 2),
                "pressure", round(stats(hours, "pressure").getAverage(), 1),
                "windSpeed", round(stats(hours, "windSpeed").getAverage(), 2), "windBearing", hours.get(12).get("windBearing"),
                "cloudCover", round(stats(hours, "cloudCover").getAverage(), 2),
                "uvIndex", (int) stats(hours, "uvIndex").getMax());
    }

    /** A block of data points, with the summary and icon of its most notable point. */
    private static Map<String, Object> block(List<Map<String, Object>> data) {
        Map<String, Object> notable = mostNotable(data);
        // Block summaries copy one point's short summary, where Dark Sky writes a sentence
        // describing the whole block.
        return json("summary", notable.get("summary"), "icon", notable.get("icon"), "data", data);
    }

    private static Map<String, Object> mostNotable(List<Map<String, Object>> points) {
        Map<String, Object> notable = points.get(0);
        for (Map<String, Object> point : points) {
            if (ICONS.indexOf(point.get("icon")) < ICONS.indexOf(notable.get("icon"))) notable = point;
        }
        return notable;
    }

    /** Google-style geocoding reply: one result per place, "ZERO_RESULTS" when there is none. */
    private static Map<String, Object> geocodeResults(List<Place> found) {
        List<Object> results = new ArrayList<>();
        for (Place place : found) {
            // Results lack place_id, types and the geometry's location_type and viewport, which
            // Google's geocoding results carry.
            results.add(json("formatted_address", place.name
                            + (place.adminArea.equals(place.name) ? "" : ", " + place.adminArea) + ", " + place.country,
                    "address_components", Arrays.asList(
                            json("long_name", place.name, "short_name", place.name, "types", Arrays.asList("locality", "political")),
                            json("long_name", place.adminArea, "short_name", place.adminArea,
                                    "types", Arrays.asList("administrative_area_level_1", "political")),
                            json("long_name", place.country, "short_name", place.countryCode, "types", Arrays.asList("country", "political"))),
                    "geometry", json("location", json("lat", place.lat, "lng", place.lng))));
        }
        return json("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** The listed place nearest to lat,lng, or null when none is within 100 km. */
    private Place nearest(double lat, double lng) {
        Place nearest = null;
        double nearestKm = 100;
        for (Place place : places) {
            double a = Math.pow(Math.sin(Math.toRadians(place.lat - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(place.lat)) * Math.pow(Math.sin(Math.toRadians(place.lng - lng) / 2), 2);
            double km = 2 * 6371 * Math.asin(Math.sqrt(a));  // haversine
            if (km <= nearestKm) {
                nearest = place;
                nearestKm = km;
            }
        }
        return nearest;
    }

    /** Sine of the sun's height above the horizon. */
    private static double sunHeight(double lat, int dayOfYear, double solarHour) {
        double latitude = Math.toRadians(lat), declination = declination(dayOfYear);
        return Math.sin(latitude) * Math.sin(declination)
                + Math.cos(latitude) * Math.cos(declination) * Math.cos(Math.toRadians(15 * (solarHour - 12)));
    }

    private static double declination(int dayOfYear) {
        return Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365.0);
    }

    private static DoubleSummaryStatistics stats(List<Map<String, Object>> points, String key) {
        return points.stream().mapToDouble(point -> ((Number) point.get(key)).doubleValue()).summaryStatistics();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    /** A JSON object from key, value, key, value, ...; null values are left out when written. */
    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return object;
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", gson.toJson(body));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
