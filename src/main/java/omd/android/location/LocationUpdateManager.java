/*
 * Holds one process-wide instance with the tracking priority, interval and a started flag. start()
 * registers a broadcast request with the fused client, the tracking setters re-register it while
 * started, and stop() removes it. onLocationResult drops fixes that are not newer than the last
 * one it accepted, then stores each remaining fix, updates pending geocodes and passes it to
 * CommunicationService. captureLocationNow asks for one fix, sends it through the same path, then
 * answers its callback.
 */
package omd.android.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.List;

import omd.android.communication.CommunicationService;
import omd.android.communication.LocationUpdatesReceiver;
import omd.android.db.GeocodeDataManager;
import omd.android.db.LocationDataManager;
import omd.android.db.ParameterManager;
import omd.mobile.map.Geocode;

/**
 * Requests fused location updates, delivered as broadcasts to LocationUpdatesReceiver, and hands
 * each accepted fix on: stored as the last location, written into pending geocode submissions and
 * sent to the server (or queued) by CommunicationService.
 */
public class LocationUpdateManager {

	private static final String TAG = LocationUpdateManager.class.getName();

	/**
	 * Fixed request code, so each getPendingIntent call yields an equal PendingIntent and stop()
	 * removes the request that start() made.
	 */
	private static final int REQUEST_CODE = 6150;

	/**
	 * Used by on-the-way tracking: high accuracy, one update per 15 s.
	 */
	private static final long ON_THE_WAY_INTERVAL_MS = 15000L;

	/**
	 * After 10 s the one-shot request in captureLocationNow ends, possibly with no fix.
	 */
	private static final long CAPTURE_TIMEOUT_MS = 10000L;

	private static final Gson gson = new LocationGsonBuilder().build();

	/**
	 * Each constructor call replaces it under the class lock; getInstance only builds one while it
	 * is null.
	 */
	private static LocationUpdateManager instance;

	public interface CaptureCallback {
		void onLocationCaptured(Location location);
	}

	private final Context context;
	private final FusedLocationProviderClient client;
	private boolean started;
	/**
	 * Used until a tracking setter runs: balanced power, one update per 600000 ms (10 min).
	 */
	private int priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY;
	private long intervalMs = 600000L;
	/**
	 * -1, so the first fix with any non-negative time is accepted.
	 */
	private long lastFixTime = -1;

	public LocationUpdateManager(Context context, FusedLocationProviderClient client) {
		this.context = context.getApplicationContext();
		this.client = client;
		synchronized (LocationUpdateManager.class) {
			instance = this;
		}
	}

	public static LocationUpdateManager getInstance(Context context) {
		synchronized (LocationUpdateManager.class) {
			if (instance == null) {
				// The constructor stores itself in instance, so the result of new needs no
				// assignment here.
				new LocationUpdateManager(context, LocationServices.getFusedLocationProviderClient(context));
			}
			return instance;
		}
	}

	public synchronized void start() {
		started = true;
		// No started check, so calling start again simply requests again with the same
		// PendingIntent.
		requestUpdates();
	}

	public synchronized void stop() {
		if (started) {
			started = false;
			client.removeLocationUpdates(getPendingIntent());
		}
	}

	/**
	 * 60 seconds becomes 60000 ms at balanced power.
	 */
	public synchronized void setLowPowerTracking(int seconds) {
		setTracking(Priority.PRIORITY_BALANCED_POWER_ACCURACY, seconds * 1000L);
	}

	public synchronized void setOnTheWayTracking() {
		setTracking(Priority.PRIORITY_HIGH_ACCURACY, ON_THE_WAY_INTERVAL_MS);
	}

	/**
	 * Both callers hold the lock. While stopped, the values are only kept until the next start().
	 */
	private void setTracking(int priority, long intervalMs) {
		this.priority = priority;
		this.intervalMs = intervalMs;
		if (started) {
			requestUpdates();
		}
	}

	private void requestUpdates() {
		try {
			// A failed request is only logged; started stays true.
			client.requestLocationUpdates(new LocationRequest.Builder(priority, intervalMs).build(), getPendingIntent())
					.addOnFailureListener(e -> Log.w(TAG, "Location updates could not be requested", e));
		} catch (SecurityException e) {
			Log.w(TAG, "Location updates need a location permission", e);
		}
	}

	private PendingIntent getPendingIntent() {
		Intent intent = new Intent(context, LocationUpdatesReceiver.class);
		intent.setAction(LocationUpdatesReceiver.ACTION_PROCESS_LOCATION);
		// FLAG_MUTABLE lets the fused client put the location result into the intent.
		return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
	}

	public synchronized String getDiagnosticsSnapshot() {
		return String.format("started=%s priority=%d intervalMs=%d lastFixTime=%d", started, priority, intervalMs, lastFixTime);
	}

	public Location getNextQueuedLocation() {
		return LocationDataManager.poll(context);
	}

	/**
	 * Accepts the fixes that are newer than the last accepted one.
	 */
	public void onLocationResult(List<Location> locations) {
		if (locations == null) {
			return;
		}
		for (Location location : locations) {
			// The lock only covers the time check and update, so the storage and network calls
			// below run without it.
			synchronized (this) {
				// Example: with lastFixTime 1000 and fixes at 900, 1000 and 1200 in one list, only
				// 1200 passes and becomes the new lastFixTime.
				if (location == null || location.getTime() <= lastFixTime) {
					continue;
				}
				lastFixTime = location.getTime();
			}
			// Stored before sending, so getLastLocation returns the fix even if the send below
			// fails.
			ParameterManager.setDBValue(context, ParameterManager.LAST_LOCATION, gson.toJson(location));
			GeocodeDataManager.update(context, new Geocode(location).toString());
			CommunicationService.sendAcceptedLocationIfPossible(context, location);
		}
	}

	/**
	 * Asks for one current fix; the callback gets it, or the last location if none comes.
	 */
	public void captureLocationNow(CaptureCallback callback) {
		try {
			// A null cancellation token means the request can't be cancelled here; it ends with a
			// fix or after CAPTURE_TIMEOUT_MS.
			client.getCurrentLocation(new CurrentLocationRequest.Builder().setPriority(Priority.PRIORITY_HIGH_ACCURACY).setDurationMillis(CAPTURE_TIMEOUT_MS).build(), null)
					.addOnCompleteListener(task -> {
						// A failed task and a request that found no fix both give null, and then
						// the stored last location answers instead, which may itself be null.
						Location location = task.isSuccessful() ? task.getResult() : null;
						if (location != null) {
							// An older fix is dropped inside onLocationResult but is still handed
							// to the callback.
							onLocationResult(Collections.singletonList(location));
						}
						callback.onLocationCaptured(location != null ? location : getLastLocation(context));
					});
		} catch (SecurityException e) {
			Log.w(TAG, "Current location needs a location permission", e);
			// Without permission the callback runs at once, on the calling thread.
			callback.onLocationCaptured(getLastLocation(context));
		}
	}

	public static Location getLastLocation(Context context) {
		String json = ParameterManager.getStringValue(context, ParameterManager.LAST_LOCATION, null);
		// Null when no fix was ever stored.
		return json == null ? null : gson.fromJson(json, Location.class);
	}

	public static Geocode getGeocode(Context context) {
		Location location = getLastLocation(context);
		return location == null ? null : new Geocode(location);
	}
}
