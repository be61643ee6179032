/*
 * Replacement for the bus operator's SOAP service, which can't be had here: it listens on
 * 127.0.0.1 only and answers GetNextArrivalBusesList, GetBusNearestToPickupList,
 * InsertFcmIdForHoho and insertException from the route in stubs/servers/route.txt and the
 * request's own values. Runs and tests point the app at it with the hohodelhi.service.url setting.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusServiceStub {
    /** Assumed bus speed, 20 km/h, in metres a minute. */
    public static final double BUS_METERS_PER_MINUTE = 20000 / 60.0;

    private final HttpServer server;
    private String[] company;
    private final List<String[]> pickups = new ArrayList<>();
    private final List<String[]> buses = new ArrayList<>();
    /** Push token per Android id, as InsertFcmIdForHoho stored them. */
    public final Map<String, String> fcmIds = new ConcurrentHashMap<>();
    /** The action of each request that reached an answer, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Crash reports as insertException received them, field name to value. */
    public final List<Map<String, String>> crashReports = new CopyOnWriteArrayList<>();

    public BusServiceStub(Path routeFile) throws IOException {
        for (String line : Files.readAllLines(routeFile)) {
            String[] fields = line.split("\\|");
            if (fields[0].equals("company")) {
                company = fields;
            } else if (fields[0].equals("pickup")) {
                pickups.add(fields);
            } else if (fields[0].equals("bus")) {
                buses.add(fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Gives plain HTTP on the loopback address, at a port the system picked when the server
     * started, while the service's default address in ServiceConfig is HTTPS on a fixed host. Set
     * it as the hohodelhi.service.url property so the app calls this server.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    /** Great-circle distance in metres. */
    public static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371009.0 * Math.asin(Math.sqrt(h));
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean soap12 = type != null && type.startsWith("application/soap+xml");
        int code = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request)).getDocumentElement();
            Element action = firstChild(firstChild(envelope));
            body = "<" + action.getLocalName() + "Response xmlns=\"" + action.getNamespaceURI() + "\"><"
                    + action.getLocalName() + "Result>" + answer(action) + "</" + action.getLocalName() + "Result></"
                    + action.getLocalName() + "Response>";
        } catch (Exception e) {
            code = 500;
            body = soap12
                    ? "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"en\">"
                            + escape(String.valueOf(e.getMessage())) + "</soap:Text></soap:Reason></soap:Fault>"
                    : "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                            + "</faultstring></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + (soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/")
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (soap12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String answer(Element action) {
        requests.add(action.getLocalName());
        switch (action.getLocalName()) {
            case "GetNextArrivalBusesList":
                return arrivals(Double.parseDouble(text(action, "OWN_Latitude")), Double.parseDouble(text(action, "OWN_Longitude")));
            case "GetBusNearestToPickupList":
                return busLocations(text(action, "CompanyID"), text(action, "BusId"));
            case "InsertFcmIdForHoho":
                fcmIds.put(text(action, "AndroidID"), text(action, "FcmID"));
                return "true";
            case "insertException":
                Map<String, String> report = new LinkedHashMap<>();
                for (Node child = action.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element) {
                        report.put(child.getLocalName(), child.getTextContent());
                    }
                }
                crashReports.add(report);
                return "true";
            default:
                throw new IllegalArgumentException("Unknown action " + action.getLocalName());
        }
    }

    /** The pickup nearest the point (P), the point itself (O), then the route's buses (V): arriving ones soonest first, then departed ones. */
    private String arrivals(double latitude, double longitude) {
        String[] pickup = pickups.stream().min(Comparator.comparingDouble(p -> meters(latitude, longitude, lat(p), lng(p)))).get();
        int target = pickups.indexOf(pickup);
        StringBuilder out = new StringBuilder();
        out.append(mapDetail(company[2], pickup[2], "P", "", lat(pickup), lng(pickup), pickup[5], pickup[2], ""));
        out.append(mapDetail(company[2], "Your location", "O", "", latitude, longitude, "", "", ""));
        List<String[]> route = new ArrayList<>(buses);
        route.sort(Comparator.comparing((String[] bus) -> headsFor(bus) > target).thenComparingDouble(bus -> meters(lat(bus), lng(bus), lat(pickup), lng(pickup))));
        for (String[] bus : route) {
            boolean arriving = headsFor(bus) <= target;
            long minutes = Math.round(meters(lat(bus), lng(bus), lat(pickup), lng(pickup)) / BUS_METERS_PER_MINUTE);
            LocalTime time = arriving ? LocalTime.now().plusMinutes(minutes) : LocalTime.now().minusMinutes(minutes);
            out.append(mapDetail(company[2], bus[3], "V", String.format("%02d:%02d", time.getHour(), time.getMinute()),
                    lat(bus), lng(bus), pickup[5], pickup[2], arriving ? "Arrival" : "Departure"));
        }
        return out.toString();
    }

    /** A node per bus of the company (of the given bus, unless it is "0"), with its distance to the pickup it heads for. */
    private String busLocations(String companyId, String busId) {
        StringBuilder out = new StringBuilder();
        for (String[] bus : buses) {
            if (!companyId.equals(company[1]) || !(busId.equals("0") || busId.equals(bus[1]))) {
                continue;
            }
            String[] pickup = pickups.get(headsFor(bus));
            out.append("<BusLocation>").append(element("ID", bus[1])).append(element("TID", bus[2]))
                    .append(element("LD_Latitude", bus[4])).append(element("LD_Longitude", bus[5]))
                    .append(element("CM_CompanyID", company[1])).append(element("CM_CompanyName", company[2]))
                    .append(element("RefreshInterval", company[3])).append(element("BM_BusID", bus[3]))
                    .append(element("PM_PickupName", pickup[2])).append(element("PM_Latitude", pickup[3]))
                    .append(element("PM_Longitude", pickup[4]))
                    .append(element("distance", String.valueOf(Math.round(meters(lat(bus), lng(bus), lat(pickup), lng(pickup))))))
                    .append(element("PM_PickupID", pickup[1])).append(element("AudioLink", pickup[6])).append("</BusLocation>");
        }
        return out.toString();
    }

    private String mapDetail(String header, String detail, String letter, String actualTime, double latitude, double longitude,
            String scheduleTime, String location, String reachStatus) {
        return "<MAPDetail>" + element("HeaderDetail", header) + element("Detail", detail) + element("letter", letter)
                + element("ActualTime", actualTime) + element("Latitude", String.valueOf(latitude))
                + element("Longitude", String.valueOf(longitude)) + element("ScheduleTime", scheduleTime)
                + element("Location", location) + element("ReachStatus", reachStatus) + "</MAPDetail>";
    }

    private int headsFor(String[] bus) {
        for (int i = 0; i < pickups.size(); i++) {
            if (pickups.get(i)[1].equals(bus[6])) {
                return i;
            }
        }
        throw new IllegalStateException("bus " + bus[1] + " heads for no pickup of the route");
    }

    private static double lat(String[] row) {
        return Double.parseDouble(row[row[0].equals("bus") ? 4 : 3]);
    }

    private static double lng(String[] row) {
        return Double.parseDouble(row[row[0].equals("bus") ? 5 : 4]);
    }

    private static Element firstChild(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        throw new IllegalArgumentException("Empty " + parent.getLocalName());
    }

    private static String text(Element action, String name) {
        NodeList nodes = action.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return nodes.item(0).getTextContent();
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
