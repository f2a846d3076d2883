package omd.android.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Calendar;

import omd.android.communication.CommunicationService;
import omd.android.util.Common;

/**
 * Self-rescheduling receiver that restarts location updates on every delivery, exact when the OS
 * permits.
 */
public class LocationUpdateAlarm extends BroadcastReceiver {

    private static final String TAG = LocationUpdateAlarm.class.getName();

    /**
     * The request code used in scheduling broadcast alarm.
     */
    private static final int REQUEST_CODE = 8150;

    /** Minimum location update interval of 60 seconds always. */
    private static final int TIMEOUT_MINIMUM = 60;

    private static int lastTimeoutInSeconds = -1;

    /**
     * Default constructor is required by Android to construct the objects in
     * AlarmManager.
     */
    public LocationUpdateAlarm() {

    }

    /**
     * Create an instance of LocationUpdateAlarm and set the request.
     *
     * @param ctxt
     *            {@link Context}
     * @param timeoutInSeconds
     *            Interval
     */
    public LocationUpdateAlarm(Context ctxt, int timeoutInSeconds) {
        Intent intent = new Intent(ctxt, LocationUpdateAlarm.class);
        if (timeoutInSeconds < TIMEOUT_MINIMUM) {
            timeoutInSeconds = TIMEOUT_MINIMUM;
        }
        intent.putExtra("timeoutInSeconds", timeoutInSeconds);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The old alarm is cancelled before the new one is set, so repeated calls keep only one
        // pending alarm.
        cancel(ctxt, pendingIntent);
        lastTimeoutInSeconds = timeoutInSeconds;

        // PendingIntent.getBroadcast without FLAG_NO_CREATE returns an intent, so this retry only
        // matters if it returns null.
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getBroadcast(ctxt, REQUEST_CODE,
                    intent, PendingIntent.FLAG_IMMUTABLE);
        }

        // Outside working time RTC is used, so the alarm does not wake the device and fires on the
        // next wake.
        int type = Common.isWorkingTime(ctxt) ? AlarmManager.RTC_WAKEUP
                : AlarmManager.RTC;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, timeoutInSeconds);

        Log.i(TAG, "Setting LocationUpdateAlarm for " + cal.getTime() + " with interval of " + timeoutInSeconds + " seconds");
        // Allowed while idle, exact when the OS permits it.
        AlarmPermission.scheduleAlarm(ctxt, type, cal.getTimeInMillis(), pendingIntent, true, true);
    }

    /**
     * Called by Android when the alarm should be fired.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Same 60-second fallback as TIMEOUT_MINIMUM, so a bare broadcast reschedules at the
        // minimum.
        int timeoutInSeconds = 60;

        if (intent != null) {
            timeoutInSeconds = intent.getIntExtra("timeoutInSeconds", 60);
        }

        Log.i(TAG, String.format("Received LocationUpdateAlarm timeout=%ds workingTime=%s", timeoutInSeconds,
                Common.isWorkingTime(context)));

        new LocationUpdateAlarm(context, timeoutInSeconds);
        // Runs on a background thread because onReceive runs on the main thread.
        new LocationUpdatesStarter().execute(context);

    }

    /** Cancel any existing LocationUpdate requests. */
    public static void cancel(Context ctxt, PendingIntent locationPendingIntent) {
        if (locationPendingIntent != null) {
            Log.d(TAG, "Cancelling LocationUpdateAlarm");
            AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
            // am is not null-checked here, unlike in the other alarms.
            am.cancel(locationPendingIntent);
        } else {
            Log.d(TAG, "Not cancelling LocationUpdateAlarm, pendingIntent does not exist.");
        }
    }

    /** Cancel any existing LocationUpdate requests. */
    public static void cancel(Context ctxt) {
        Intent intent = new Intent(ctxt, LocationUpdateAlarm.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, REQUEST_CODE, intent,
                PendingIntent.FLAG_IMMUTABLE);
        cancel(ctxt, pendingIntent);
        lastTimeoutInSeconds = -1;
    }

    /**
     * Start location updates in a worker thread.
     */
    private static class LocationUpdatesStarter extends AsyncTask<Context, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Context... params) {
            CommunicationService.startLocationUpdates(params[0]);
            return true;
        }
    }

}
