/*
 * A base class for Robolectric tests of MainActivity. Before each test it starts the bus service
 * and directions stubs and points ServiceConfig's addresses at them. It also gives every media
 * source a one-minute length, enables GPS and grants phone and storage permissions. Location is
 * granted only by launchAt, so launch alone starts the app without it. Both stubs are stopped
 * after each test. Helpers advance the main looper in 100 ms steps and read markers from the
 * ImageView children of the map fragment's view.
 */
package com.galnofen.hohodelhi.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galnofen.hohodelhi.R;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.BusServiceStub;
import stubs.DirectionsStub;

/** The device the tests run the app on: the server replacements, permissions, location fixes. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    /**
     * Location is kept apart from the phone and storage group so a test can choose whether
     * location is granted.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    static final String[] PHONE_AND_STORAGE = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
    BusServiceStub busService;
    DirectionsStub directions;
    Application app;
    LocationManager locationManager;
    /**
     * Set by launch; null before the first launch.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void startDevice() throws Exception {
        busService = new BusServiceStub(Paths.get("stubs/servers/route.txt"));
        directions = new DirectionsStub();
        System.setProperty("hohodelhi.service.url", busService.url());
        System.setProperty("hohodelhi.directions.url", directions.url());
        // Each media source reports a 60000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location is deliberately not granted here.
        shadowOf(app).grantPermissions(PHONE_AND_STORAGE);
    }

    @After
    public void stopDevice() {
        busService.stop();
        directions.stop();
    }

    MainActivity launch() throws InterruptedException {
        // setup() drives create, start and resume and makes the activity visible, then 500 ms of
        // device time, five steps, lets the first work settle.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        run(500);
        return controller.get();
    }

    /** Launches with location granted and gives a fix at the point. */
    MainActivity launchAt(double latitude, double longitude) throws InterruptedException {
        // Granting before launch means the activity already holds the permission when it is
        // created.
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = launch();
        fix(latitude, longitude);
        // 2000 ms is 20 steps, about half a real second, for the stub replies to be processed.
        run(2000);
        return activity;
    }

    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Unlike AppStart's fix, no accuracy is set.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    /** Runs the main looper for this much device time, letting background work finish. */
    static void run(long millis) throws InterruptedException {
        for (long step = 0; step < millis; step += 100) {
            // The 25 ms real sleep lets the stub servers and background threads run between looper
            // advances; millis rounds up, so 150 runs two steps.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    ViewGroup mapView(MainActivity activity) {
        return (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.GoogleMap).getView();
    }

    List<Marker> markers(MainActivity activity) {
        List<Marker> markers = new ArrayList<>();
        ViewGroup map = mapView(activity);
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i) instanceof ImageView) {
                // The tag is cast to Marker, as in markerView.
                markers.add((Marker) map.getChildAt(i).getTag());
            }
        }
        return markers;
    }

    List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers(activity)) {
            // Titles come in the map view's child order.
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The view of the first marker whose title starts so, as a finger would find it. */
    View markerView(MainActivity activity, String title) {
        ViewGroup map = mapView(activity);
        for (int i = 0; i < map.getChildCount(); i++) {
            View child = map.getChildAt(i);
            // A prefix match in child order: for "Bus", whichever of "Bus 7" or "Bus 12" comes
            // first is returned.
            if (child instanceof ImageView && ((Marker) child.getTag()).getTitle().startsWith(title)) {
                return child;
            }
        }
        // The message lists every title present, to show what the map held.
        throw new AssertionError("no marker " + title + " in " + titles(activity));
    }
}
