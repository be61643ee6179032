/*
 * Haversine helpers: haversine(x) is sin²(x/2), the central-angle haversine combines latitudes and
 * longitude difference, and the inverse recovers 2·asin(√h).
 */
package app.geo.distance;

class HaversineMath {
    static double inverseHaversine(double h) {
        return Math.asin(Math.sqrt(h)) * 2.0d;
    }

    static double haversineOfCentralAngle(double lat1, double lat2, double deltaLon) {
        return haversine(lat1 - lat2) + (haversine(deltaLon) * Math.cos(lat1) * Math.cos(lat2));
    }

    static double haversine(double angle) {
        double sinHalf = Math.sin(angle * 0.5d);
        return sinHalf * sinHalf;
    }
}
