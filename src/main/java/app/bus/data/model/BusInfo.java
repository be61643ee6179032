/*
 * A mutable holder for one bus entry: its position, trip and company identifiers, refresh
 * interval, pickup stop name and coordinates, distance and audio link. Fields start at null or
 * zero and are filled through setters. Only id, the two bus coordinates, distance and audio link
 * have getters; the other values are stored but cannot be read back through this class.
 */
package app.bus.data.model;

/**
 * One bus of the nearest-bus list, as parseBusList reads it from a BusLocation node.
 */
public class BusInfo {
    /**
     * Kept apart from busId; each is set by its own setter.
     */
    private String id;
    private String tripId;
    /**
     * The bus's own position, separate from the pickup coordinates below.
     */
    private double latitude;
    private double longitude;
    private String companyId;
    private String companyName;
    private int refreshInterval;
    private String busId;
    private String pickupName;
    private double pickupLatitude;
    private double pickupLongitude;
    /**
     * Stays 0.0 until setDistance is called.
     */
    private double distance;
    private String pickupId;
    /**
     * Null until set, so getAudioLink can return null.
     */
    private String audioLink;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setBusId(String busId) {
        this.busId = busId;
    }

    public void setPickupName(String pickupName) {
        this.pickupName = pickupName;
    }

    public void setPickupLatitude(double pickupLatitude) {
        this.pickupLatitude = pickupLatitude;
    }

    public void setPickupLongitude(double pickupLongitude) {
        this.pickupLongitude = pickupLongitude;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setPickupId(String pickupId) {
        this.pickupId = pickupId;
    }

    public String getAudioLink() {
        return audioLink;
    }

    public void setAudioLink(String audioLink) {
        this.audioLink = audioLink;
    }
}
