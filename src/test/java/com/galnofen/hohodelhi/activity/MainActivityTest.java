/*
 * Drives the main screen end to end, one job per test: launch and push-token registration, the
 * permission and GPS-settings dialogs, arrivals after the first fix, and reload. It also covers
 * lost connection, marker taps, the nearby-bus announcement player, polling across the lifecycle,
 * crash reports and the internet-error screen. Tests launch MainActivity through the inherited
 * helpers and advance time with run(ms). They then read results from views, Robolectric shadows,
 * BusDatabase tables, or the fake bus service's request log and stored data. Expected names, ETAs
 * and distances depend on what busService answers for the two fixed positions declared below.
 * Tests that redirect the service URL set the system property before launching.
 */
package com.galnofen.hohodelhi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnofen.hohodelhi.R;
import com.galnofen.hohodelhi.util.CrashReporter;
import com.galnofen.hohodelhi.util.LocationService;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import app.bus.data.db.BusDatabase;

/** One test a job of the main screen, run as the app joins its parts. */
public class MainActivityTest extends DeviceTestBase {
    /**
     * Index 0 is latitude and index 1 is longitude, in degrees, matching how launchAt receives
     * them.
     */
    static final double[] INDIA_GATE = {28.6139, 77.2295};
    static final double[] RED_FORT = {28.6560, 77.2400};

    @Test
    public void launchShowsTheScreenAndRegistersThePushToken() throws Exception {
        MainActivity activity = launch();
        assertEquals("HoHo Delhi", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.playerView).getVisibility());
        // After launch, the default handler for uncaught exceptions is expected to be a
        // CrashReporter, which the crash-report test relies on.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The fake service stores tokens keyed by Android ID. String.valueOf turns a null ID into
        // "null", so the lookup still runs.
        assertEquals(token, busService.fcmIds.get(String.valueOf(androidId)));
        // The same token must also be stored locally in the fcm_token table. try-with-resources
        // closes the cursor.
        try (Cursor cursor = new BusDatabase(app).getReadableDatabase().rawQuery("SELECT token FROM fcm_token", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(token, cursor.getString(0));
        }
    }

    @Test
    public void deniedLocationShowsRationaleWhoseOkAsksAgain() throws Exception {
        // Telling the shadow that a rationale should be shown makes denial lead to the rationale
        // dialog and not end silently.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // 510 is the request code the screen uses for the location permission request.
        assertEquals(510, asked.requestCode);
        // Both location permissions are denied together.
        activity.onRequestPermissionsResult(510, LOCATION,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location permissions required for this app", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(510, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void gpsOffOpensLocationSettingsCancelAsksAgainAndOkStartsUpdates() throws Exception {
        // GPS is off but permissions are granted, so launch goes straight to the settings check
        // (request code 1).
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = launch();
        ShadowActivity.IntentSenderRequest opened = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1, opened.requestCode);
        // Cancelling the settings dialog must lead to the explanatory alert.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enable device location to use this feature", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
        // A new IntentSender request after OK shows that the settings dialog was opened again.
        assertNotSame(opened, shadowOf(activity).getLastIntentSenderRequest());
        // OK with the GPS still off opens the update request's dialog (100); OK there registers
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        run(200);
        assertEquals(100, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // GPS is switched on before the result for code 100 is delivered. The listener count is
        // taken just before, so exactly one new registration is expected.
        shadowOf(locationManager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        int listeners = shadowOf(locationManager).getLocationUpdateListeners().size();
        shadowOf(activity).callOnActivityResult(100, Activity.RESULT_OK, null);
        run(200);
        assertEquals(listeners + 1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void firstFixShowsArrivalsAndStartsPolling() throws Exception {
        MainActivity activity = launchAt(INDIA_GATE[0], INDIA_GATE[1]);
        List<String> titles = titles(activity);
        // The list is passed as the failure message so a mismatch shows every title. A single
        // colon marks the first arriving vehicle and "::" marks the other arrivals.
        assertTrue(titles.toString(), titles.containsAll(List.of("Nearest pickup : India Gate", "Your location",
                "Nearest vehicle : DL1PC 4102", "Nearest vehicle :: DL1PC 4101", "Previous nearest vehicle :: DL1PC 4103")));
        // Each marker's view carries its Marker as the tag.
        Marker own = (Marker) markerView(activity, "Your location").getTag();
        assertEquals(INDIA_GATE[0], own.getPosition().latitude, 1e-9);
        // the first arriving bus has its route fetched without a tap
        assertTrue(((Marker) markerView(activity, "Nearest vehicle : DL1PC 4102").getTag()).getSnippet()
                .startsWith("Location : India Gate\nApprox Arrival : 1 min\nApprox Distance : 274 m"));
        List<CameraPosition> camera = new ArrayList<>();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.GoogleMap))
                .getMapAsync(map -> camera.add(map.getCameraPosition()));
        run(100);
        // The camera is expected at latitude 28.612912, not at the user's 28.6139, to within 1e-9.
        assertEquals(28.612912, camera.get(0).target.latitude, 1e-9);
        assertTrue(((TextView) activity.findViewById(R.id.txtPreviousJourney)).getText().toString()
                .startsWith("Previous nearest vehicle : DL1PC 4103\n Location : India Gate"));
        // No alert dialog may be left open after a normal first fix.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(busService.requests.contains("GetBusNearestToPickupList"));
    }

    @Test
    public void reloadWithoutFixToastsAndWithFixLoadsAgain() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity activity = launch();
        activity.findViewById(R.id.ib_reload).performClick();
        // Pressing reload before any fix must only toast the configure-location message.
        assertEquals(activity.getString(R.string.configure_location_validation), ShadowToast.getTextOfLatestToast());
        fix(RED_FORT[0], RED_FORT[1]);
        run(2000);
        // Loads are counted after the first fix, so the reload must add exactly one
        // GetNextArrivalBusesList request.
        int loads = Collections.frequency(busService.requests, "GetNextArrivalBusesList");
        activity.findViewById(R.id.ib_reload).performClick();
        run(2000);
        assertEquals(loads + 1, Collections.frequency(busService.requests, "GetNextArrivalBusesList"));
        // Exactly one Red Fort pickup marker after reloading means the old markers are replaced,
        // not duplicated.
        assertEquals(1, Collections.frequency(titles(activity), "Nearest pickup : Red Fort"));
    }

    @Test
    public void deadServiceShowsConnectionLostWhoseRetryReloads() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("hohodelhi.service.url", "http://127.0.0.1:" + closed.getLocalPort() + "/service.asmx");
        }
        MainActivity activity = launchAt(RED_FORT[0], RED_FORT[1]);
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Connection lost", snackbar.getText().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The URL is restored to the live service before Retry is pressed, so the reload the
        // action triggers can succeed.
        System.setProperty("hohodelhi.service.url", busService.url());
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        run(2000);
        assertTrue(titles(activity).contains("Nearest pickup : Red Fort"));
    }

    @Test
    public void tappingVehicleMarkerShowsItsRouteEta() throws Exception {
        MainActivity activity = launchAt(INDIA_GATE[0], INDIA_GATE[1]);
        View view = markerView(activity, "Nearest vehicle :: DL1PC 4101");
        view.performClick();
        run(1000);
        Marker marker = (Marker) view.getTag();
        // The tap is expected to turn the "::" title into the single-colon form and fill in the
        // route ETA.
        assertEquals("Nearest vehicle : DL1PC 4101", marker.getTitle());
        // The actual time is any HH:MM, because it is not fixed by the test; the schedule time
        // must be 09:45.
        assertTrue(marker.getSnippet(), marker.getSnippet().matches("Location : India Gate\nApprox Arrival : 13 mins\n"
                + "Approx Distance : 4\\.2 km\nActual Time : \\d\\d:\\d\\d\nSchedule Time : 09:45"));
        ViewGroup map = mapView(activity);
        // The info window is expected to be the map view's last child, with the title at child 0
        // and the snippet at child 1.
        LinearLayout window = (LinearLayout) map.getChildAt(map.getChildCount() - 1);
        assertEquals(marker.getTitle(), ((TextView) window.getChildAt(0)).getText().toString());
        assertEquals(marker.getSnippet(), ((TextView) window.getChildAt(1)).getText().toString());
        View pickup = markerView(activity, "Nearest pickup");
        pickup.performClick();
        // Tapping the pickup marker must show its info window too.
        assertTrue(((Marker) pickup.getTag()).isInfoWindowShown());
    }

    @Test
    public void busWithin500mPlaysItsAnnouncementOnce() throws Exception {
        // MediaInfo(3000, 0) gives every clip a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MainActivity activity = launchAt(INDIA_GATE[0], INDIA_GATE[1]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.playerView).getVisibility());
        // 3000 ms is shown as 00:00:03, and the seek bar's max of 3 means it counts whole seconds.
        assertEquals("00:00:03", ((TextView) activity.findViewById(R.id.txtDuration)).getText().toString());
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekBar)).getMax());
        run(2000);
        // After playback starts, "102" is expected to be recorded as played.
        assertEquals("102", new BusDatabase(app).getPlayedAudio("102"));
        int polls = Collections.frequency(busService.requests, "GetBusNearestToPickupList");
        run(7000);
        assertEquals(View.GONE, activity.findViewById(R.id.playerView).getVisibility());
        // Seven seconds after the 3 s clip, the player must be hidden and at least two more polls
        // must have run. A hidden player means the clip was not replayed.
        assertTrue(Collections.frequency(busService.requests, "GetBusNearestToPickupList") > polls + 1);
    }

    @Test
    public void playPauseButtonAndSeekBarControlThePlayer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener collects each player's shadow, so players.get(0) is the first one
        // the screen made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity activity = launchAt(INDIA_GATE[0], INDIA_GATE[1]);
        ShadowMediaPlayer player = players.get(0);
        activity.findViewById(R.id.fab_play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        activity.findViewById(R.id.fab_play_pause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        seekBar.setProgress(120);
        // setProgress alone reports fromUser as false, so the listener is called with true to
        // mimic the user dragging the bar.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 120, true);
        run(2000);
        // Trace: a seek to 120 s plus run(2000) of playback gives about 122000 ms, allowing 100 ms
        // either way.
        assertEquals(122000, player.getCurrentPositionRaw(), 100);
        // the progress goes on past 100 s
        assertEquals(121, seekBar.getProgress());
    }

    @Test
    public void stopHaltsPollingResumeRestartsItAndDestroyCleansUp() throws Exception {
        MainActivity activity = launchAt(RED_FORT[0], RED_FORT[1]);
        controller.pause().stop();
        // run(200) lets any poll already under way finish before the baseline is counted.
        run(200);
        int polls = Collections.frequency(busService.requests, "GetBusNearestToPickupList");
        run(7000);
        assertEquals(polls, Collections.frequency(busService.requests, "GetBusNearestToPickupList"));
        controller.start().resume();
        run(7000);
        assertTrue(Collections.frequency(busService.requests, "GetBusNearestToPickupList") > polls);
        // This record is saved just before destroy, which is then expected to delete it and remove
        // one location listener.
        new BusDatabase(app).savePlayedAudio("101", "101");
        int listeners = shadowOf(locationManager).getLocationUpdateListeners().size();
        controller.pause().stop().destroy();
        run(200);
        assertNull(new BusDatabase(app).getPlayedAudio("101"));
        assertEquals(listeners - 1, shadowOf(locationManager).getLocationUpdateListeners().size());
    }

    @Test
    public void uncaughtExceptionIsReportedToTheService() throws Exception {
        launch();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash for the report");
        });
        thread.start();
        // The uncaught-exception handler runs on the dying thread itself, so join() returns only
        // after the report has been sent.
        thread.join();
        Map<String, String> report = busService.crashReports.get(0);
        assertEquals("Main Activity", report.get("activity_name"));
        assertEquals("HoHo Delhi", report.get("app_name"));
        assertTrue(report.get("exception_stack").contains("crash for the report"));
    }

    @Test
    public void emptyPollAnswerOpensTheInternetErrorScreen() throws Exception {
        MainActivity activity = launchAt(RED_FORT[0], RED_FORT[1]);
        busService.stop();
        // With the service stopped, run(3500) gives the next poll time to come back empty and open
        // the error screen.
        run(3500);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternetErrorActivity.class.getName(), started.getComponent().getClassName());
        InternetErrorActivity screen = Robolectric.buildActivity(InternetErrorActivity.class, started).setup().get();
        // The first child of the content view holds the message text.
        TextView text = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.internet_error), text.getText().toString());
    }
}
