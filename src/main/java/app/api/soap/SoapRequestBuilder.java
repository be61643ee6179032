/*
 * Builds SOAP request XML strings for a bus-tracking web service. Each request method assembles
 * one operation element from its arguments, escaping string values, and hands it to one of two
 * wrappers: a SOAP 1.1 envelope for operations under the configured namespace (or a fixed one for
 * exception reports), or a SOAP 1.2 envelope that binds the gps prefix for gps-prefixed
 * operations. The only state is the namespace, read from ServiceConfig once at construction, so
 * one builder can produce any number of requests.
 */
package app.api.soap;

import app.api.config.ServiceConfig;

public class SoapRequestBuilder {
    /**
     * Read once in the constructor; used as the default xmlns by the location and version
     * operations, but not by the gps operations or insertException.
     */
    private String namespace;

    public SoapRequestBuilder() {
        this.namespace = ServiceConfig.SERVICE_NAMESPACE;
    }

    /**
     * SOAP 1.1 envelope (schemas.xmlsoap.org namespace) with xsi and xsd declared; body is
     * inserted verbatim, so it must already be well-formed and escaped.
     */
    public String wrapInEnvelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /**
     * SOAP 1.2 envelope that also binds the gps prefix; bodies passed here must use gps: elements
     * or declare their own namespace.
     */
    public String wrapInGpsEnvelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:gps=\"http://gps.tracking-provider.example/\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    /**
     * Coordinates are written with Java's double-to-string conversion, e.g. 28.6 becomes "28.6",
     * while magnitudes below 0.001 come out in exponent form such as "1.0E-4"; CompanyID and
     * PickupPoint are fixed.
     */
    public String getNextArrivalBusesRequest(double latitude, double longitude) {
        String body = "<GetNextArrivalBusesList xmlns=\"" + this.namespace + "\"><CompanyID>35</CompanyID><OWN_Latitude>" + latitude + "</OWN_Latitude><OWN_Longitude>" + longitude + "</OWN_Longitude><PickupPoint>0</PickupPoint></GetNextArrivalBusesList>";
        return wrapInEnvelope(body);
    }

    /**
     * Only the two strings are escaped; the int values are written as plain decimal digits and
     * AppName is fixed.
     */
    public String checkVersionInfoRequest(String androidId, String versionName, int versionCode, int updateSeverity) {
        String body = "<checkVersionInfo xmlns=\"" + this.namespace + "\"><android_id>" + escapeXml(androidId) + "</android_id><version_name>" + escapeXml(versionName) + "</version_name><version_code>" + versionCode + "</version_code><update_severity>" + updateSeverity + "</update_severity><AppName>hohodelhi</AppName></checkVersionInfo>";
        return wrapInEnvelope(body);
    }

    public String insertFcmIdRequest(int companyId, String androidId, String fcmId) {
        String body = "<gps:InsertFcmIdForHoho><gps:AndroidID>" + escapeXml(androidId) + "</gps:AndroidID><gps:CompanyID>" + companyId + "</gps:CompanyID><gps:FcmID>" + escapeXml(fcmId) + "</gps:FcmID></gps:InsertFcmIdForHoho>";
        return wrapInGpsEnvelope(body);
    }

    /**
     * Unlike insertFcmIdRequest, the company ID arrives as a string here and so passes through
     * escapeXml.
     */
    public String getBusNearestToPickupRequest(String companyId, String busId) {
        String body = "<gps:GetBusNearestToPickupList><gps:BusId>" + escapeXml(busId) + "</gps:BusId><gps:CompanyID>" + escapeXml(companyId) + "</gps:CompanyID></gps:GetBusNearestToPickupList>";
        return wrapInGpsEnvelope(body);
    }

    public String insertExceptionRequest(String appName, String appVersion, String dateTime, String publicIp, String androidId, String activityName, String username, String exceptionStack, String deviceInfo) {
        // This operation uses its own fixed namespace instead of the configured one.
        String exStart = "<insertException xmlns=\"http://api.bus-operator.example/app-api/service/\">";
        String exEnd = "</insertException>";
        // Each string is escaped separately; a null argument yields the text "null" inside its
        // element, since Java string concatenation renders null that way.
        String body = exStart + "<app_name>" + escapeXml(appName) + "</app_name><app_version>" + escapeXml(appVersion) + "</app_version><exception_datetime>" + escapeXml(dateTime) + "</exception_datetime><public_ip>" + escapeXml(publicIp) + "</public_ip><android_id>" + escapeXml(androidId) + "</android_id><activity_name>" + escapeXml(activityName) + "</activity_name><username>" + escapeXml(username) + "</username><exception_stack>" + escapeXml(exceptionStack) + "</exception_stack><device_info>" + escapeXml(deviceInfo) + "</device_info>" + exEnd;
        return wrapInEnvelope(body);
    }

    // Escapes XML special characters in values placed into request bodies; null stays null
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        // "&" is replaced first; done later, it would turn the "&lt;" made from "<" into
        // "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

}
