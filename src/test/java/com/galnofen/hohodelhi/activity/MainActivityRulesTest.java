/*
 * Checks narrow rules behind the main screen one at a time. It covers how the arrival task turns
 * MAPDetail nodes with missing children into marker titles, and when no announcement player
 * appears. It also checks how sortByValue orders a map, what RouteParser reads from a directions
 * JSON, and that BusDatabase keeps a played-audio record until it is deleted. Each test asserts
 * only on what can be seen: marker titles, view visibility, the fake service's request log, or
 * returned values.
 */
package com.galnofen.hohodelhi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galnofen.hohodelhi.R;
import com.galnofen.hohodelhi.util.RouteParser;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import app.bus.data.db.BusDatabase;

/** The rules the main screen's jobs rest on. */
public class MainActivityRulesTest extends DeviceTestBase {

    @Test
    public void arrivalNodesWithMissingChildrenGiveOnlyTheMarkersTheyCan() throws Exception {
        // ServerSocket(0) binds a free port, and try-with-resources closes it again, so the URL
        // points at a port with no listener and any request to it is refused. The property is set
        // before launch().
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("hohodelhi.service.url", "http://127.0.0.1:" + closed.getLocalPort() + "/service.asmx");
        }
        MainActivity activity = launch();
        // "activity.new" builds the inner task on this activity instance. Calling onPostExecute
        // directly feeds it a hand-built XML answer without any background fetch.
        activity.new BusArrivalTask("GetNextArrivalBusesList").onPostExecute("<r>"
                // no actual time: an arriving vehicle without the route separator
                + "<MAPDetail><Detail>A</Detail><letter>V</letter><Latitude>28.6</Latitude><Longitude>77.2</Longitude>"
                + "<ReachStatus>Arrival</ReachStatus></MAPDetail>"
                // no latitude: no marker
                + "<MAPDetail><Detail>B</Detail><letter>V</letter><ActualTime>10:00</ActualTime><Longitude>77.2</Longitude>"
                + "<ReachStatus>Arrival</ReachStatus></MAPDetail>"
                // no reach status
                + "<MAPDetail><Detail>C</Detail><letter> v </letter><ActualTime>10:05</ActualTime><Latitude>28.61</Latitude>"
                + "<Longitude>77.21</Longitude></MAPDetail>"
                // a departure, then an unknown letter: the last node hides the previous journey
                + "<MAPDetail><Detail>D</Detail><letter>V</letter><Latitude>28.62</Latitude><Longitude>77.22</Longitude>"
                + "<ReachStatus>Departure</ReachStatus></MAPDetail>"
                + "<MAPDetail><Detail>E</Detail><letter>X</letter><Latitude>28.63</Latitude><Longitude>77.23</Longitude></MAPDetail>"
                + "</r>");
        // Trace: A arrives with no actual time and gets a single-colon title. B has no latitude,
        // so it gets no marker. C has no reach status and its letter is padded with spaces, yet it
        // still counts. D is a departure and gets the "::" previous title. E's letter X gives
        // nothing. The order of titles follows the order of the nodes.
        assertEquals(List.of("Nearest vehicle : A", "Nearest vehicle : C", "Previous nearest vehicle :: D"), titles(activity));
        // The panel is expected to be GONE even though a Departure node (D) was parsed, because
        // another node follows it.
        assertEquals(View.GONE, activity.findViewById(R.id.txtPreviousJourney).getVisibility());
    }

    /**
     * Each case expects the player to stay hidden, once because of the pickup distance and once
     * because of the 500 m radius.
     */
    @Test
    public void noAnnouncementBeyond500mOrWhenTheBusIsOver1000FromItsPickup() throws Exception {
        // bus DL1PC 4103 itself: within 500 m, but 6 km from the pickup it heads for
        MainActivity nearFarBus = launchAt(28.5700, 77.2200);
        // Shows that the poll was actually made, so the hidden player is a decision and not a poll
        // that never ran.
        assertTrue(busService.requests.contains("GetBusNearestToPickupList"));
        assertEquals(View.GONE, nearFarBus.findViewById(R.id.playerView).getVisibility());
        // Tears down the first activity before launching the second, so only one main screen is
        // running during the second check.
        controller.pause().stop().destroy();
        // Red Fort: the nearest bus is about 1 km away
        MainActivity farFromBuses = launchAt(28.6560, 77.2400);
        assertEquals(View.GONE, farFromBuses.findViewById(R.id.playerView).getVisibility());
    }

    @Test
    public void sortByValueOrdersAscendingAndKeepsTiesInOrder() {
        // LinkedHashMap fixes the insertion order a, b, c, d, which makes the tie between a and c
        // testable.
        Map<String, Double> distances = new LinkedHashMap<>();
        distances.put("a", 3.0);
        distances.put("b", 1.0);
        distances.put("c", 3.0);
        distances.put("d", 2.0);
        // Trace: b=1.0, d=2.0, then a=3.0 before c=3.0, because a was inserted first and equal
        // values keep their input order.
        assertEquals(List.of("b", "d", "a", "c"), new ArrayList<>(MainActivity.sortByValue(distances).keySet()));
        // An empty input is expected to give an empty map, not null or an exception.
        assertTrue(MainActivity.sortByValue(new HashMap<String, Double>()).isEmpty());
    }

    @Test
    public void routeParserReadsStatusAndEachRoutesDistanceAndDuration() throws Exception {
        RouteParser parser = new RouteParser();
        // getStatus is expected to return the top-level "status" string even when the routes array
        // is empty.
        assertEquals("ZERO_RESULTS", parser.getStatus(new JSONObject("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}")));
        List<List<HashMap<String, String>>> routes = parser.parseDirections(new JSONObject("{\"status\":\"OK\",\"routes\":["
                + "{\"legs\":[{\"distance\":{\"text\":\"4.2 km\"},\"duration\":{\"text\":\"13 mins\"}}]},"
                + "{\"legs\":[{\"distance\":{\"text\":\"5 km\"},\"duration\":{\"text\":\"15 mins\"}}]}]}"));
        // One list per element of "routes", so the two route objects give 2.
        assertEquals(2, routes.size());
        assertEquals("4.2 km", routes.get(0).get(0).get("distance"));
        // Within each route's list, the distance map sits at index 0 and the duration map at index
        // 1. So route 1, index 1 gives the second route's "15 mins".
        assertEquals("15 mins", routes.get(1).get(1).get("duration"));
    }

    @Test
    public void busDatabaseKeepsPlayedRecordsUntilDeleted() {
        // A new BusDatabase is made for each call, so the record must live in the stored database
        // and not in one instance. The key "7" starts absent.
        assertNull(new BusDatabase(app).getPlayedAudio("7"));
        new BusDatabase(app).savePlayedAudio("7", "7");
        assertEquals("7", new BusDatabase(app).getPlayedAudio("7"));
        new BusDatabase(app).deletePlayedAudio("7");
        assertNull(new BusDatabase(app).getPlayedAudio("7"));
    }
}
