/*
 * Receives fused location broadcasts carrying the location action and a `LocationResult`, logs how
 * many fixes arrived and the age of the newest one, and passes the whole list to the
 * `LocationUpdateManager` singleton. Other intents are ignored.
 */
package omd.android.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

import java.util.List;

import omd.android.location.LocationUpdateManager;

public class LocationUpdatesReceiver extends BroadcastReceiver {

    public static final String ACTION_PROCESS_LOCATION = "omd.android.location.ACTION_PROCESS_LOCATION";

    private static final String TAG = LocationUpdatesReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_PROCESS_LOCATION.equals(intent.getAction()) && LocationResult.hasResult(intent)) {
            LocationResult result = LocationResult.extractResult(intent);
            List<Location> locations = result.getLocations();
            // The newest fix is taken as the last list entry; an empty or missing list gives no
            // newest fix.
            Location newest = (locations == null || locations.isEmpty()) ? null : locations.get(locations.size() - 1);
            // Age is now minus the fix time, clamped at 0, with -1 meaning no fix. For example, a
            // fix stamped 1500 ms ago logs 1500, while one stamped in the future logs 0.
            long ageMs = newest == null ? -1 : Math.max(0, System.currentTimeMillis() - newest.getTime());
            Log.i(TAG, String.format("Received fused location broadcast count=%d newestAgeMs=%d", locations == null ? 0 : locations.size(), ageMs));
            LocationUpdateManager locationUpdateManager = LocationUpdateManager.getInstance(context);
            if (locationUpdateManager != null) {
                locationUpdateManager.onLocationResult(locations);
            }
        }
    }
}
