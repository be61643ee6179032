/*
 * Checks SoapRequestBuilder's envelopes and ApiClient's failure handling. The first test checks
 * escaping of the five XML special characters, the SOAP 1.2 or 1.1 namespace for each request, and
 * the text form of doubles. The second calls the bus stub with a good and a truncated envelope,
 * then a port that was just closed. It expects "" for each failure and an empty document from
 * parsing "".
 */
package app.api.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.api.config.ServiceConfig;

import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.Test;

import stubs.BusServiceStub;

public class SoapApiTest {
    private final SoapRequestBuilder builder = new SoapRequestBuilder();

    @Test
    public void requestsEscapeTheirStringsInTheirEnvelope() {
        // A null FCM id appears in the envelope as the literal text null.
        String fcm = builder.insertFcmIdRequest(35, "a&b<c>\"d'", null);
        assertTrue(fcm.contains("xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""));
        assertTrue(fcm.contains("<gps:AndroidID>a&amp;b&lt;c&gt;&quot;d&apos;</gps:AndroidID><gps:CompanyID>35</gps:CompanyID>"
                + "<gps:FcmID>null</gps:FcmID>"));
        String version = builder.checkVersionInfoRequest("id<1>", "1.0&beta", 3, 2);
        assertTrue(version.contains("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""));
        assertTrue(version.contains("<checkVersionInfo xmlns=\"" + ServiceConfig.SERVICE_NAMESPACE + "\"><android_id>id&lt;1&gt;"
                + "</android_id><version_name>1.0&amp;beta</version_name><version_code>3</version_code>"
                + "<update_severity>2</update_severity><AppName>hohodelhi</AppName></checkVersionInfo>"));
        // Doubles keep Java's default text form, so 1.0E-4 stays in exponent form rather than
        // becoming fixed decimals.
        assertTrue(builder.getNextArrivalBusesRequest(28.5, 1.0E-4)
                .contains("<OWN_Latitude>28.5</OWN_Latitude><OWN_Longitude>1.0E-4</OWN_Longitude>"));
    }

    @Test
    public void callServiceGivesEmptyOnFailure() throws Exception {
        BusServiceStub service = new BusServiceStub(Paths.get("stubs/servers/route.txt"));
        ApiClient client = new ApiClient();
        try {
            System.setProperty("hohodelhi.service.url", service.url());
            // A good request to the stub returns a body containing MAPDetail.
            assertTrue(client.callService("GetNextArrivalBusesList", builder.getNextArrivalBusesRequest(28.6, 77.2)).contains("<MAPDetail>"));
            // A truncated envelope must also yield "" instead of an exception.
            assertEquals("", client.callService("GetNextArrivalBusesList", "<soap:Envelope"));
        } finally {
            service.stop();
        }
        // Port 0 binds a free port, and closing the socket leaves nothing listening there, so the
        // next connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("hohodelhi.service.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        assertEquals("", client.callService("GetNextArrivalBusesList", builder.getNextArrivalBusesRequest(28.6, 77.2)));
        // Parsing "" gives an empty document, so the element count is zero.
        assertEquals(0, client.parseXml("").getElementsByTagName("MAPDetail").getLength());
    }
}
