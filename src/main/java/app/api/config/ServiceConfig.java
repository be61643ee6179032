package app.api.config;

public class ServiceConfig {
    public static final String SERVICE_NAMESPACE = "http://api.bus-operator.example/app-api/service/";

    /**
     * The SOAP service's address; the system property hohodelhi.service.url points it elsewhere.
     */
    public static String serviceUrl() {
        return System.getProperty("hohodelhi.service.url", "https://api.bus-operator.example/app-api/service.asmx");
    }

    /**
     * The directions service's address, ending in "/"; the system property hohodelhi.directions.url
     * points it elsewhere.
     */
    public static String directionsUrl() {
        return System.getProperty("hohodelhi.directions.url", "https://maps.googleapis.com/maps/api/directions/");
    }
}
