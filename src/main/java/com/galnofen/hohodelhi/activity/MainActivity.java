/*
 * Shows a map of nearby buses and pickup points fetched from a remote service, and plays an audio
 * clip when the nearest bus comes close. onCreate connects a GoogleApiClient, and its callbacks or
 * the permission results start location updates. Each fix reaches onLocationChanged, which calls
 * loadNearestBuses until the first arrival list is drawn. BusArrivalTask then draws markers from
 * the parallel arrays filled by parseArrivalList and starts BusNearestTask, which repeats every
 * refreshInterval milliseconds on handler. parseBusList picks the nearest bus and may call
 * playAudio, which pauses the polling until the clip ends or fails.
 */
package com.galnofen.hohodelhi.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.galnofen.hohodelhi.R;
import com.galnofen.hohodelhi.util.ActivityTracker;
import com.galnofen.hohodelhi.util.CrashReporter;
import com.galnofen.hohodelhi.util.DragAndDropListener;
import com.galnofen.hohodelhi.util.LocationService;
import com.galnofen.hohodelhi.util.MessageData;
import com.galnofen.hohodelhi.util.PermissionHelper;
import com.galnofen.hohodelhi.util.RouteParser;
import app.api.config.ServiceConfig;
import app.api.soap.ApiClient;
import app.api.soap.SoapRequestBuilder;
import app.bus.data.db.BusDatabase;
import app.bus.data.model.BusInfo;
import app.geo.distance.DistanceCalculator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	private GoogleMap googleMap;
	/**
	 * Parallel arrays rebuilt by parseArrivalList with one slot per MAPDetail node, so index i in
	 * every array describes the same node. BusArrivalTask reads them by a shared index, so their
	 * lengths must stay equal.
	 */
	private String[] headerDetails;
	private String[] details;
	private String[] letters;
	private double[] latitudes;
	private String[] actualTimes;
	private double[] longitudes;
	private String[] scheduleTimes;
	private String[] locations;
	private String[] reachStatuses;

	/**
	 * Passed to the Play services error dialog in checkPlayServices; onActivityResult has no case
	 * for this code, so that dialog's result is not acted on.
	 */
	private int resolutionRequestCode = 502;
	private FusedLocationProviderClient fusedLocationClient;
	private SettingsClient settingsClient;
	private LocationSettingsRequest settingsRequest;
	private LocationCallback locationCallback;
	private PermissionHelper permissionHelper;
	private RelativeLayout mainLayout;
	/**
	 * Assigned in onCreate and used only to ask whether the GPS provider is enabled, which decides
	 * between setupLocationServices and enableLocationSettings.
	 */
	LocationManager locationManager;
	private TextView titleText, previousJourneyText;
	private ImageButton reloadButton;
	/**
	 * Latest fix, written by both the fused client callback and the GoogleApiClient
	 * LocationListener. It is the route origin when no pickup marker exists, and parseBusList
	 * measures bus distances from it, so it must be set before any bus list is parsed.
	 */
	private Location currentLocation;
	/**
	 * Last marker drawn for a "P" entry. When present it is preferred over currentLocation as the
	 * second point of every route request.
	 */
	private Marker pickupMarker;
	/**
	 * Shared by loadNearestBuses, BusArrivalTask and BusNearestTask; loadNearestBuses dismisses
	 * and replaces it, so the field may point to a newer dialog than the one a task showed.
	 */
	private ProgressDialog progressDialog;

	private ConstraintLayout playerLayout;
	private ProgressBar playerProgress;
	private ImageButton playButton, pauseButton;
	private FloatingActionButton playPauseButton;
	private SeekBar seekBar;
	private TextView currentDurationText, totalDurationText;

	private MediaPlayer mediaPlayer;
	/**
	 * Bound to the main looper like handler, but used only for the seek bar ticks. playAudio
	 * clears every callback on handler to pause bus polling, and keeping the ticks on a separate
	 * handler leaves them untouched.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private Handler handler;
	private Runnable progressRunnable;
	/**
	 * Duration divided by 100, in milliseconds, used as the delay before the first progress tick.
	 * Example: a 120000 ms clip gives a 1200 ms first delay, after which the runnable repeats
	 * every 1000 ms.
	 */
	private int progressStep;
	private int duration;

	SoapRequestBuilder requestBuilder = new SoapRequestBuilder();
	ApiClient serviceClient = new ApiClient();
	GoogleApiClient apiClient;
	LocationRequest locationRequest;
	String androidId;
	private String distanceText = "", etaText = "";

	/**
	 * True until the first GetBusNearestToPickupList response arrives. While true, BusNearestTask
	 * shows a progress dialog and starts the polling loop; onResume restarts polling only once it
	 * is false.
	 */
	private boolean firstLoad = true;
	/**
	 * While true every location fix reloads the arrival list. BusArrivalTask sets it false after
	 * drawing the first list, so later fixes only refresh currentLocation.
	 */
	private boolean trackLocation = true;
	private List<BusInfo> busList;

	private String tripId = "";
	private String itemId = "";
	private String companyId = "";
	private String companyName = "";
	private String busId = "";
	private String pickupName = "";
	private Double busLatitude, busLongitude;
	private Double pickupLatitude, pickupLongitude;
	private String pickupId = "";
	/**
	 * Milliseconds between polls. parseBusList overwrites it with each node's RefreshInterval
	 * value, so the last node that carries a parseable value decides the next delay.
	 */
	private int refreshInterval = 2000;
	private BusDatabase busDatabase;
	/**
	 * Not reassigned in this class, so "0" is the bus id sent with each repeating nearest-bus
	 * request; only the one-shot requests in the completion and error listeners send a clip id
	 * instead.
	 */
	private String lastBusId = "0";
	private Double distanceValue;

	private String audioLink = "";

	/**
	 * Starts true, so onResume does not start polling until some path sets it false. It becomes
	 * false whenever no clip is due, a clip was already played, or playback completes or fails.
	 */
	private boolean isAudioPlaying = true;

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {

	}

	/**
	 * Keeps the map for marker drawing. The my-location layer is switched on only when fine
	 * location is already granted, because setMyLocationEnabled throws a SecurityException without
	 * it.
	 */
	@Override
	public void onMapReady(GoogleMap mMap) {
		googleMap = mMap;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(true);

		}

		// Returning null from getInfoWindow keeps the default frame and uses getInfoContents for
		// the inside. The custom contents let the multi-line snippets written by RouteParseTask
		// show in full under the title.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			// Two-line view: bold centered title with the other marker text below it
			@SuppressLint("SetTextI18n")
			@Override
			public View getInfoContents(Marker marker) {
				LinearLayout info = new LinearLayout(MainActivity.this);
				info.setOrientation(LinearLayout.VERTICAL);
				TextView title = new TextView(MainActivity.this);
				title.setTextColor(Color.BLACK);
				title.setGravity(Gravity.CENTER);
				title.setTypeface(null, Typeface.BOLD);
				title.setText(marker.getTitle());
				TextView snippet = new TextView(MainActivity.this);
				snippet.setTextColor(Color.GRAY);
				snippet.setText(marker.getSnippet());

				info.addView(title);
				info.addView(snippet);

				return info;
			}

		});
		// Registers this activity so bus markers can fetch a route when tapped; any exception from
		// the map is swallowed.
		try {
			mMap.setOnMarkerClickListener(this);
		} catch (Exception e) {

		}
	}

	// Stops and releases the given media player
	private void releasePlayer(MediaPlayer player) {
		// Tolerates a null player; an exception from stop or release is only logged.
		if (player != null) {
			try {
				player.stop();
				player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument it receives,
	 * BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener) {

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		builder.setMessage(message)
				.setPositiveButton("OK", clickListener)
				.setNegativeButton("Cancel", clickListener)
				.create().show();

	}

	/**
	 * Requests phone state and storage permissions with request code 1, handled in
	 * onRequestPermissionsResult. It returns true only on API 23 or later when both are already
	 * granted; below API 23 it returns false without asking. The callers shown ignore the return
	 * value.
	 */
	private boolean checkPermissions() {
		int permissionState1 = 0;
		int permissionState2 = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check the SDK version and whether the permission is already
			// granted or not.
			permissionState1 = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_PHONE_STATE);
			permissionState2 = ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE);
			// If permission is not granted add them in listPermissionsNeeded
			// list.
			List<String> listPermissionsNeeded = new ArrayList<>();
			if (permissionState1 != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
			}
			if (permissionState2 != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded
						.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (!listPermissionsNeeded.isEmpty()) {
				// We need to request these permissions.
				ActivityCompat.requestPermissions(
						this,
						listPermissionsNeeded
								.toArray(new String[listPermissionsNeeded.size()]),
						1);
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Code 1 comes from the location settings dialog opened in enableLocationSettings. Code 100
	 * (the settings dialog of requestLocationUpdates) and code 510 restart updates.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 comes from the location-settings resolution started in enableLocationSettings.
		// Codes 100 and 510 both restart requestLocationUpdates on RESULT_OK, and any other code
		// or result does nothing here.
		switch (requestCode) {
			// Result of the location settings resolution dialog
			case 1:
				switch (resultCode) {
					case Activity.RESULT_OK:
						setupLocationServices();
						break;
					// A refusal shows a dialog whose OK button calls enableLocationSettings again,
					// so the user can loop through the settings prompt until they accept or press
					// Cancel.
					case Activity.RESULT_CANCELED:

						// Ask the user again to turn on device location
						new android.app.AlertDialog.Builder(this)
								.setMessage("Please enable device location to use this feature")
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												enableLocationSettings();
											}
										})
								.setNegativeButton(
										android.R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();

						break;
				}
				break;
			case 100:
			case 510:
				switch (resultCode) {
					case Activity.RESULT_OK:
						requestLocationUpdates();
						break;
				}
				break;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {

	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// A title containing "::" marks a bus marker whose route has not been filled in yet.
		// RouteParseTask turns "::" into ":" after a successful parse, so a later tap only shows
		// the info window. Returning false lets the map's default tap handling run as well.
		try {
			if (marker.getTitle().contains("::") && googleMap != null) {
				marker.hideInfoWindow();

				// Move the camera to the clicked marker
				CameraPosition.Builder builder = new CameraPosition.Builder();
				builder.target(new LatLng(marker.getPosition().latitude, marker
						.getPosition().longitude));
				// Zooms closer than the 12.5 used when centering on the pickup point, so a tapped
				// bus fills more of the screen.
				builder.zoom(15.5f);
				CameraPosition cameraPosition = builder.build();
				googleMap.animateCamera(
						CameraUpdateFactory.newCameraPosition(cameraPosition));

				LatLng origin = null;

				// The pickup marker wins over the device location as the second route point; if
				// neither exists no route is requested and the tap only moves the camera.
				if (pickupMarker != null) {
					origin = new LatLng(pickupMarker.getPosition().latitude,
							pickupMarker.getPosition().longitude);
				} else if (currentLocation != null) {
					origin = new LatLng(currentLocation.getLatitude(),
							currentLocation.getLongitude());
				}

				LatLng dest = new LatLng(
						marker.getPosition().latitude, marker.getPosition().longitude);
				if (origin != null) {
					// The tapped marker's position fills the "origin=" parameter and the pickup or
					// device point fills "destination=", because getDirectionsUrl takes origin
					// first.
					String url = getDirectionsUrl(dest, origin);
					// Runs on the default serial executor, so it queues behind any other AsyncTask
					// started with plain execute.
					new RouteDownloadTask(marker).execute(url);
				}
			} else {
				marker.showInfoWindow();
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * If neither location permission is held, it asks for both with code 510 and stops; the answer
	 * arrives in onRequestPermissionsResult. Otherwise it either sets up fused updates or asks the
	 * user to enable location, and then also registers this activity as a LocationListener on
	 * apiClient. Both sources feed onLocationChanged.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		try {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION },
						510);
				return;
			}
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				try {
					checkPlayServices();
					setupLocationServices();
				} catch (Exception e) {

				}
			} else {
				checkPlayServices();
				enableLocationSettings();
			}
			// Uses whichever locationRequest the branch above just built: 5 s updates from
			// setupLocationServices or 5 min and 500 m from enableLocationSettings.
			LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
		// Each map is seeded with GRANTED, so a permission missing from the result arrays counts
		// as granted. Example: if only READ_PHONE_STATE was requested because storage was already
		// held, the storage entry keeps its seeded GRANTED value.
		switch (requestCode) {
			case 1: // Phone state and storage
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.READ_PHONE_STATE,
						PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.READ_EXTERNAL_STORAGE,
						PackageManager.PERMISSION_GRANTED);
				// Fill with results
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						perms.put(permissions[i], grantResults[i]);
					}
					// Check for both permissions
					if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
							&& perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
						// All Permissions Granted
						Log.d("LOG_PERMISSION",
								"Phone state and storage permissions granted");
					} else {
						Log.d("LOG_PERMISSION",
								"Some permissions are not granted ask again");
						// Permission Denied
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
										Manifest.permission.READ_EXTERNAL_STORAGE)
								|| ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.READ_PHONE_STATE)) {
							// Show AlertDialog with Retry and Cancel to ask the
							// permission again
							showConfirmDialog(
									"Phone state and storage permissions required for this app",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													checkPermissions();
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													break;
												default:
													break;
											}
										}
									});
						}
					}
				}
				// falls through to the location check
			case 510:
				// When reached by fall-through from case 1, the result arrays hold no location
				// entries, so both seeded values stay GRANTED and the location setup below runs;
				// the explicit permission check before registering updates still guards that call.
				Map<String, Integer> perms_Location = new HashMap<>();
				// Initial
				perms_Location.put(Manifest.permission.ACCESS_COARSE_LOCATION,
						PackageManager.PERMISSION_GRANTED);
				perms_Location.put(Manifest.permission.ACCESS_FINE_LOCATION,
						PackageManager.PERMISSION_GRANTED);
				// Fill with results
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						perms_Location.put(permissions[i], grantResults[i]);
					}
					// Check for both location permissions
					if (perms_Location
							.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
							&& perms_Location
							.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// All Permissions Granted

						if (locationManager
								.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
							try {
								checkPlayServices();
								setupLocationServices();
							} catch (Exception e) {

							}
						} else {
							checkPlayServices();
							enableLocationSettings();
						}
						// FusedLocationApi.requestLocationUpdates throws a SecurityException
						// without a location permission, so the registration is guarded by a fresh
						// check rather than by the map above.
						if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
								|| ContextCompat.checkSelfPermission(this,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
							LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,
									locationRequest, this);
						}

					} else {

						Log.d("LOG_PERMISSION",
								"Some permissions are not granted ask again");
						// Permission Denied
						if (ActivityCompat.shouldShowRequestPermissionRationale(this,
										Manifest.permission.ACCESS_FINE_LOCATION)
								|| ActivityCompat.shouldShowRequestPermissionRationale(this,
                                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
							// Show AlertDialog with Retry and Cancel to ask the
							// permission again
							showConfirmDialog(
									"Location permissions required for this app",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											switch (which) {
												case DialogInterface.BUTTON_POSITIVE:
													// Asks again with code 510, so the answer comes back
													// through this same case.
													ActivityCompat
															.requestPermissions(
																	MainActivity.this,
																	new String[] {
																			Manifest.permission.ACCESS_COARSE_LOCATION,
																			Manifest.permission.ACCESS_FINE_LOCATION },
																	510);
													break;
												case DialogInterface.BUTTON_NEGATIVE:
													break;
												default:
													break;
											}
										}
									});
						}
					}
				}
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Sets the process-wide default handler, so uncaught exceptions on any thread, AsyncTask
		// threads included, go to CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this,
				"Main Activity"));
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.GoogleMap);
		supportMapFragment.getMapAsync(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		new DragAndDropListener();
		busDatabase = new BusDatabase(this);
		previousJourneyText = findViewById(R.id.txtPreviousJourney);
		titleText = findViewById(R.id.txtTitle);
		titleText.setText(getString(R.string.app_name));
		reloadButton = findViewById(R.id.ib_reload);
		playPauseButton = findViewById(R.id.fab_play_pause);

		mainLayout = findViewById(R.id.linearMain);
		new ActivityTracker(this);
		handler = new Handler(Looper.getMainLooper());
		playerLayout = findViewById(R.id.playerView);
		// The player stays hidden until parseBusList decides a clip is due.
		playerLayout.setVisibility(View.GONE);
		playerProgress = findViewById(R.id.progressBarPlayer);
		pauseButton = findViewById(R.id.btnPause);
		playButton = findViewById(R.id.btnPlay);
		seekBar = findViewById(R.id.seekBar);
		currentDurationText = findViewById(R.id.txtCurrentDuration);
		totalDurationText = findViewById(R.id.txtDuration);

		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A reload needs a known position because loadNearestBuses reads its coordinates;
				// clearing the map first keeps old markers from piling up under the new ones.
				if (currentLocation != null) {
					try {
						googleMap.clear();
					} catch (Exception e) {
						e.printStackTrace();
					}
					loadNearestBuses(currentLocation);
				} else {
					Toast.makeText(MainActivity.this,
							R.string.configure_location_validation,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		permissionHelper = new PermissionHelper(
				this,
				new String[] { (Manifest.permission.ACCESS_FINE_LOCATION),
						(Manifest.permission.ACCESS_COARSE_LOCATION) },
				510);
		permissionHelper.setPermissionCallback(new PermissionHelper.PermissionCallback() {
			@Override
			public void onPermissionResult() {

			}
		});

		// Its result is ignored; location permissions are requested separately in onConnected.
		checkPermissions();
		try {
			// Connecting is asynchronous; onConnected starts the location work once the client is
			// connected.
			buildApiClient();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Fetch the Firebase instance id token and register it with the server
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
				new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (task.isSuccessful()) {
							if (task.isSuccessful() && task.getResult() != null) {

								String token = task.getResult().getToken();
								busDatabase.saveFcmToken(token);

								try {
									androidId = Settings.Secure
											.getString(
													getContentResolver(),
													Settings.Secure.ANDROID_ID);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// THREAD_POOL_EXECUTOR lets this request run in parallel instead
								// of waiting behind tasks on the default serial executor.
								new BusArrivalTask("InsertFcmIdForHoho").executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										"InsertFcmIdForHoho",
										requestBuilder.insertFcmIdRequest(
												35, androidId, token));
							}
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Clearing handler stops the bus polling loop before the player is released, so no poll
		// starts against a torn-down activity.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler.removeCallbacks(null);

			releasePlayer(mediaPlayer);
		}
		try {
			// Deleting the played-audio records for the buses in the last list lets their clips
			// play again on a later launch.
			clearCachedBuses();
			try {
				if (seekBar != null) {
					seekBar.setProgress(0);
				}
				if (playPauseButton != null) {
					playPauseButton.setImageDrawable(ContextCompat
							.getDrawable(this, android.R.drawable.ic_media_play));
				}
				// The progress runnable reposts itself every second on mainHandler, so it must be
				// removed explicitly or it keeps running after destroy.
				if (progressRunnable != null && mainHandler != null) {
					mainHandler.removeCallbacks(progressRunnable);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			isAudioPlaying = false;
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		try {
			// Removes only the fused client callback; the GoogleApiClient listener is dropped when
			// onStop disconnects the client.
			removeLocationUpdates();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (handler != null) {
			// The posted runnable does nothing except reschedule itself every refreshInterval;
			// onStop removes it together with all other handler callbacks.
			handler.postDelayed(new Runnable() {
				public void run() {
					handler.postDelayed(this, refreshInterval);
				}
			}, refreshInterval);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Disconnecting ends the LocationListener updates registered through this client in
		// onConnected.
		if (apiClient != null) {
			apiClient.disconnect();
		}

		// Removes the polling loop and any pending one-shot polls so no requests run while the
		// activity is stopped.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler.removeCallbacks(null);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling restarts only after the first nearest-bus response has been handled and while no
		// clip is playing. Each run starts a BusNearestTask and reposts itself, so one call starts
		// a loop that lasts until handler callbacks are cleared.
		if (!firstLoad) {
			if (!isAudioPlaying) {
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							new BusNearestTask("GetBusNearestToPickupList",
									MainActivity.this).execute(
									"GetBusNearestToPickupList",
									requestBuilder
											.getBusNearestToPickupRequest(
													String.valueOf(35),
													lastBusId));
							handler.postDelayed(this, refreshInterval);
						}
					}, refreshInterval);
				}
			}
		}
	}

	/**
	 * Returns false after showing the Play services fix-up dialog for a resolvable error or a
	 * toast otherwise. The callers shown ignore the result and go on with location setup.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result,
						resolutionRequestCode).show();
			} else {
				Toast.makeText(this, "This device is not supported.",
						Toast.LENGTH_SHORT).show();
			}
			return false;
		}
		return true;
	}

	/**
	 * Downloads the directions response in the background, then starts RouteParseTask from
	 * onPostExecute on the main thread, where a new AsyncTask must be started. A failed download
	 * yields "", which makes the JSON parse fail, so the marker is left unchanged.
	 */
	private class RouteDownloadTask extends AsyncTask<String, Void, String> {
		private Marker marker;

		public RouteDownloadTask(Marker marker) {
			this.marker = marker;
		}

		@Override
		protected String doInBackground(String... params) {
			String response = "";
			try {
				response = downloadUrl(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				RouteParseTask parser = new RouteParseTask(marker);
				parser.execute(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the directions response in JSON format
	 */
	private class RouteParseTask extends
			AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
		private Marker marker;
		String status = "";

		public RouteParseTask(Marker marker) {
			this.marker = marker;
		}

		// Parsing the data in non-ui thread
		@Override
		protected List<List<HashMap<String, String>>> doInBackground(String... jsonData) {
			// Stays null unless the response status is "OK", and onPostExecute then does nothing.
			List<List<HashMap<String, String>>> routes = null;
			JSONObject jObject;

			try {
				jObject = new JSONObject(jsonData[0]);
				RouteParser parser = new RouteParser();
				// Starts parsing data
				status = parser.getStatus(jObject);
				if (status != null && status.equalsIgnoreCase("OK")) {
					routes = parser.parseDirections(jObject);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return routes;
		}

		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {
			// Every route is walked, and the distance at point 0 and the duration at point 1
			// overwrite the shared distanceText and etaText. Example: with two routes, the values
			// of the second route are the ones shown.
			if (result != null && result.size() > 0) {
				int index;
				try {
					List<LatLng> points = null;
					// Traversing through all the routes
					for (index = 0; index < result.size(); index++) {
						points = new ArrayList<>();

						// Fetching i-th route
						List<HashMap<String, String>> path = result.get(index);
						int indexPath;

						for (indexPath = 0; indexPath < path.size(); indexPath++) {
							HashMap<String, String> point = path.get(indexPath);

							if (indexPath == 0) { // Get distance from the list
								distanceText = point.get("distance");
								continue;
							} else if (indexPath == 1) { // Get duration from
								// the list
								etaText = point.get("duration");
							}

						}
					}
					// A route whose first points lack these keys leaves null here, and the marker
					// is left untouched.
					if (distanceText == null || etaText == null) {
						return;
					}

					// BusArrivalTask tags every bus marker with a MessageData before a route can
					// be requested, so the cast reads the reach status and times stored for that
					// marker.
					MessageData data = (MessageData) marker.getTag();
					// Departure snippets omit the approximate arrival; the Arrival branch and the
					// fallback branch build the same text. Every branch turns "::" into ":" so
					// onMarkerClick does not request this route again.
					if (data.reachStatus != null && data.reachStatus.length() > 0
							&& data.reachStatus.trim().equalsIgnoreCase("Arrival")) {
						marker.setTitle(marker.getTitle().replace("::", ":"));
						marker.setSnippet("Location : " + data.location
								+ "\nApprox Arrival : " + etaText
								+ "\nApprox Distance : " + distanceText
								+ "\nActual Time : " + data.actualTime
								+ "\nSchedule Time : " + data.scheduleTime);
					} else if (data.reachStatus != null
							&& data.reachStatus.length() > 0
							&& data.reachStatus.trim()
							.equalsIgnoreCase("Departure")) {
						marker.setTitle(marker.getTitle().replace("::", ":"));
						marker.setSnippet("Location : " + data.location
								+ "\nApprox Distance : " + distanceText
								+ "\nActual Time : " + data.actualTime
								+ "\nSchedule Time : " + data.scheduleTime);
					} else {
						marker.setTitle(marker.getTitle().replace("::", ":"));
						marker.setSnippet("Location : " + data.location
								+ "\nApprox Arrival : " + etaText
								+ "\nApprox Distance : " + distanceText
								+ "\nActual Time : " + data.actualTime
								+ "\nSchedule Time : " + data.scheduleTime);
					}
					// Opens the info window so the new snippet shows without another tap.
					marker.showInfoWindow();

				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Fetches the nearest-bus list. The first successful response starts the repeating poll, and
	 * each response goes to parseBusList, which may start audio. The activity is held weakly so a
	 * finished task does not keep it alive.
	 */
	private class BusNearestTask extends AsyncTask<String, Void, String> {
		private final WeakReference<MainActivity> activityRef;
		private String actionName = "";

		public BusNearestTask(String action, MainActivity context) {
			actionName = action;
			activityRef = new WeakReference<>(context);
		}

		@Override
		protected String doInBackground(String... params) {
			return activityRef.get().serviceClient.callService(params[0],
					params[1]);
		}

		@Override
		protected void onPostExecute(String result) {

			// The first-load dialog is dismissed before the activity check, so a task finishing
			// after the activity is gone still closes it.
			if (firstLoad) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
			final Activity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			// callService's empty result is treated as a connection failure and opens
			// InternetErrorActivity.
			if (result.equals("")) {
				Intent intent = new Intent(activity, InternetErrorActivity.class);
				activity.startActivity(intent);
			} else {
				if (actionName.equals("GetBusNearestToPickupList")) {
					parseBusList(result, "BusLocation");
					// Only the first response schedules the loop; each loop run reposts itself, so
					// later responses need not schedule anything. The loop stops when handler
					// callbacks are cleared in onStop, onDestroy or playAudio.
					if (firstLoad && handler != null) {
						handler.postDelayed(new Runnable() {
							public void run() {
								new BusNearestTask("GetBusNearestToPickupList",
										MainActivity.this).execute(
										"GetBusNearestToPickupList",
										requestBuilder
												.getBusNearestToPickupRequest(
														String.valueOf(35),
														lastBusId));
								handler.postDelayed(this, refreshInterval);
							}
						}, refreshInterval);
					}
					firstLoad = false;
				}
			}
		}

		@Override
		public void onPreExecute() {
			// The dialog is shown only on the first load and is created lazily the first time;
			// isFinishing guards against showing a dialog on a closing activity.
			if (firstLoad && progressDialog != null) {
				if (!isFinishing()) {
					progressDialog.show();
				}
			} else if (firstLoad && progressDialog == null) {
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setMessage("Loading...");
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				if (!isFinishing()) {
					progressDialog.show();
				}
			}
		}
	}

	/**
	 * Builds one BusInfo per node; a missing or unparseable tag only leaves that field unset,
	 * because each tag is read in its own try block. Each value also overwrites the matching
	 * activity field, so those fields end up holding the last node's values. It then measures
	 * distances and decides whether a clip should play.
	 */
	private void parseBusList(String result, String nodeName) {
		Document doc = serviceClient.parseXml(result);
		NodeList nodeList = doc.getElementsByTagName(nodeName);
		busList = new ArrayList<>();
		int nodeLength = nodeList.getLength();

		// NodeList.item returns null for an index equal to the length, so the last pass is skipped
		// by the null check.
		for (int nodeIndex = 0; nodeIndex <= nodeLength; nodeIndex++) {
			Node currentNode = nodeList.item(nodeIndex);

			if (currentNode == null) {
				continue;
			}
			Element ele = (Element) currentNode;
			BusInfo busInfo = new BusInfo();

			try {
				tripId = String.valueOf(ele.getElementsByTagName("TID").item(0)
						.getTextContent());
				busInfo.setTripId(tripId);
			} catch (Exception e) {
			}

			try {
				itemId = String.valueOf(ele.getElementsByTagName("ID").item(0)
						.getTextContent());
				busInfo.setId(itemId);
			} catch (Exception e) {
			}

			try {
				busLatitude = Double.parseDouble(ele
						.getElementsByTagName("LD_Latitude").item(0)
						.getTextContent());
				busInfo.setLatitude(busLatitude);
			} catch (Exception e) {
			}

			try {
				busLongitude = Double.parseDouble(ele
						.getElementsByTagName("LD_Longitude").item(0)
						.getTextContent());
				busInfo.setLongitude(busLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				companyId = String.valueOf(ele
						.getElementsByTagName("CM_CompanyID").item(0)
						.getTextContent());
				busInfo.setCompanyId(companyId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				companyName = ele.getElementsByTagName("CM_CompanyName")
						.item(0).getTextContent();
				busInfo.setCompanyName(companyName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Overwrites the shared polling delay, so the next poll uses this node's value.
				refreshInterval =  Integer.parseInt(ele
					.getElementsByTagName("RefreshInterval").item(0)
					.getTextContent());
				busInfo.setRefreshInterval(refreshInterval);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				busId = String.valueOf(ele
						.getElementsByTagName("BM_BusID").item(0)
						.getTextContent());
				busInfo.setBusId(busId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				pickupName = String.valueOf(ele
						.getElementsByTagName("PM_PickupName").item(0)
						.getTextContent());
				busInfo.setPickupName(pickupName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				pickupLatitude = Double.parseDouble(ele
						.getElementsByTagName("PM_Latitude").item(0)
						.getTextContent());
				busInfo.setPickupLatitude(pickupLatitude);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				pickupLongitude = Double.parseDouble(ele
						.getElementsByTagName("PM_Longitude").item(0)
						.getTextContent());
				busInfo.setPickupLongitude(pickupLongitude);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				distanceValue = Double.parseDouble(ele
						.getElementsByTagName("distance").item(0)
						.getTextContent());
				busInfo.setDistance(distanceValue);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				pickupId = ele.getElementsByTagName("PM_PickupID")
						.item(0).getTextContent();
				busInfo.setPickupId(pickupId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				audioLink = ele.getElementsByTagName("AudioLink")
						.item(0).getTextContent();
				busInfo.setAudioLink(audioLink);
			} catch (Exception e) {
				e.printStackTrace();
			}

			busList.add(busInfo);
		}

		if (busList.size() > 0) {
			// Distances run from currentLocation to each bus position and are keyed by bus item
			// id, so two nodes with the same id keep only the later distance. sortByValue orders
			// them ascending, making the first key the nearest bus. Example: A at 300 m and B at
			// 800 m give A first with 300, which passes the 500 check.
			Map<String, Double> distanceList = new HashMap<>();
			for (int index = 0; index < busList.size(); index++) {
				LatLng sourcePosition = new LatLng(currentLocation.getLatitude(),
						currentLocation.getLongitude());
				LatLng destPosition = new LatLng(busList.get(index).getLatitude(),
						busList.get(index).getLongitude());
				double distanceValue = DistanceCalculator.distanceMeters(
						sourcePosition, destPosition);

				distanceList.put(busList.get(index).getId(), distanceValue);
			}

			if (distanceList.size() > 0) {
				Map<String, Double> sortedDistanceList = sortByValue(distanceList);

				boolean distanceCheck = true;
				String nearestBusId = sortedDistanceList.entrySet().iterator().next().getKey();
				double measurement = sortedDistanceList.get(nearestBusId);
				// No audio is due unless the nearest bus is within 500 metres.
				if (measurement > 500) {
					distanceCheck = false;
					isAudioPlaying = false;
				}
				if (distanceCheck) {
					String nearestBusIndex = null;
					int listItemIndex = 0;

					// Finds the list position of the nearest id so its server distance, audio link
					// and id can be read.
					for (; listItemIndex <= busList.size(); listItemIndex++) {
						if (busList.get(listItemIndex).getId()
								.equalsIgnoreCase(nearestBusId)) {
							nearestBusIndex = String.valueOf(listItemIndex);
							break;
						}
					}

					boolean playMedia = false;
					int playIndex = -1;

					if (nearestBusIndex != null && !nearestBusIndex.equalsIgnoreCase("")) {
						try {
							playIndex = Integer.parseInt(nearestBusIndex);
						} catch (Exception ee) {
							playIndex = -1;
						}

						if (playIndex >= 0) {
							// A second limit uses the server's own distance value, not the
							// computed metres. Both must pass: computed distance at most 500 and
							// server distance at most 1000. Example: computed 300 with server 1200
							// plays nothing.
							if (busList.get(playIndex).getDistance() <= 1000) {
								playMedia = true;
							} else {
								playMedia = false;
							}
						}
					}
					if (!playMedia) {
						isAudioPlaying = false;
					} else {
						try {
							// An empty played-audio record for this bus id means its clip has not
							// been heard. The completion listener writes the record and
							// clearCachedBuses deletes it, so each bus's clip plays once per run.
							if (TextUtils.isEmpty(busDatabase.getPlayedAudio(busList.get(playIndex).getId()))) {
								// Shows only the loading spinner first; playAudio then switches
								// the player to full controls.
								playerLayout.setVisibility(View.VISIBLE);
								playerProgress.setVisibility(View.VISIBLE);
								playButton.setVisibility(View.GONE);
								pauseButton.setVisibility(View.GONE);
								seekBar.setVisibility(View.GONE);
								currentDurationText.setVisibility(View.GONE);
								totalDurationText.setVisibility(View.GONE);
								playAudio(busList.get(playIndex).getAudioLink(), busList.get(playIndex).getId());
							} else {
								isAudioPlaying = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * connect returns at once; onConnected is called after the client connects, so locationRequest
	 * and the location setup are not ready when this method returns.
	 */
	protected synchronized void buildApiClient() {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
		builder.addConnectionCallbacks(this);
		builder.addOnConnectionFailedListener(this);
		builder.addApi(LocationServices.API);
		apiClient = builder.build();

		apiClient.connect();
	}// End of buildApiClient

	/**
	 * Asks the user to switch location on when the settings are not met. The resolution result
	 * returns to onActivityResult with code 1.
	 */
	protected void enableLocationSettings() {
		// Replaces the shared locationRequest with a 5 minute interval, 30 second fastest interval
		// and 500 m minimum movement; onConnected registers its listener with this request right
		// after calling this method.
		locationRequest = new LocationRequest();
		locationRequest.setInterval(300000L);
		locationRequest.setFastestInterval(30000L);
		locationRequest.setSmallestDisplacement(500.0f);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);

		LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
				.setResultCallback(new ResultCallback<LocationSettingsResult>() {

			@Override
			public void onResult(LocationSettingsResult result) {
				final Status status = result.getStatus();

				int statusCode = status.getStatusCode();

				// Only RESOLUTION_REQUIRED acts, opening the settings dialog with code 1; SUCCESS
				// and any other status do nothing here.
				switch (statusCode) {
					case CommonStatusCodes.SUCCESS:
						break;
					case CommonStatusCodes.RESOLUTION_REQUIRED:
						try {
							status.startResolutionForResult(MainActivity.this, 1);
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
						}
						break;
				}
			}
		});
	}// End of enableLocationSettings

	/**
	 * Dismisses a dialog that is still showing before creating a new one so only one is on screen,
	 * then requests the arrival list for the given position. The location must be non-null because
	 * its coordinates are read directly.
	 */
	public void loadNearestBuses(Location location) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			try {
				progressDialog = new ProgressDialog(this);
				progressDialog.setIndeterminate(true);
				progressDialog.setMessage(getString(R.string.loading_buses));
				progressDialog.setCancelable(false);
				if (!isFinishing())
					progressDialog.show();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
			new BusArrivalTask(
					"GetNextArrivalBusesList")
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							"GetNextArrivalBusesList",
							requestBuilder.getNextArrivalBusesRequest(location
									.getLatitude(), location.getLongitude()));

	}

	/**
	 * Serves several service actions. doInBackground sets actionName from params[0], so the action
	 * string passed to execute, not the constructor, decides which branch onPostExecute takes.
	 */
	public class BusArrivalTask extends AsyncTask<String, Void, String> {
		String actionName = "";

		public BusArrivalTask(String action) {
			actionName = action;
		}

		@Override
		protected String doInBackground(String... params) {
			actionName = params[0];

			return serviceClient.callService(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(String result) {
			// An empty reply dismisses the dialog and shows a snackbar whose Retry repeats the
			// reload button's path: clear the map and load again from currentLocation.
			if (result.equals("")) {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();
						} catch (Exception ee) {
							ee.printStackTrace();
						}
					}
				}

				Snackbar snackBar = Snackbar.make(
						mainLayout,
						getString(R.string.connection_lost),
						Snackbar.LENGTH_INDEFINITE);
				snackBar.setAction(getString(R.string.retry), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (currentLocation != null) {
							try {
								googleMap.clear();
							} catch (Exception ee) {
								ee.printStackTrace();
							}
							loadNearestBuses(currentLocation);
						} else {
							Toast.makeText(MainActivity.this,
									R.string.configure_location_validation,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				snackBar.show();
			} else {
				if (actionName.equals("GetNextArrivalBusesList")) {

					if (progressDialog != null) {
						if (progressDialog.isShowing()) {
							try {
								progressDialog.dismiss();
							} catch (Exception ee) {

							}
						}
					}

					// Fills the parallel arrays, starts LocationService, then draws one marker per
					// node whose coordinates are positive.
					parseArrivalList(result, "MAPDetail");
					Intent schedule = new Intent(MainActivity.this, LocationService.class);
					MainActivity.this.startService(schedule);
					// Each node also rewrites previousJourneyText: a Departure node shows it, any
					// other node hides it, so the last node decides. Example: nodes [Departure,
					// Arrival] end with the text hidden.
					if (latitudes != null && latitudes.length > 0) {
						int markerIndex = 0;
						for (int index = 0; index < latitudes.length; index++) {
							MessageData message = new MessageData();
							if (reachStatuses[index] != null
									&& reachStatuses[index].length() > 0) {
								message.reachStatus = reachStatuses[index];
							} else {
								message.reachStatus = "";
							}
							if (locations[index] != null
									&& locations[index].length() > 0) {
								message.location = locations[index];
							} else {
								message.location = "";
							}
							if (scheduleTimes[index] != null
									&& scheduleTimes[index].length() > 0) {
								message.scheduleTime = scheduleTimes[index];
							} else {
								message.scheduleTime = "";
							}
							if (actualTimes[index] != null
									&& actualTimes[index].length() > 0) {
								message.actualTime = actualTimes[index];
							} else {
								message.actualTime = "";
							}

							if (message.reachStatus != null
									&& message.reachStatus.length() > 0
									&& message.reachStatus
									.equalsIgnoreCase("Departure")) {
								String messageContent = getString(
										R.string.previous_nearest_vehicle)
										+ " : "
										+ details[index];
								if (message.location != null
										&& message.location.length() > 0) {
									messageContent += "\n Location : "
											+ message.location;
								}
								if (message.scheduleTime != null
										&& message.scheduleTime.length() > 0) {
									messageContent += "\n Schedule Time : "
											+ message.scheduleTime;
								}
								if (message.actualTime != null
										&& message.actualTime.length() > 0) {
									messageContent += "\n Actual Time : "
											+ message.actualTime;
								}

								if (messageContent != null
										&& messageContent.length() > 0) {
									previousJourneyText.setVisibility(View.VISIBLE);
									previousJourneyText
											.setText(messageContent);
								} else {
									previousJourneyText.setVisibility(View.GONE);
								}
							} else {
								previousJourneyText.setText("");
								previousJourneyText.setVisibility(View.GONE);
							}

							// Coordinates that failed to parse stay at the array default 0.0, so
							// such nodes get no marker.
							if (latitudes[index] <= 0
									|| longitudes[index] <= 0) {
								continue;
							}

							// Markers cannot be drawn before onMapReady has stored the map; the
							// loop still runs for the journey text above.
							if (googleMap == null) {
								continue;
							}

							if (letters[index] != null
									&& letters[index].length() > 0
									&& letters[index].trim().equalsIgnoreCase(
									"V")) {
								LatLng latLng = new LatLng(
										latitudes[index],
										longitudes[index]);
								Marker marker;

								// highlight nearest bus
								if (actualTimes[index] != null
										&& actualTimes[index].length() > 0
										&& reachStatuses[index] != null
										&& reachStatuses[index].length() > 0
										&& reachStatuses[index].trim()
										.equalsIgnoreCase("Arrival")) {
									marker = googleMap
											.addMarker(new MarkerOptions()
													.position(latLng)
                                                    .title(getString(
                                                            R.string.nearest_vehicle)
                                                            + " :: "
                                                            + details[index])
                                                    .icon(BitmapDescriptorFactory.fromResource(
                                                            R.drawable.ic_action_bus)));

									marker.setTag(message);
									markerIndex++;

									// Only the first highlighted bus gets an automatic route
									// request; the rest load their route when tapped.
									if (markerIndex == 1) {

										LatLng origin = null;

										if (pickupMarker != null) {
											origin = new LatLng(pickupMarker
													.getPosition().latitude,
													pickupMarker.getPosition().longitude);
										} else if (currentLocation != null) {
											origin = new LatLng(
													currentLocation.getLatitude(),
													currentLocation.getLongitude());
										}

										if (origin != null) {
											String routeUrl = getDirectionsUrl(latLng, origin);

											try {
												// THREAD_POOL_EXECUTOR keeps the route download from
												// waiting behind the nearest-bus task started on the
												// serial executor.
												new RouteDownloadTask(marker).executeOnExecutor(
														AsyncTask.THREAD_POOL_EXECUTOR, routeUrl);
											} catch (Exception e) {
												marker.showInfoWindow();
											}
										}
									}
								} else if (actualTimes[index] != null
										&& actualTimes[index].length() > 0
										&& reachStatuses[index] != null
										&& reachStatuses[index].length() > 0
										&& reachStatuses[index].trim()
										.equalsIgnoreCase("Departure")) {
									marker = googleMap
											.addMarker(new MarkerOptions()
													.position(latLng)
													.title(
															getString(R.string.previous_nearest_vehicle)
																	+ " :: "
																	+ details[index])
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.ic_action_bus)));
								} else if (reachStatuses[index] != null
										&& reachStatuses[index].length() > 0
										&& reachStatuses[index].trim()
										.equalsIgnoreCase("Departure")) {

									marker = googleMap
											.addMarker(new MarkerOptions()
													.position(latLng)
													.title(
															getString(R.string.previous_nearest_vehicle)
																	+ " :: "
																	+ details[index])
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.ic_action_bus)));
								} else if (reachStatuses[index] != null
										&& reachStatuses[index].length() > 0
										&& reachStatuses[index].trim()
										.equalsIgnoreCase("Arrival")) {
									marker = googleMap
											.addMarker(new MarkerOptions()
													.position(latLng)
													.title(
															getString(R.string.nearest_vehicle)
																	+ " : "
																	+ details[index])
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.ic_action_bus)));
								} else {
									marker = googleMap
											.addMarker(new MarkerOptions()
													.position(latLng)
													.title(
															getString(R.string.nearest_vehicle)
																	+ " : "
																	+ details[index])
													.icon(BitmapDescriptorFactory
															.fromResource(R.drawable.ic_action_bus)));
								}

								// Every bus marker is tagged, which RouteParseTask relies on when
								// it casts the tag to MessageData.
								marker.setTag(message);

							} else if (letters[index] != null
									&& letters[index].length() > 0
									&& letters[index].trim()
									.equalsIgnoreCase("P")) {
								LatLng latLng = new LatLng(
										latitudes[index],
										longitudes[index]);
								// The pickup marker becomes the route origin for later taps; with
								// several "P" entries the last one wins, and the camera ends
								// centred on it.
								pickupMarker = googleMap
										.addMarker(new MarkerOptions()
												.position(latLng)
												.title(getString(
														R.string.nearest_pickup)
														+ " : "
														+ details[index])
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_action_pickup)));

								pickupMarker.setTag(message);

								CameraPosition.Builder builder = new CameraPosition.Builder();
								builder.target(new LatLng(latitudes[index],
										longitudes[index]));
								builder.zoom(12.5f);
								CameraPosition cameraPosition = builder.build();
								googleMap
										.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
							} else if (letters[index] != null
									&& letters[index].length() > 0
									&& letters[index].trim()
									.equalsIgnoreCase("O")) {
								LatLng latLng = new LatLng(
										latitudes[index],
										longitudes[index]);
								Marker marker = googleMap
										.addMarker(new MarkerOptions()
												.position(latLng)
												.title(details[index])
												.icon(BitmapDescriptorFactory
														.fromResource(R.drawable.ic_action_user)));

								marker.setTag(message);
							}
						}
					}

					// Stops location-driven reloads, then sends the first nearest-bus request,
					// whose response starts the repeating poll.
					trackLocation = false;
					new BusNearestTask(
							"GetBusNearestToPickupList",
							MainActivity.this)
							.execute(
									"GetBusNearestToPickupList",
									requestBuilder
											.getBusNearestToPickupRequest(
													String.valueOf(35),
													lastBusId));

				}
			}
		}
	}

	/**
	 * Sizes every array to the node count before filling them, so they always match in length. A
	 * tag that is missing leaves null in a string array or 0.0 in a coordinate array. The loop
	 * runs one past the end, where item returns null and the pass is skipped.
	 */
	public void parseArrivalList(String result, String nodeName) {
		Document doc = serviceClient.parseXml(result);
		NodeList nodeList = doc.getElementsByTagName(nodeName);
		headerDetails = new String[nodeList.getLength()];
		details = new String[nodeList.getLength()];
		letters = new String[nodeList.getLength()];
		actualTimes = new String[nodeList.getLength()];
		latitudes = new double[nodeList.getLength()];
		longitudes = new double[nodeList.getLength()];
		scheduleTimes = new String[nodeList.getLength()];
		locations = new String[nodeList.getLength()];
		reachStatuses = new String[nodeList.getLength()];

		if (nodeList.getLength() > 0) {
			for (int i = 0; i <= nodeList.getLength(); i++) {
				Node currentNode = nodeList.item(i);
				if (currentNode == null) {
					continue;
				}

				Element ele = (Element) currentNode;

				try {
					headerDetails[i] = ele.getElementsByTagName("HeaderDetail")
							.item(0).getTextContent();
				} catch (Exception e) {

				}

				try {
					details[i] = ele.getElementsByTagName("Detail").item(0)
							.getTextContent();
				} catch (Exception e) {

				}

				try {
					letters[i] = ele.getElementsByTagName("letter").item(0)
							.getTextContent();
				} catch (Exception e) {

				}

				try {
					actualTimes[i] = ele.getElementsByTagName("ActualTime")
							.item(0).getTextContent();
				} catch (Exception e) {

				}

				try {
					latitudes[i] = Double.parseDouble(ele
							.getElementsByTagName("Latitude").item(0)
							.getTextContent());
				} catch (Exception e) {

				}

				try {
					longitudes[i] = Double.parseDouble(ele
							.getElementsByTagName("Longitude").item(0)
							.getTextContent());
				} catch (Exception e) {

				}

				try {
					scheduleTimes[i] = ele.getElementsByTagName("ScheduleTime")
							.item(0).getTextContent();
				} catch (Exception e) {

				}

				try {
					locations[i] = ele.getElementsByTagName("Location").item(0)
							.getTextContent();
				} catch (Exception e) {

				}

				try {
					reachStatuses[i] = ele.getElementsByTagName("ReachStatus")
							.item(0).getTextContent();
				} catch (Exception e) {

				}

			}
		}
	}

	/**
	 * Returns a new map ordered by ascending value. The entries are sorted in a list, and the
	 * LinkedHashMap keeps that order. Example: {a=800, b=300} becomes {b=300, a=800}.
	 * Collections.sort is stable, so equal values keep the source map's iteration order.
	 */
	public static <K extends Comparable, V extends Comparable> Map<K, V> sortByValue(
			Map<K, V> map) {
		List<Map.Entry<K, V>> entries = new LinkedList<>(map.entrySet());

		Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
		});

		Map<K, V> result = new LinkedHashMap<>();
		for (Map.Entry<K, V> entry : entries) {
			result.put(entry.getKey(), entry.getValue());
		}

		return result;
	}

	// region[Download Bus Routes Info]
	private String downloadUrl(String directionUrl) throws IOException {
		String data = "";
		InputStream iStream = null;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(directionUrl);

			// Creating an http connection to communicate with url
			urlConnection = (HttpURLConnection) url.openConnection();

			// Connecting to url
			urlConnection.connect();

			// Reading data from url
			iStream = urlConnection.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

			StringBuffer sb = new StringBuffer();

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			data = sb.toString();

			br.close();

		} catch (Exception e) {
		} finally {
			iStream.close();
			urlConnection.disconnect();
		}
		return data;
	}

	/**
	 * Joins the latitude and longitude fields of each point into query parameters. Example: an origin with latitude=28.6
	 * and longitude=77.2 gives "origin=28.6,77.2".
	 */
	private String getDirectionsUrl(LatLng origin, LatLng dest) {

		String str_origin = "origin=" + origin.latitude + ","
				+ origin.longitude;
		String str_dest = "destination=" + dest.latitude + ","
				+ dest.longitude;
		String sensor = "sensor=false";
		String parameters = str_origin + "&" + str_dest + "&" + sensor;
		String output = "json";
		// The base from ServiceConfig is followed directly by "json", so it must end where the
		// output segment goes. Example: origin 28.6,77.2 and destination 28.7,77.1 give base +
		// "json?origin=28.6,77.2&destination=28.7,77.1&sensor=false".
		String url = ServiceConfig.directionsUrl()
				+ output + "?" + parameters;
		return url;
	}

	/**
	 * Deletes the played-audio record for each bus in the most recent list, skipping null or empty
	 * ids, so those clips can play again.
	 */
	private void clearCachedBuses() {
		if (busList != null && busList.size() > 0) {
			for (int index = 0; index < busList.size(); index++) {
				if (busList.get(index).getId() == null
						|| TextUtils.isEmpty(busList.get(index).getId())) {
					continue;
				}
				busDatabase.deletePlayedAudio(busList.get(index).getId());
			}
		}
	}

	// region Play audio file
	private void playAudio(final String url, final String id) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}

			playerLayout.setVisibility(View.VISIBLE);
			playerProgress.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.GONE);
			playPauseButton.setVisibility(View.VISIBLE);
			seekBar.setVisibility(View.VISIBLE);
			currentDurationText.setVisibility(View.VISIBLE);
			totalDurationText.setVisibility(View.VISIBLE);

			mediaPlayer.setDataSource(url);

			mediaPlayer.prepare(); // might take long! (for buffering, etc)
			mediaPlayer.start();
			isAudioPlaying = true;
			playPauseButton.setImageDrawable(ContextCompat
					.getDrawable(MainActivity.this, android.R.drawable.ic_media_pause));

			long millis = mediaPlayer.getDuration();
			// Splits the duration into hours, minutes and seconds. Example: 125000 ms gives 0
			// hours, 2 minutes and 125 - 120 = 5 seconds, shown as "00:02:05".
			String hms = String.format("%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours(millis),
					TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
					TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
			totalDurationText.setText(hms);
			// Example: 125000 ms gives a max of 125, one step per second, which matches the
			// seconds written by the progress runnable.
			seekBar.setMax(mediaPlayer.getDuration() / 1000); // seek bar works in seconds

			// Clears the polling loop so no new bus list starts another clip mid-playback; the
			// completion and error listeners schedule polling again.
			if (handler != null) {
				handler.removeCallbacksAndMessages(null);
				handler.removeCallbacks(null);
			}
		} catch (IOException e) {
			// The audio could not be loaded. Back to idle, so the next playAudio can set it again.
			e.printStackTrace();
			mediaPlayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}

		duration = mediaPlayer.getDuration();
		progressStep = duration / 100; // one hundred steps

		progressRunnable = new Runnable() {
			@Override
			public void run() {
				// Updates only while the seek position in milliseconds is below the duration, but
				// reposts itself every second regardless; it stops only when removed on pause,
				// completion, error or destroy.
				if (seekBar.getProgress() * 1000 < duration) {

					if (mediaPlayer != null) {
						long millis = mediaPlayer.getCurrentPosition();
						String hms = String.format("%02d:%02d:%02d",
								TimeUnit.MILLISECONDS.toHours(millis),
								TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
								TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
						currentDurationText.setText(hms);

						// calculate the current progress based on the MediaPlayer 's current position.
						int currentProgress = mediaPlayer.getCurrentPosition()/1000;
						seekBar.setProgress(currentProgress);
					}
				}

				mainHandler.postDelayed(this, 1000);
			}
		};

		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Pausing removes the progress ticks, and resuming schedules them again after
					// progressStep.
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						pauseButton.setVisibility(View.GONE);
						playButton.setVisibility(View.GONE);
						playPauseButton.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, android.R.drawable.ic_media_play));
						mainHandler.removeCallbacks(progressRunnable);
					} else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
						mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
						mediaPlayer.start();
						pauseButton.setVisibility(View.GONE);
						playButton.setVisibility(View.GONE);
						playPauseButton.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, android.R.drawable.ic_media_pause));
						mainHandler.postDelayed(progressRunnable, progressStep);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
					mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
					mediaPlayer.start();
					pauseButton.setVisibility(View.VISIBLE);
					playButton.setVisibility(View.GONE);

					mainHandler.postDelayed(progressRunnable, progressStep);
				} else {
					mediaPlayer = new MediaPlayer();
				}
			}
		});

		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				currentDurationText.setVisibility(View.VISIBLE);
				totalDurationText.setVisibility(View.VISIBLE);
				seekBar.setVisibility(View.VISIBLE);
				mainHandler.postDelayed(progressRunnable, progressStep);
				isAudioPlaying = true;
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Records the clip as played under its bus id, so parseBusList skips it on later
				// polls until clearCachedBuses runs.
				busDatabase.savePlayedAudio(id, id);
				// With a handler present the repeating poll restarts; otherwise a new handler
				// sends one poll carrying the clip's id instead of lastBusId and does not repeat.
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							new BusNearestTask("GetBusNearestToPickupList",
									MainActivity.this).execute(
									"GetBusNearestToPickupList",
									requestBuilder
											.getBusNearestToPickupRequest(
													String.valueOf(35),
													lastBusId));
							handler.postDelayed(this, refreshInterval);
						}
					}, refreshInterval);
				} else {
					handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						public void run() {
							new BusNearestTask("GetBusNearestToPickupList",
									MainActivity.this).execute(
									"GetBusNearestToPickupList",
									requestBuilder
											.getBusNearestToPickupRequest(
													String.valueOf(35),
													id));
						}
					}, refreshInterval);
				}
				playerLayout.setVisibility(View.GONE);
				try {
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					if (playPauseButton != null) {
						playPauseButton.setImageDrawable(ContextCompat
								.getDrawable(MainActivity.this, android.R.drawable.ic_media_play));
					}
					if (progressRunnable != null && mainHandler != null) {
						mainHandler.removeCallbacks(progressRunnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Releasing and nulling the player makes the next playAudio create a new one,
				// since a released player cannot be reused.
				releasePlayer(mediaPlayer);
				mediaPlayer = null;
				isAudioPlaying = false;
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek; the runnable's own setProgress calls pass fromUser false,
				// so they do not cause seeks. Progress is in seconds, hence times 1000 for
				// milliseconds.
				if (mediaPlayer != null && fromUser) {
					mediaPlayer.seekTo(progress * 1000);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A SeekBar has been moved

				long millis = mediaPlayer.getCurrentPosition();
				String hms = String.format("%02d:%02d:%02d",
						TimeUnit.MILLISECONDS.toHours(millis),
						TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
						TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
				currentDurationText.setText(hms);
			}
		});

		// Same cleanup and polling restart as completion, but nothing is written to the
		// played-audio records, so the clip can be tried again on a later poll. Returning true
		// marks the error as handled, so the completion listener is not called as well.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (handler != null) {
					handler.postDelayed(new Runnable() {
						public void run() {
							new BusNearestTask("GetBusNearestToPickupList",
									MainActivity.this).execute(
									"GetBusNearestToPickupList",
									requestBuilder
											.getBusNearestToPickupRequest(
													String.valueOf(35),
													lastBusId));
							handler.postDelayed(this, refreshInterval);
						}
					}, refreshInterval);
				} else {
					handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						public void run() {
							new BusNearestTask("GetBusNearestToPickupList",
									MainActivity.this).execute(
									"GetBusNearestToPickupList",
									requestBuilder.getBusNearestToPickupRequest(String.valueOf(35), id));
						}
					}, refreshInterval);
				}
				playerLayout.setVisibility(View.GONE);
				try {
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					if (playPauseButton != null) {
						playPauseButton.setImageDrawable(ContextCompat
								.getDrawable(MainActivity.this, android.R.drawable.ic_media_play));
					}
					if (progressRunnable != null && mainHandler != null) {
						mainHandler.removeCallbacks(progressRunnable);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				releasePlayer(mediaPlayer);
				mediaPlayer = null;
				isAudioPlaying = false;
				return true;
			}
		});
	}

	private void setupLocationServices() {
		// Sets up the fused client with a 5 second, high-accuracy request, which also replaces the
		// shared locationRequest used by onConnected right after this call.
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		settingsClient = LocationServices.getSettingsClient(this);

		locationRequest = new LocationRequest();
		locationRequest.setInterval(5000L);
		locationRequest.setFastestInterval(5000L);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		settingsRequest = builder.build();

		requestLocationUpdates();
	}

	/**
	 * Checks the settings first and registers for updates only if they are satisfied. A new
	 * callback is created on each success. A resolvable failure (RESOLUTION_REQUIRED) opens the
	 * settings dialog with request code 100.
	 */
	@SuppressLint("MissingPermission")
	private void requestLocationUpdates() {
		Task<LocationSettingsResponse> task = settingsClient
				.checkLocationSettings(settingsRequest);
		task.addOnSuccessListener(this,
				new OnSuccessListener<LocationSettingsResponse>() {
					@Override
					public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
						// Runs on the main thread, so Looper.myLooper() below delivers updates
						// there. The callback stores the fix and then calls onLocationChanged,
						// which stores it again and reloads buses while trackLocation is true.
						locationCallback = new LocationCallback() {
							@Override
							public void onLocationResult(LocationResult locationResult) {
								currentLocation = locationResult
										.getLastLocation();

								onLocationChanged(locationResult.getLastLocation());
							}
						};
						fusedLocationClient.requestLocationUpdates(locationRequest,
								locationCallback, Looper.myLooper());
					}
				});

		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				// The settings task fails with an ApiException; only RESOLUTION_REQUIRED is acted
				// on and any other status is ignored.
				int statusCode = ((ApiException) e)
						.getStatusCode();
				switch (statusCode) {
					case CommonStatusCodes.RESOLUTION_REQUIRED:
						try {
							// Show the dialog asking the user to change the
							// location settings.
							ResolvableApiException rae = (ResolvableApiException) e;
							rae.startResolutionForResult(MainActivity.this, 100);
						} catch (IntentSender.SendIntentException sie) {
						}
						break;
				}
			}
		});
	}

	private void removeLocationUpdates() {
		// Nothing to remove when the settings check never succeeded, because the callback is
		// created only on success.
		if (locationCallback == null) {
			return;
		}
		fusedLocationClient.removeLocationUpdates(locationCallback)
				.addOnCompleteListener(this, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
					}
				});
	}

	@Override
	public void onLocationChanged(Location location) {
		// Both location sources end here; after the first arrival list trackLocation is false, and
		// a fix only updates currentLocation for route origins and distance checks.
		currentLocation = location;
		if (trackLocation) {
			loadNearestBuses(location);
		}
	}
}// End of application activity class
