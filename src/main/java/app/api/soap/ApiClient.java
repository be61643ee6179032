/*
 * Sends a SOAP envelope to the address ServiceConfig gives at call time and turns the reply into a
 * DOM document. It picks SOAP 1.2 or 1.1 headers from the envelope's own text. Neither step throws
 * on a bad exchange: callService falls back to an empty body and parseXml to an empty document. So
 * parseXml(callService(...)) simply finds no elements when something failed.
 */
package app.api.soap;

import app.api.config.ServiceConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class ApiClient {

    /**
     * Posts the envelope to the service and returns the response body, or "" on any failure.
     * SOAP 1.2 envelopes go as application/soap+xml; SOAP 1.1 ones carry a SOAPAction header.
     */
    public String callService(String action, String envelope) {
        HttpURLConnection connection = null;
        try {
            // The address is read on every call, so changing the system property affects the next
            // request.
            connection = (HttpURLConnection) new URL(ServiceConfig.serviceUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The version is detected by a plain substring search for the 1.2 namespace; any other
            // envelope gets the 1.1 headers.
            if (envelope.contains("http://www.w3.org/2003/05/soap-envelope")) {
                connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                // For action insertException the header is the namespace followed by
                // insertException, wrapped in double quotes.
                connection.setRequestProperty("SOAPAction", "\"" + ServiceConfig.SERVICE_NAMESPACE + action + "\"");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 returns "" without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, read);
                }
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                // Running in finally, the disconnect happens on success, on a non-200 reply and
                // after an exception.
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a response into a DOM document; an unreadable one gives an empty document.
     */
    public Document parseXml(String xml) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            try {
                return builder.parse(new InputSource(new StringReader(xml)));
            } catch (Exception e) {
                e.printStackTrace();
                // Input such as "" fails to parse and yields a document with no root, so
                // getElementsByTagName returns nothing.
                return builder.newDocument();
            }
        } catch (Exception e) {
            // Only a failure to create the builder escapes, wrapped as unchecked.
            throw new IllegalStateException(e);
        }
    }
}
