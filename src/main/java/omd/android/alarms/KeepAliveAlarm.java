package omd.android.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import omd.android.communication.CommunicationService;
import omd.android.communication.client.PushClientManager;
import omd.android.util.Common;

/**
 * Receiver that sends a keep-alive through the CommunicationService when it fires. The service
 * schedules the next one while sending.
 */
public class KeepAliveAlarm extends BroadcastReceiver {

    private static final String TAG = KeepAliveAlarm.class.getName();

    private static final int REQUEST_CODE = 4711;

    /** Minimum interval in seconds; 0 (no location sending) also gets it. */
    private static final int TIMEOUT_MINIMUM = 60;

    /**
     * Default constructor is required by Android to construct the receiver.
     */
    public KeepAliveAlarm() {

    }

    /**
     * Replaces any pending keep-alive alarm with one that fires in timeoutInSeconds.
     */
    public KeepAliveAlarm(Context context, int timeoutInSeconds) {
        if (timeoutInSeconds < TIMEOUT_MINIMUM) {
            timeoutInSeconds = TIMEOUT_MINIMUM;
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, timeoutInSeconds);

        Log.d(TAG, "Setting KeepAliveAlarm for " + cal.getTime() + " with interval of " + timeoutInSeconds + " seconds");

        Intent intent = new Intent(context, KeepAliveAlarm.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(pendingIntent);
        }
        AlarmPermission.scheduleAlarm(context, Common.isWorkingTime(context) ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC,
                cal.getTimeInMillis(), pendingIntent, true, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received KeepAliveAlarm");
        PushClientManager pushClientManager = CommunicationService.getInstance(context, this);
        try {
            pushClientManager.sendKeepAlive();
        } finally {
            pushClientManager.release();
        }
    }
}
