package app.geo.distance;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class DistanceCalculatorTest {

    @Test
    public void measuresGreatCircleMetres() {
        assertEquals(111195, DistanceCalculator.distanceMeters(new LatLng(28, 77), new LatLng(29, 77)), 1);
        // a degree of longitude shrinks with the cosine of the latitude, either way round
        assertEquals(111195 * Math.cos(Math.toRadians(60)), DistanceCalculator.distanceMeters(new LatLng(60, 10), new LatLng(60, 9)), 300);
    }
}
