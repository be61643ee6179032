/*
 * Replacement for the directions web service, which can't be had here: it listens on 127.0.0.1
 * only and answers /json?origin=LAT,LNG&destination=LAT,LNG with one route whose leg's distance
 * (great-circle) and duration (at the bus speed of BusServiceStub) it computes from the two
 * points; a missing or unreadable point gets status INVALID_REQUEST. Runs and tests point the app
 * at it with the hohodelhi.directions.url setting.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DirectionsStub {
    private final HttpServer server;

    public DirectionsStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        String json;
        try {
            double[] origin = point(query.get("origin")), destination = point(query.get("destination"));
            double meters = BusServiceStub.meters(origin[0], origin[1], destination[0], destination[1]);
            long minutes = Math.max(1, Math.round(meters / BusServiceStub.BUS_METERS_PER_MINUTE));
            String distance = meters < 1000 ? Math.round(meters) + " m" : String.format("%.1f km", meters / 1000);
            json = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"" + distance + "\",\"value\":"
                    + Math.round(meters) + "},\"duration\":{\"text\":\"" + minutes + (minutes == 1 ? " min" : " mins")
                    + "\",\"value\":" + minutes * 60 + "}}]}]}";
        } catch (RuntimeException e) {
            json = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        double[] point = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        if (parts.length != 2 || Math.abs(point[0]) > 90 || Math.abs(point[1]) > 180) {
            throw new IllegalArgumentException(text);
        }
        return point;
    }
}
