/*
 * Keeps a repeating chain of background sync checks running. The scheduling constructor arms a
 * one-shot alarm, and each time it fires onReceive arms the next one with the same interval and
 * queues a CheckUnsentWorker through WorkManager. The worker asks the communication service to
 * refresh without waiting and downloads assets, so that work runs outside the broadcast. The
 * interval travels in the "timeoutInSeconds" extra of the alarm intent, and cancel stops the chain
 * by cancelling the alarm that matches the same component and REQUEST_CODE.
 */
package omd.android.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;

import omd.android.communication.CommunicationService;
import omd.android.communication.RefreshWorker;
import omd.android.db.AssetManager;
import omd.android.util.Common;

public class CheckUnsent extends BroadcastReceiver {

    private static final String TAG = CheckUnsent.class.getName();

    /**
     * Fixed request code shared by the constructor and cancel, so both address the same
     * PendingIntent and a new alarm replaces the pending one instead of adding another.
     */
    private static final int REQUEST_CODE = 3182;

    /**
     * Minimum timeout in seconds. The actual timeout
     * used will never be smaller than this value.
     */
    private static final int TIMEOUT_MINIMUM = 60;

    /**
     * Interval of the most recently armed alarm; cancel resets it to -1.
     */
    private static int lastTimeoutInSeconds = -1;

    /**
     * Default constructor is required by Android to construct the receiver.
     */
    public CheckUnsent() {

    }

    /**
     * Schedule the task and set the Alarm
     * @param context Context
     * @param timeoutInSeconds set timeout
     */
    public CheckUnsent(Context context, int timeoutInSeconds) {
        // Don't check more often than the minimum
        if (timeoutInSeconds < TIMEOUT_MINIMUM) {
            // For example, a request of 30 seconds becomes 60, so the alarm fires one minute from
            // now.
            timeoutInSeconds = TIMEOUT_MINIMUM;
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, timeoutInSeconds);

        Log.d(TAG, "Setting CheckUnsent alarm for " + cal.getTime() + " with interval of " + timeoutInSeconds + " seconds");

        Intent intent = new Intent(context, CheckUnsent.class);
        intent.putExtra("timeoutInSeconds", timeoutInSeconds);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // next delivery carries the new interval.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            // Cancelling first removes any alarm still pending for this PendingIntent before the
            // new trigger time is set.
            am.cancel(pendingIntent);
        }
        lastTimeoutInSeconds = timeoutInSeconds;
        // Wakes the device only during working time as decided by Common.isWorkingTime; outside it
        // a plain RTC alarm waits until the device is awake. The alarm is allowed while idle but
        // never requested as exact.
        AlarmPermission.scheduleAlarm(context, Common.isWorkingTime(context) ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
                cal.getTimeInMillis(), pendingIntent, true, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received CheckUnsent alarm");
        // Falls back to the minimum when the intent or its extra is missing.
        int timeoutInSeconds = TIMEOUT_MINIMUM;
        if (intent != null) {
            timeoutInSeconds = intent.getIntExtra("timeoutInSeconds", TIMEOUT_MINIMUM);
        }

        // Arms the next alarm before queuing the work, so the chain continues even if this run's
        // work fails.
        new CheckUnsent(context, timeoutInSeconds);

        // The start time lets the worker report how long the job took from enqueue to completion.
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(CheckUnsentWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putLong("startTime", System.currentTimeMillis())
                                        .build()
                        ).build();
        WorkManager.getInstance(context).enqueue(uploadWorkRequest);
    }

    public static void cancel(Context context) {
        Intent intent = new Intent(context, CheckUnsent.class);
        // Extras are not part of PendingIntent matching, so this intent without the interval still
        // finds the alarm armed by the constructor.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            am.cancel(pendingIntent);
        }

        lastTimeoutInSeconds = -1;
    }

    public static class CheckUnsentWorker extends Worker {

        public CheckUnsentWorker(Context context, WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @Override
        public Result doWork() {
            try {
                Context context = getApplicationContext();
                Log.d(TAG, "Received CheckUnsent alarm");

                RefreshWorker communicationService = CommunicationService.getInstance(context);

                if (communicationService != null) {
                    communicationService.startRefreshNoWait(false, false, true, true);
                    AssetManager.download(context);
                } else {
                    Log.w(TAG, "Unable to retrieve service!");
                }

                // A missing startTime reads as 0, which would make elapsedTime equal to the whole
                // current epoch time.
                long startTime = getInputData().getLong("startTime", 0);
                long elapsedTime = System.currentTimeMillis() - startTime;

                return Result.success(
                        new Data.Builder()
                                .putLong("elapsedTime", elapsedTime)
                                .build());

            } catch (Exception e) {
                Log.w(TAG, Common.getStackTrace(e));
                // Any exception, including one from the refresh or download, fails only this run;
                // onReceive has already armed the next alarm.
                return Result.failure();
            }
        }
    }
}
