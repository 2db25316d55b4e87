/*
 * Stand-in for the vendor's licence server (the host behind IAP.registerGooglePlay,
 * IAPActivity.sendLicenseData and IAPActivity.sendRestore), which can't be reached here: a plain
 * HTTP server on loopback that refuses every request (HTTP 403, {"status":"refused"}), so nothing
 * is ever registered, reported or restored through it. The app finds it through IAP.LICENSE_SERVER
 * (system property sharedlibrary.license), e.g. http://localhost:PORT/.
 *
 * Start: java standin.LicenseServerStandIn PORT (runs until killed; port 0 picks a free one).
 * Only JDK 17 classes are used.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class LicenseServerStandIn {
    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    private LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    public static LicenseServerStandIn start(int port) throws IOException {
        return new LicenseServerStandIn(port);
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** The base URL to give IAP.LICENSE_SERVER. */
    public String getUrl() { return "http://localhost:" + getPort() + "/"; }

    /** How many requests were refused so far. */
    public int getRequests() { return requests.get(); }

    public void stop() { server.stop(0); }

    private void refuse(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        requests.incrementAndGet();
        byte[] body = "{\"status\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(403, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        LicenseServerStandIn standIn = start(Integer.parseInt(args[0]));
        System.out.println("Licence server stand-in on " + standIn.getUrl());
    }
}
