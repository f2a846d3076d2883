/*
 * Posts and cancels the app's Android notifications for connectivity, synchronization, sending,
 * new tasks and device date mismatches. Connectivity and sync calls share one static SyncState
 * guarded by the class lock, so repeated calls without a state change post nothing. The status
 * notifications share one id and replace each other. onSending shows a notice and schedules a
 * shared Runnable on the main-thread Handler to cancel it a second later, and onUnavailable
 * removes that pending Runnable. New-task notices gather one line per task for the current
 * scheduled day, held per instance.
 */
package omd.android.communication;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Date;
import java.util.Map;

import omd.android.MainActivity;
import omd.android.R;
import omd.android.events.NotificationWipeReceiver;
import omd.android.util.Common;

public class NotificationController {
    public static final String CHANNEL_ID_SYNC = "CHANNEL_ID_SYNC";
    public static final String CHANNEL_ID_NEW_TASK = "CHANNEL_ID_NEW_TASK";
    public static final String CHANNEL_ID_UNAVAILABLE = "CHANNEL_ID_SYNC";
    public static final String CHANNEL_ID_MISMATCHING_DATES = "CHANNEL_ID_MISMATCHING_DATES";

    private static final String TAG = NotificationController.class.getName();

    /**
     * The sending, sync and unavailable ids are all 1, so these notifications occupy one slot:
     * posting one replaces another, and cancelling any of these ids removes whichever is showing.
     */
    private static final int MESSAGE_ID_SENDING = 1;
    private static final int MESSAGE_ID_SYNC = 1;
    private static final int MESSAGE_ID_UNAVAILABLE = 1;
    private static final int MESSAGE_ID_NEW_TASK = 4;
    private static final int MESSAGE_ID_MISMATCHING_DATES = 5;

    private static final String PROPERTY_SCHEDULED = "scheduled";

    private final Context context;
    private final Handler handler;

    /**
     * Epoch milliseconds of a scheduled task from the day whose tasks newTaskDetails lists; 0
     * until the first task arrives.
     */
    private long currentDay = 0;
    /**
     * Accumulated task lines, newest first, each ending in the platform line separator.
     */
    private CharSequence newTaskDetails = "";
    /**
     * Time of the last mismatch notice; -1 lets the first call pass the once-a-minute check.
     */
    private long lastMismatchNotification = -1;

    /**
     * Static, so every instance sees the same state; it is read and written only under the
     * NotificationController class lock.
     */
    private static SyncState syncState = SyncState.NONE;
    /**
     * Created once so that onUnavailable removes exactly the Runnable that onSending posted; it
     * reads context only when run, after the constructor has set it.
     */
    private final Runnable syncAutoCancelCallback = getAutoCancelCallback(MESSAGE_ID_SYNC);

    public NotificationController(Context context) {
        this.context = context;
        // Bound to the main looper, so the delayed auto-cancel runs on the main thread whichever
        // thread calls onSending.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Shows the connection-unavailable notice once per outage; further calls while the state stays
     * UNAVAILABLE only log.
     */
    public void onUnavailable() {
        synchronized (NotificationController.class) {
            Log.d(TAG, "notify: CHANNEL_ID_UNAVAILABLE, MESSAGE_ID_UNAVAILABLE");

            if (!SyncState.UNAVAILABLE.equals(syncState)) {
                int iconId = R.drawable.disconnected_02;
                String channelId = CHANNEL_ID_SYNC;
                String channelName = context.getString(R.string.notification_sync);
                CharSequence title = context.getResources().getString(R.string.communication_fault_title);
                CharSequence message = context.getResources().getString(R.string.connectionUnavailable);

                // Any pending auto-cancel from onSending must be dropped first, because it cancels
                // id 1 and would otherwise remove this notice within a second.
                handler.removeCallbacks(syncAutoCancelCallback);
                notifyStatus(channelId, channelName, MESSAGE_ID_UNAVAILABLE, iconId, title, message);

                syncState = SyncState.UNAVAILABLE;
            } else {
                Log.d(TAG, "Don't notify repeatedly");
            }
        }
    }

    /**
     * Cancels the unavailable notice but moves the state to NONE only from UNAVAILABLE; a SYNCING
     * state is kept, so a later onSync(false) still cancels the sync notice.
     */
    public void onAvailable() {
        synchronized (NotificationController.class) {
            Log.d(TAG, "cancel: MESSAGE_ID_UNAVAILABLE");
            NotificationManagerCompat.from(context).cancel(MESSAGE_ID_UNAVAILABLE);

            if (SyncState.UNAVAILABLE.equals(syncState)) {
                syncState = SyncState.NONE;
            }
        }
    }

    public void onMismatchDate() {
        synchronized (this) {
            // rate limiting to max once a minute
            long now = System.currentTimeMillis();
            // Example: with the last notice at 1000 ms, a call at 61000 returns and a call at
            // 61001 posts.
            if (now <= lastMismatchNotification + 60000) {
                return;
            }
            lastMismatchNotification = now;
        }

        CharSequence text = context.getResources().getString(R.string.mismatchingDate);
        CharSequence summary = context.getResources().getString(R.string.mismatchingDateText);

        // Create the pending intent
        Intent intentSettings = new Intent(Settings.ACTION_SETTINGS);
        // The settings intent carries the app package and uid as extras, and tapping the notice
        // opens the system settings screen.
        intentSettings.putExtra("app_package", context.getPackageName());
        intentSettings.putExtra("app_uid", context.getApplicationInfo().uid);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 10,
                        intentSettings.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE);

        Intent dismissIntent = new Intent(context, NotificationWipeReceiver.class);
        // Dismissing the notice sends a broadcast to NotificationWipeReceiver; the request code is
        // the notice id.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                context, MESSAGE_ID_MISMATCHING_DATES, dismissIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // High-importance channel, named with the notice title text.
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID_MISMATCHING_DATES,
                text, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(chan);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_MISMATCHING_DATES)
                .setSmallIcon(R.drawable.warning)
                .setContentTitle(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(summary))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
                .setPriority(mapPriority(NotificationManager.IMPORTANCE_HIGH))
                .setDeleteIntent(dismissPendingIntent)
                .setOnlyAlertOnce(true)
                .build();

        Log.d(TAG, "notify: MESSAGE_ID_MISMATCHING_DATES, CHANNEL_ID_MISMATCHING_DATES");
        notificationManager.notify(MESSAGE_ID_MISMATCHING_DATES, notification);
    }

    /**
     * Does nothing unless extendedProperties holds a non-null value under "scheduled"; that value
     * must be a Date, or the cast throws ClassCastException.
     */
    public void onNewTask(String summary, Map<String, Object> extendedProperties) {
        if (extendedProperties != null && extendedProperties.containsKey(PROPERTY_SCHEDULED)) {

            Date scheduledDate = (Date) extendedProperties.get(PROPERTY_SCHEDULED);

            if (scheduledDate != null) {
                // When Common.sameDay reports that the task's date is not the day in currentDay,
                // the list restarts for the new day. Example: the details hold Monday tasks and a
                // Tuesday task arrives, so the details are cleared and only the Tuesday line
                // shows.
                if (!Common.sameDay(scheduledDate.getTime(), currentDay)) {
                    currentDay = scheduledDate.getTime();
                    setNewTaskDetails("");
                }
                // the newest task line is prepended to the existing details
                java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
                String scheduledTime = timeFormat.format(scheduledDate);

                // Example: "• <task> Inspect pump <at> 14:30", then a line separator and the older
                // lines. The words in angle brackets come from string resources, and the time uses
                // the device's time format.
                String newTaskDetailLine = "• " +
                        context.getResources().getString(R.string.task) + " " + summary + " " +
                        context.getResources().getString(R.string.at) + " " + scheduledTime + System.getProperty("line.separator") +
                        getNewTaskDetails();

                setNewTaskDetails(newTaskDetailLine);

                CharSequence text = context.getResources().getString(R.string.newTask);
                CharSequence summaryMessage = context.getResources().getString(R.string.newTaskForToday) +
                        System.getProperty("line.separator") + newTaskDetailLine;

                // Create the pending intent
                Intent notificationIntentTemp = new Intent(context, MainActivity.class);
                notificationIntentTemp.putExtra("fromNotification", true);
                // makeRestartActivityTask builds a launch intent for MainActivity's component that
                // clears its existing task; the fromNotification extra is set again because only
                // the component is carried over.
                Intent notificationIntent = Intent.makeRestartActivityTask(notificationIntentTemp.getComponent());
                notificationIntent.setAction(Intent.ACTION_MAIN);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                notificationIntent.putExtra("fromNotification", true);

                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        10, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE);

                Intent dismissIntent = new Intent(context, NotificationWipeReceiver.class);
                PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                        context, MESSAGE_ID_NEW_TASK, dismissIntent, PendingIntent.FLAG_IMMUTABLE);


                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                NotificationChannel chan = new NotificationChannel(CHANNEL_ID_NEW_TASK,
                        text, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(chan);


                Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID_NEW_TASK)
                        .setSmallIcon(R.drawable.omd_icon_plus)
                        .setContentTitle(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(summaryMessage))
                        .setOnlyAlertOnce(false)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setPriority(mapPriority(NotificationManager.IMPORTANCE_HIGH))
                        .setDeleteIntent(dismissPendingIntent)
                        .build();

                Log.d(TAG, "notify: MESSAGE_ID_MISMATCHING_DATES, CHANNEL_ID_MISMATCHING_DATES");
                // Every new task reposts under id 4, replacing the previous notice with the longer
                // list.
                notificationManager.notify(MESSAGE_ID_NEW_TASK, notification);
            }
        }
    }

    public void onSync() {
        onSync(true);
    }

    /**
     * The Runnable only cancels the given id and leaves syncState unchanged.
     */
    private Runnable getAutoCancelCallback(final int messageId) {
        return new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, String.format("auto cancel: %s", messageId));
                NotificationManagerCompat.from(context).cancel(messageId);
            }
        };
    }

    /**
     * Acts only on a real transition. true from NONE or UNAVAILABLE posts the synchronizing
     * notice, and false from SYNCING cancels it; all other calls log and return.
     */
    public void onSync(boolean synchronizing) {
        Log.d(TAG, String.format("onSync: synchronizing=%s", synchronizing));
        synchronized (NotificationController.class) {
            // only act on an actual state change
            if ((synchronizing && SyncState.SYNCING.equals(syncState)) ||
                    (!synchronizing && !SyncState.SYNCING.equals(syncState))) {
                Log.d(TAG, "Don't notify repeatedly");
                return;
            }

            syncState = synchronizing ? SyncState.SYNCING : SyncState.NONE;

            if (synchronizing) {
                int iconId = R.drawable.sync3;
                String channelId = CHANNEL_ID_SYNC;
                String channelName = context.getString(R.string.notification_sync);
                CharSequence message = context.getResources().getString(R.string.synchronizing);
                Log.d(TAG, "notify: CHANNEL_ID_SYNC, MESSAGE_ID_SYNC");
                // The channel name also serves as the title; since this uses id 1, it replaces a
                // showing unavailable notice.
                notifyStatus(channelId, MESSAGE_ID_SYNC, iconId, channelName, message);
            } else {
                Log.d(TAG, "cancel: MESSAGE_ID_SYNC");
                NotificationManagerCompat.from(context).cancel(MESSAGE_ID_SYNC);
            }
        }
    }

    /**
     * Posts the sending notice without reading or changing syncState, then cancels id 1 after 1000
     * ms. Each call queues the same Runnable again, so it runs once per call.
     */
    public void onSending() {
        int iconId = R.drawable.sync3;
        String channelId = CHANNEL_ID_SYNC;
        String channelName = context.getResources().getString(R.string.notification_sync);
        CharSequence message = context.getResources().getString(R.string.sending);

        Log.d(TAG, "notify: CHANNEL_ID_SYNC, MESSAGE_ID_SENDING");
        notifyStatus(channelId, MESSAGE_ID_SENDING, iconId, channelName, message);

        handler.postDelayed(syncAutoCancelCallback, 1000);
    }

    public CharSequence getNewTaskDetails() {
        return newTaskDetails;
    }

    /**
     * Replaces the accumulated lines; onNewTask passes an empty string when a new day starts.
     */
    public void setNewTaskDetails(CharSequence newTaskDetails) {
        this.newTaskDetails = newTaskDetails;
    }

    /**
     * Uses channelName as the title as well; messageId and iconId come in a different order than
     * in the six-argument form.
     */
    private void notifyStatus(String channelId, int messageId, int iconId,
                              CharSequence channelName, CharSequence message) {
        notifyStatus(channelId, channelName, messageId, iconId, channelName, message);
    }

    private void notifyStatus(String channelId, CharSequence channelName, int messageId, int iconId,
                              CharSequence title, CharSequence message) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Low importance with no badge, sound or vibration keeps status notices quiet; the
        // builder's null sound and vibrate do the same for the notification itself.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setShowBadge(false);
        chan.setSound(null, null);
        chan.setVibrationPattern(null);
        // Registering the channel on every post is allowed, because the platform keeps an existing
        // channel's importance and alert settings.
        notificationManager.createNotificationChannel(chan);
        notificationManager.notify(messageId, new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(iconId)
                .setAutoCancel(true)
                .setPriority(mapPriority(NotificationManager.IMPORTANCE_LOW))
                .setSound(null)
                .setVibrate(null)
                .build());
    }

    /**
     * Converts a channel importance to the builder priority of the same level; any other value,
     * such as IMPORTANCE_DEFAULT, gives PRIORITY_DEFAULT.
     */
    private int mapPriority(int communicationImportance) {
        switch (communicationImportance) {
            case NotificationManager.IMPORTANCE_HIGH:
                return NotificationCompat.PRIORITY_HIGH;
            case NotificationManager.IMPORTANCE_LOW:
                return NotificationCompat.PRIORITY_LOW;
            case NotificationManager.IMPORTANCE_MIN:
                return NotificationCompat.PRIORITY_MIN;
            default:
                return NotificationCompat.PRIORITY_DEFAULT;
        }
    }

    /**
     * NONE means no sync or unavailable notice is tracked; a sending notice does not affect it.
     */
    private static enum SyncState {
        SYNCING,
        UNAVAILABLE,
        NONE
    }

    static class EmptyActivity extends Activity {
    }

}
