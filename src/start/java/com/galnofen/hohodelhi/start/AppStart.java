/*
 * Runs the app as a single JUnit test under Robolectric. main passes its arguments through a
 * system property, runs the Device test, prints any failure traces and exits. The test starts both
 * stubs and points ServiceConfig's two addresses at them through system properties. It grants
 * permissions, launches MainActivity, feeds one GPS fix and advances the main looper. It then
 * prints the title, markers, previous journey, dialog, toast, snackbar, started activities and
 * player state in that order, and stops the stubs.
 */
package com.galnofen.hohodelhi.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;


import com.galnofen.hohodelhi.R;
import com.galnofen.hohodelhi.activity.MainActivity;
import com.google.android.gms.maps.model.Marker;

import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.BusServiceStub;
import stubs.DirectionsStub;

/**
 * The start: runs the two server replacements of stubs/ and the app in Robolectric, its host, as a
 * device would (permissions granted, a location fix from the command line), then prints what the
 * screen shows. Arguments: latitude, longitude and, optionally, another bus service address.
 */
public class AppStart {
    public static void main(String[] arguments) {
        // Robolectric loads the device's classes apart from this one: the arguments go as a setting.
        System.setProperty("start.args", String.join(" ", arguments));
        // JUnitCore honours Device's RunWith, so the test body runs inside Robolectric's
        // environment.
        Result result = JUnitCore.runClasses(Device.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Any failure, including one during setup, makes the exit code 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        @Test
        public void run() throws Exception {
            // The joined arguments are split back on single spaces, so at least latitude and
            // longitude must be given or args[1] throws.
            String[] args = System.getProperty("start.args").trim().split(" ");
            // The relative path resolves against the working directory, so the program runs from
            // the project root.
            BusServiceStub busService = new BusServiceStub(Paths.get("stubs/servers/route.txt"));
            DirectionsStub directions = new DirectionsStub();
            // Set before the activity exists so its first request uses it; a non-empty third
            // argument replaces only the bus service address, while the directions service stays
            // on its stub and the bus stub still runs.
            System.setProperty("hohodelhi.service.url", args.length > 2 && !args[2].isEmpty() ? args[2] : busService.url());
            System.setProperty("hohodelhi.directions.url", directions.url());
            // Robolectric's media player plays only what it knows the length of: each link lasts a minute.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            Application application = RuntimeEnvironment.getApplication();
            // Granted before launch so the activity finds them at startup.
            shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            LocationManager locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
            // The GPS provider is enabled so that the simulated fix below is delivered.
            shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 1000 ms of device time, ten looper steps, lets the launch settle before the fix
            // arrives.
            runFor(1000);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(args[0]));
            fix.setLongitude(Double.parseDouble(args[1]));
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            // Both the wall-clock time and the elapsed realtime come from the current clocks, so
            // the fix carries the device's present time.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // 10000 ms is 100 steps, each with a 20 ms real sleep, about two real seconds for the
            // stub replies to arrive and be shown.
            runFor(10000);

            System.out.println("title: " + text(activity, R.id.txtTitle));
            ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.GoogleMap).getView();
            for (int i = 0; i < map.getChildCount(); i++) {
                View child = map.getChildAt(i);
                // A marker appears as an ImageView child of the map fragment's view whose tag
                // holds the Marker; other children are skipped.
                if (child instanceof ImageView) {
                    Marker marker = (Marker) child.getTag();
                    System.out.println("marker: " + marker.getTitle() + " at " + marker.getPosition()
                            + (marker.getSnippet() == null ? "" : "\n    " + marker.getSnippet().replace("\n", "\n    ")));
                }
            }
            if (activity.findViewById(R.id.txtPreviousJourney).getVisibility() == View.VISIBLE) {
                System.out.println("previous journey: " + text(activity, R.id.txtPreviousJourney));
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The latest dialog may already be dismissed, so only a showing one is printed.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getMessage());
            }
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            // A null view means no snackbar is in the hierarchy.
            if (snackbar != null) {
                System.out.println("snackbar: " + snackbar.getText() + " ["
                        + text(activity, com.google.android.material.R.id.snackbar_action) + "]");
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Each call takes the next started intent off the queue, so every started activity is
            // printed once, in order.
            while (started != null) {
                System.out.println("started: " + started.getComponent());
                started = shadowOf(activity).getNextStartedActivity();
            }
            // When the player is shown, this prints the elapsed and total time and the seek bar's
            // progress over its maximum.
            if (activity.findViewById(R.id.playerView).getVisibility() == View.VISIBLE) {
                SeekBar seekBar = activity.findViewById(R.id.seekBar);
                System.out.println("player: playing " + text(activity, R.id.txtCurrentDuration) + " of "
                        + text(activity, R.id.txtDuration) + ", seek bar " + seekBar.getProgress() + "/" + seekBar.getMax());
            } else {
                System.out.println("player: hidden");
            }
            busService.stop();
            directions.stop();
        }
    }

    private static String text(MainActivity activity, int id) {
        // The id must name a TextView present in the activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper for the given time of the device's clock, letting background work finish. */
    static void runFor(long millis) throws InterruptedException {
        // A 20 ms real sleep lets other threads run before each 100 ms of looper time; millis
        // rounds up to a whole step, so 250 runs three steps, 300 ms.
        for (long step = 0; step < millis; step += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
