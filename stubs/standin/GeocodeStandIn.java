/*
 * Stand-in for the reverse-geocoding host that LocationUtils asks for the place name of a photo's
 * coordinates (the OpenStreetMap Nominatim API), which can't be reached here: a plain HTTP server
 * on loopback answering GET /reverse?format=jsonv2&lat=..&lon=.. in Nominatim's JSON shape. The
 * answer is computed from the coordinates: the nearest place of a small built-in gazetteer of
 * cities, or Nominatim's {"error":"Unable to geocode"} when none lies within MAX_KM. The app finds
 * it through LocationUtils.GEOCODE_HOST (system property sharedlibrary.geocode), e.g.
 * http://localhost:PORT/.
 *
 * Start: java standin.GeocodeStandIn PORT (runs until killed; port 0 picks a free one).
 * Only JDK 17 classes are used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GeocodeStandIn {
    /** Places farther than this from every city of the gazetteer have no name. */
    static final double MAX_KM = 150;

    /** name, state, country, country code, latitude, longitude */
    private static final Object[][] CITIES = {
        {"Paris", "Ile-de-France", "France", "fr", 48.8566, 2.3522},
        {"Lyon", "Auvergne-Rhone-Alpes", "France", "fr", 45.7640, 4.8357},
        {"London", "England", "United Kingdom", "gb", 51.5072, -0.1276},
        {"Berlin", "Berlin", "Germany", "de", 52.5200, 13.4050},
        {"Munich", "Bavaria", "Germany", "de", 48.1351, 11.5820},
        {"Rome", "Lazio", "Italy", "it", 41.9028, 12.4964},
        {"Madrid", "Community of Madrid", "Spain", "es", 40.4168, -3.7038},
        {"Amsterdam", "North Holland", "Netherlands", "nl", 52.3676, 4.9041},
        {"Zurich", "Zurich", "Switzerland", "ch", 47.3769, 8.5417},
        {"New York", "New York", "United States", "us", 40.7128, -74.0060},
        {"San Francisco", "California", "United States", "us", 37.7749, -122.4194},
        {"Los Angeles", "California", "United States", "us", 34.0522, -118.2437},
        {"Chicago", "Illinois", "United States", "us", 41.8781, -87.6298},
        {"Toronto", "Ontario", "Canada", "ca", 43.6532, -79.3832},
        {"Mexico City", "Mexico City", "Mexico", "mx", 19.4326, -99.1332},
        {"Rio de Janeiro", "Rio de Janeiro", "Brazil", "br", -22.9068, -43.1729},
        {"Tokyo", "Tokyo", "Japan", "jp", 35.6762, 139.6503},
        {"Sydney", "New South Wales", "Australia", "au", -33.8688, 151.2093},
        {"Cape Town", "Western Cape", "South Africa", "za", -33.9249, 18.4241},
        {"Cairo", "Cairo", "Egypt", "eg", 30.0444, 31.2357},
    };

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private GeocodeStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/reverse", this::reverse);
        server.start();
    }

    public static GeocodeStandIn start(int port) throws IOException {
        return new GeocodeStandIn(port);
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** The base URL to give LocationUtils.GEOCODE_HOST. */
    public String getUrl() { return "http://localhost:" + getPort() + "/"; }

    /** How many lookups were answered so far. */
    public int getRequests() { return requests.get(); }

    public void stop() { server.stop(0); }

    private void reverse(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Parameter 'lat' and 'lon' required\"}}");
            return;
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            send(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"Invalid coordinates\"}}");
            return;
        }
        Object[] nearest = null;
        double best = Double.MAX_VALUE;
        for (Object[] city : CITIES) {
            double km = distanceKm(lat, lon, (Double) city[4], (Double) city[5]);
            if (km < best) {
                best = km;
                nearest = city;
            }
        }
        if (nearest == null || best > MAX_KM) {
            send(exchange, 200, "{\"error\":\"Unable to geocode\"}");
            return;
        }
        String body = String.format(Locale.US,
            "{\"lat\":\"%.7f\",\"lon\":\"%.7f\",\"category\":\"boundary\",\"type\":\"administrative\",\"addresstype\":\"city\","
            + "\"name\":\"%s\",\"display_name\":\"%s, %s, %s\",\"address\":{\"city\":\"%s\",\"state\":\"%s\",\"country\":\"%s\",\"country_code\":\"%s\"}}",
            lat, lon, nearest[0], nearest[0], nearest[1], nearest[2], nearest[0], nearest[1], nearest[2], nearest[3]);
        send(exchange, 200, body);
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null)
            return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        GeocodeStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("Geocoding stand-in on " + standIn.getUrl());
    }
}
