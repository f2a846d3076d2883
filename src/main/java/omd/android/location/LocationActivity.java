/*
 * Lets the user pick a point by panning a Google map and returns the camera target as a Location
 * result. onCreate wires the confirm and reset-zoom buttons and requests the map. onMapReady adds
 * markers for the OTHER_LOCATIONS extra, computes their bounding box and, 100 ms later, passes it
 * to resetCamera, which stores padded reset bounds and moves the camera. The centered flag is
 * shared by the camera listener, fineTuneCenterLatLng and onBackPressed; each reset sets it and a
 * pan without a zoom change clears it. Confirming drops a marker and finishes 750 ms later.
 */
package omd.android.location;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveStartedListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import omd.android.R;
import omd.android.ui.Debouncer;
import omd.android.util.Common;
import omd.mobile.map.Geocode;

public class LocationActivity extends AppCompatActivity implements OnMapReadyCallback {

	public static final String OTHER_LOCATIONS = "OTHER_LOCATIONS";
	public static final String MY_LOCATION_LAYER = "MY_LOCATION_LAYER";

	public static final String LOCATION = "LOCATION";
	public static final String LOCATION_NAME = "OMD_TITLE";
	public static final String LOCATION_GEOCODE = "GEOCODE";
	public static final String LOCATION_PROVIDER = "manual";

	/**
	 * Same key string as LOCATION_NAME, so both constants read and write one extra.
	 */
	public static final String MARKER_TITLE = "OMD_TITLE";
	public static final String MARKER_DETAILS = "OMD_MARKER_DETAILS";
	public static final String MARKER_VISIBLE = "OMD_MARKER_VISIBLE";
	public static final String MARKER_CENTER = "OMD_MARKER_CENTER";
	public static final String MARKER_HUE = "OMD_MARKER_HUE";

	private static final String TAG = LocationActivity.class.getName();
	private static final String MINLAT = "MINLAT";
	private static final String MINLNG = "MINLNG";
	private static final String MAXLAT = "MAXLAT";
	private static final String MAXLNG = "MAXLNG";
	/**
	 * Null until onMapReady; while it is null, resetCamera and showCenterMarkerAndFinish do
	 * nothing.
	 */
	private GoogleMap googleMap = null;
	private String locationName;
	private ArrayList<Location> otherLocations;
	/**
	 * Padded camera region last applied; the reset-zoom button returns to it.
	 */
	private double resetMinLat;
	private double resetMinLng;
	private double resetMaxLat;
	private double resetMaxLng;
	/**
	 * Point kept at the screen centre on zoom changes while centered is true; when null, the
	 * bounds alone decide the view.
	 */
	private LatLng centerLatLng = null;
	/**
	 * Set by every camera reset and cleared by a pan at an unchanged zoom; onBackPressed reads it
	 * to skip the confirmation.
	 */
	private boolean centered = false;
	/**
	 * Non-null once confirmation has started, so later taps on confirm add no second marker or
	 * timer.
	 */
	private Timer finishTimer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getSupportActionBar();
		if (ab != null)
			ab.hide();

		setContentView(R.layout.location_map);
		ImageView confirm = findViewById(R.id.confirm_location);
		confirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (Debouncer.getSingleDebouncer().start()) {
					Common.setVisualResponse(view);
					showCenterMarkerAndFinish();
				}
			}
		});
		ImageView maximize = findViewById(R.id.reset_zoom);
		maximize.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (Debouncer.getSingleDebouncer().start()) {
					Common.setVisualResponse(view);
					resetCamera();
				}
			}
		});
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Enables the zoom controls and installs the camera-move listener, then builds markers and
	 * bounds from the intent extras; without extras it shows the whole world with the my-location
	 * layer on.
	 */
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.setOnCameraMoveStartedListener(onCameraMoveStartedListener);

		Bundle extras = getIntent().getExtras();
		double minLat = 0d, minLng = 0d, maxLat = 0d, maxLng = 0d;
		if (extras != null) {
			googleMap.setMyLocationEnabled(extras.getBoolean(MY_LOCATION_LAYER));
			locationName = extras.getString(LOCATION_NAME);
			otherLocations = extras.getParcelableArrayList(OTHER_LOCATIONS);

			// Inverted extremes so the first location sets every bound; with no locations
			// whole-world bounds are used.
			minLat = Double.MAX_VALUE;
			minLng = Double.MAX_VALUE;
			maxLat = -Double.MAX_VALUE;
			maxLng = -Double.MAX_VALUE;

			// Center position
			LatLng centerLatLng = null;

			// The local centerLatLng declared above shadows the field, which only resetCamera
			// sets; if several locations ask to be the centre, the last one wins.
			if (otherLocations != null && otherLocations.size() > 0) {
				for (Location location : otherLocations) {
					// Every location widens the bounding box, but only visible ones get a marker,
					// so hidden points still affect the zoom.
					MarkerOptions marker = new MarkerOptions();
					marker.position(new LatLng(location.getLatitude(), location.getLongitude()));

					// Calculate zoom bounding rect
					minLat = Math.min(minLat, location.getLatitude());
					minLng = Math.min(minLng, location.getLongitude());
					maxLat = Math.max(maxLat, location.getLatitude());
					maxLng = Math.max(maxLng, location.getLongitude());

					// Extract marker properties
					boolean markerCenter = false;
					// A location with no extras becomes a visible, non-centre marker with the
					// default icon and no title.
					boolean markerVisible = true;
					String title = null;
					String details = null;
					Float markerHue = null;
					Bundle locationExtras = location.getExtras();
					if (locationExtras != null) {
						markerCenter = locationExtras.getBoolean(MARKER_CENTER, false);
						markerVisible = locationExtras.getBoolean(MARKER_VISIBLE, true);
						if (markerVisible) {
							// Set marker details only for visible markers
							title = locationExtras.getString(MARKER_TITLE);
							details = locationExtras.getString(MARKER_DETAILS);
							// getFloat returns 0 for a missing key, so a visible marker whose
							// location has extras always gets a hue, which is 0 when none was
							// given.
							markerHue = locationExtras.getFloat(MARKER_HUE);
						}
					}
					if (markerVisible) {
						if (Common.isNotEmpty(title)) marker.title(title);
						if (Common.isNotEmpty(details)) marker.title(details);
						if (markerHue != null) {
							marker.icon(BitmapDescriptorFactory.defaultMarker(markerHue));
						}
						googleMap.addMarker(marker);	
					}

					// Set location as map center
					if (markerCenter)
						centerLatLng = new LatLng(location.getLatitude(), location.getLongitude());
				}
			}
			else {
				// No locations: near-whole-world bounds, kept just inside the ±90 latitude and
				// ±180 longitude limits.
				minLat = -89.999;
				minLng = -179.999;
				maxLat = 89.999;
				maxLng = 179.999;
			}

			final double finalMinLat = minLat;
			final double finalMinLng = minLng;
			final double finalMaxLat = maxLat;
			final double finalMaxLng = maxLng;
			final LatLng finalCenterLatLng = centerLatLng;
			final Handler handler = new Handler();
			// The camera move runs 100 ms later through this thread's Handler instead of inside
			// onMapReady; newLatLngBounds(bounds, padding), used by resetCamera, requires the map
			// view to have been laid out.
			handler.postDelayed(new Runnable() {
				public void run() {
					resetCamera(finalMinLat, finalMinLng, finalMaxLat, finalMaxLng, finalCenterLatLng);
				}
			}, 100);
		}
		else {
			googleMap.setMyLocationEnabled(true);
			minLat = -89.999;
			minLng = -179.999;
			maxLat = 89.999;
			maxLng = 179.999;
			final double finalMinLat = minLat;
			final double finalMinLng = minLng;
			final double finalMaxLat = maxLat;
			final double finalMaxLng = maxLng;
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					resetCamera(finalMinLat, finalMinLng, finalMaxLat, finalMaxLng, null);
				}
			}, 100);
		}
	}

	/**
	 * Pads the box by 20% of its span on each side. With a centre point it instead builds a box
	 * around that point, each half of which is the full span plus 20%. Example: latitudes 48.1 to
	 * 48.3 give a span of 0.2 and padding of 0.04, so 48.06 to 48.34; with a centre at 48.2 the
	 * result is 47.96 to 48.44.
	 */
	private void resetCamera(double minLat, double minLng, double maxLat, double maxLng, LatLng centerLatLng) {
		double dLat = maxLat - minLat;
		double dLng = maxLng - minLng;
		double lat20pct = dLat * 0.2;
		double lng20pct = dLng * 0.2;
		this.centerLatLng = centerLatLng;
		if (centerLatLng == null) {
			resetMinLat = minLat - lat20pct;
			resetMinLng = minLng - lng20pct;
			resetMaxLat = maxLat + lat20pct;
			resetMaxLng = maxLng + lng20pct;	
		}
		else {
			resetMinLat = centerLatLng.latitude - dLat - lat20pct;
			resetMinLng = centerLatLng.longitude - dLng - lng20pct;
			resetMaxLat = centerLatLng.latitude + dLat + lat20pct;
			resetMaxLng = centerLatLng.longitude + dLng + lng20pct;	
		}
		resetCamera();
	}

	/**
	 * Applies the stored reset bounds; called after onMapReady and by the reset-zoom button.
	 */
	private void resetCamera() {
		// A single location gives zero span and zero padding. Spans under 0.002 are widened by
		// 0.001 on each side, so 48.2 becomes 48.199 to 48.201, and the widened values stay in the
		// fields.
		if (googleMap != null) {
			// Do not use 0 delta!
			if (Math.abs(resetMinLat - resetMaxLat) < 0.002) {
				resetMinLat -= 0.001;
				resetMaxLat += 0.001;
				Log.w(TAG, String.format("Resetting invalid latitude bounds of zoom region: %f/%f", resetMinLat, resetMaxLat));
			}
			if (Math.abs(resetMinLng - resetMaxLng) < 0.002) {
				resetMinLng -= 0.001;
				resetMaxLng += 0.001;
				Log.w(TAG, String.format("Resetting invalid longitude bounds of zoom region: %f/%f", resetMinLng, resetMaxLng));
			}
			LatLngBounds latLngBounds = new LatLngBounds(new LatLng(resetMinLat, resetMinLng),
					new LatLng(resetMaxLat, resetMaxLng));
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
			// centered is set before fineTuneCenterLatLng so that a centre point replaces the
			// middle of the bounds while the bounds' zoom is kept.
			synchronized (this) {
				centered = true;
				fineTuneCenterLatLng();
			}
		}
	}

	/**
	 * zoom holds the value seen at the previous user-driven move start; -1 means none yet. Only
	 * gesture and API-animation moves are handled, and other reasons are ignored.
	 */
	private OnCameraMoveStartedListener onCameraMoveStartedListener = new OnCameraMoveStartedListener() {
		private float zoom = -1.0f;
		public void onCameraMoveStarted(int reason) {
			switch (reason) {
			case OnCameraMoveStartedListener.REASON_GESTURE:
			case OnCameraMoveStartedListener.REASON_API_ANIMATION:
				float newZoom = googleMap.getCameraPosition().zoom;
				// The same zoom as at the last start means a pan, which drops centered; a changed
				// zoom, or the first move, re-centres on the centre point if the view is still
				// centered.
				if (zoom > -1 && zoom == newZoom) {
					// If only the center changes, drop the centered flag
					if (centered) {
						centered = false;
					}
				}
				else {
					// Zoom level changed
					fineTuneCenterLatLng();
				}
				zoom = newZoom;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Moves the camera to the centre point at the current zoom, and only while a centre point
	 * exists and centered is true.
	 */
	private void fineTuneCenterLatLng() {
		synchronized (this) {
			if (centerLatLng != null && centered) {
				CameraPosition cameraPosition = googleMap.getCameraPosition();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(centerLatLng, cameraPosition.zoom)));
			}	
		}
	}

	@Override
	public void onBackPressed() {
		// Camera still centered, no confirmation required
		if (centered) {
			super.onBackPressed();
		}
		else {
			// After a pan, back asks first: Yes sets RESULT_CANCELED and leaves, while No keeps
			// the screen open.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.location);
			// Yes/No choice
			alertDialogBuilder
				.setMessage(R.string.dismiss_location_activity_message)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						setResult(RESULT_CANCELED);
						// LocationActivity.super reaches the superclass's back handling instead of
						// this override, which would show the dialog again.
						LocationActivity.super.onBackPressed();
					}
				})
				.setCancelable(true)
				.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Do nothing
						}
					}
				);
			alertDialogBuilder.create().show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		writeStateToBundle(savedInstanceState);
	}

	/**
	 * Only the other locations and the reset bounds are saved; locationName, centerLatLng and
	 * centered are not.
	 */
	private void writeStateToBundle(Bundle bundle) {
		bundle.putParcelableArrayList(OTHER_LOCATIONS, otherLocations);
		bundle.putDouble(MINLAT, resetMinLat);
		bundle.putDouble(MINLNG, resetMinLng);
		bundle.putDouble(MAXLAT, resetMaxLat);
		bundle.putDouble(MAXLNG, resetMaxLng);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			readStateFromBundle(savedInstanceState);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void readStateFromBundle(Bundle bundle) {
		otherLocations = bundle.getParcelableArrayList(OTHER_LOCATIONS);
		resetMinLat = bundle.getDouble(MINLAT, -89.999);
		resetMinLng = bundle.getDouble(MINLNG, -179.999);
		resetMaxLat = bundle.getDouble(MAXLAT, 89.999);
		resetMaxLng = bundle.getDouble(MAXLNG, 179.999);
	}
	
	/**
	 * Runs once, because finishTimer stays set and later calls do nothing. The Timer fires on a
	 * background thread after 750 ms, so setResult and finish are posted back to the UI thread.
	 */
	private void showCenterMarkerAndFinish() {
		synchronized (this) {
			if (finishTimer == null && googleMap != null) {
				MarkerOptions marker = new MarkerOptions();
				marker.icon(BitmapDescriptorFactory.defaultMarker(120));
				marker.position(googleMap.getCameraPosition().target);
				googleMap.addMarker(marker);
				finishTimer = new Timer();
				finishTimer.schedule(new TimerTask() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								setResult();
								finish();	
							}
						});
					}
				}, 750);
			}
		}
	}
	
	/**
	 * Builds the result from the camera target at the moment it runs: a Location with provider
	 * "manual" whose extras hold a Geocode string and the location name, plus the unchanged other
	 * locations. If the map never became ready, no result is set.
	 */
	private void setResult() {
		GoogleMap map = googleMap;
		if (map != null) {
			CameraPosition cameraPosition = map.getCameraPosition();
			LatLng coordinates = cameraPosition.target;
			Location location = new Location(LOCATION_PROVIDER);
			location.setLatitude(coordinates.latitude);
			location.setLongitude(coordinates.longitude);

			Bundle locationExtras = new Bundle();
			locationExtras.putString(LOCATION_GEOCODE, (new Geocode(0, 0, coordinates.latitude, coordinates.longitude, 4L).toString()));
			locationExtras.putString(LOCATION_NAME, locationName);
			location.setExtras(locationExtras);

			Bundle mapExtras = new Bundle();
			mapExtras.putParcelable(LOCATION, location);
			mapExtras.putParcelableArrayList(OTHER_LOCATIONS, otherLocations);

			Intent intent = new Intent();
			intent.putExtras(mapExtras);

			super.setResult(RESULT_OK, intent);
		}		
	}
}
