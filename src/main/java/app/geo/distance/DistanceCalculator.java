/*
 * Computes the great-circle distance in meters between two LatLng points on a spherical Earth:
 * degrees become radians, the haversine helpers give the central angle, and that angle is scaled
 * by the radius.
 */
package app.geo.distance;

import com.google.android.gms.maps.model.LatLng;

public class DistanceCalculator {
    // Mean Earth radius in meters
    private static final double EARTH_RADIUS = 6371009.0d;
    /**
     * Example: points one degree of latitude apart give about 0.017453 rad, times the radius is
     * about 111,195 m.
     */
    public static double distanceMeters(LatLng fromPoint, LatLng toPoint) {
        return angleBetween(fromPoint, toPoint) * EARTH_RADIUS;
    }
    static double angleBetween(LatLng point1, LatLng point2) {
        return angleBetweenRadians(Math.toRadians(point1.latitude), Math.toRadians(point1.longitude), Math.toRadians(point2.latitude), Math.toRadians(point2.longitude));
    }
    private static double angleBetweenRadians(double latRadians1, double lngRadians1, double latRadians2, double lngRadians2) {
        return HaversineMath.inverseHaversine(HaversineMath.haversineOfCentralAngle(latRadians1, latRadians2, lngRadians1 - lngRadians2));
    }
}
