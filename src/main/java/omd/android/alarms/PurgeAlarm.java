/*
 * Runs a periodic clean-up of old data from the local SQLite database. The scheduling constructor
 * stores the interval in the intent and arms a first alarm five seconds out. Each delivery to
 * onReceive arms the next alarm one interval ahead and starts a Purger background task. Purger
 * holds DBHelper.lock while it deletes records older than seven days from the collection, task,
 * attachment, log and trip tables, then clears the task state cache and closes the database.
 */
package omd.android.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import omd.android.db.DBHelper;
import omd.android.db.tasks.TaskDataManager;

public class PurgeAlarm extends BroadcastReceiver {

    private static final String TAG = PurgeAlarm.class.getName();

    private static final String ALARM_ACTION = PurgeAlarm.class.getName() + ".ALARM";

    /**
     * Interval passed to the scheduling constructor; later alarm deliveries do not update it.
     */
    private static int lastTimeoutInSeconds = -1;

    /**
     * Default constructor is required by Android to construct the objects in
     * AlarmManager.
     */
    public PurgeAlarm() {

    }

    /**
     * Schedule the task and set the Alarm
     *
     * @param context          Context
     * @param timeoutInSeconds set timeout
     */
    public PurgeAlarm(Context context, int timeoutInSeconds) {
        lastTimeoutInSeconds = timeoutInSeconds;
        Intent intent = new Intent(context, PurgeAlarm.class);
        intent.putExtra("timeoutInSeconds", timeoutInSeconds);

        // The first purge runs five seconds after scheduling whatever the interval is; the
        // interval only governs the runs after that.
        schedule(context, intent, 5);
    }

    /**
     * The third argument is the delay until this alarm fires; the interval read from the intent
     * below is only logged and carried forward in the extras.
     */
    private void schedule(Context context, Intent intent, int timeoutInSeconds) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, timeoutInSeconds);

        timeoutInSeconds = intent.getIntExtra("timeoutInSeconds", 24 * 60 * 60);

        Log.d(TAG, "Setting Purge alarm for " + cal.getTime() + " with interval of " + timeoutInSeconds + " seconds");

        // Request code 0 with FLAG_UPDATE_CURRENT makes a later call with a matching intent
        // overwrite the extras of the same PendingIntent, and the cancel below removes its earlier
        // alarm before the new one is set.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (am != null) {
            am.cancel(pendingIntent);
        }

        // Inexact alarm: exact delivery is not requested.
        AlarmPermission.scheduleAlarm(context, AlarmManager.RTC,
                cal.getTimeInMillis(), pendingIntent, false, false);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received Purge Alarm");
        // The default is one day (24 * 60 * 60 = 86400 seconds), used when the intent or its extra
        // is missing.
        int timeoutInSeconds = 86400;
        if (intent != null) {
            timeoutInSeconds = intent.getIntExtra("timeoutInSeconds", 24 * 60 * 60);
        }

        // A fresh intent carries the interval forward, so a run at 03:00 with 86400 seconds arms
        // the next run for 03:00 the following day.
        Intent newIntent = new Intent(context, PurgeAlarm.class);
        newIntent.putExtra("timeoutInSeconds", timeoutInSeconds);

        schedule(context, newIntent, timeoutInSeconds);

        // Deleting happens on an AsyncTask thread so onReceive returns quickly.
        new Purger().execute(context);

    }

    private static class Purger extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            DBHelper dbHelper = DBHelper.getInstance((Context) params[0]);
            // The shared lock serialises this purge with other code that synchronises on
            // DBHelper.lock.
            synchronized (DBHelper.lock) {
                SQLiteDatabase db = null;
                try {
                    long now = System.currentTimeMillis();
                    db = dbHelper.getReadableDatabase();
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // Seven days back is -1 * 24 * 7 = -168 hours. SQLite compares the formatted
                    // cutoff as text, so the comparison follows time order only when the stored
                    // values use the same zero-padded pattern.
                    cal.add(Calendar.HOUR, -1 * 24 * 7);
                    String dateString = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                            .format(cal.getTime());
                    Log.d(TAG, "Purging all tasks scheduled before " + dateString);

                    // CollectionTask rows are selected through their Collection, so they must be
                    // deleted before the collections or the subquery would no longer find them.
                    int deletedCollectionTasks = db.delete("CollectionTask", "collection IN (SELECT id FROM Collection WHERE createdOn < ?)", new String[]{dateString});
                    int deletedCollections = db.delete("Collection", "createdOn < ?", new String[]{dateString});
                    Log.d(TAG, deletedCollectionTasks + " collection tasks deleted. " + deletedCollections + " collections deleted.");
                    // A task counts as old when it has no actualDateTime and its scheduled time is
                    // before the cutoff, or when its actualDateTime is before the cutoff. The Task
                    // delete below uses the same condition and must come after this one, so the
                    // subquery still finds those tasks.
                    int deletedTaskAttachments = db.delete("TaskAttachment", "task IN (SELECT ID FROM Task WHERE ((actualDateTime IS NULL OR actualDateTime = '') AND scheduled < ?) OR ((actualDateTime != '' AND actualDateTime IS NOT NULL) AND actualDateTime < ?))", new String[]{dateString, dateString});
                    Log.d(TAG, deletedTaskAttachments + " task attachments deleted.");

                    // Removes attachments whose task value matches neither a Task id nor any
                    // task's parentTask; attachments with a null task are kept.
                    int deletedOrphanAttachments = db.delete("TaskAttachment", "task IS NOT NULL AND NOT EXISTS (SELECT 1 FROM Task WHERE id = task) AND NOT EXISTS (SELECT 1 FROM Task WHERE parentTask = task)", new String[]{});
                    Log.d(TAG, deletedOrphanAttachments + " orphaned task attachments deleted.");

                    // Start-of-day and end-of-day attachments are removed by their own creation
                    // time rather than by the age of their task.
                    int deletedDayAttachments = db.delete("TaskAttachment", "(subType = 'startOfTheDay' OR subType = 'endOfTheDay') AND createdOn < ?", new String[]{dateString});
                    Log.d(TAG, deletedDayAttachments + " day attachments deleted.");

                    int deletedTasks = db.delete("Task", "id IN (SELECT ID FROM Task WHERE ((actualDateTime IS NULL OR actualDateTime = '') AND scheduled < ?) OR ((actualDateTime != '' AND actualDateTime IS NOT NULL) AND actualDateTime < ?))", new String[]{dateString, dateString});

                    Log.d(TAG, deletedTasks + " tasks deleted. " + deletedTaskAttachments + " attachments deleted." + deletedDayAttachments + " day attachments deleted.");

                    // Log entries whose permanentEntry is 'true' are kept whatever their age.
                    int deletedLogs = db.delete("Log", "createdOn < ? AND permanentEntry != 'true'", new String[]{dateString});

                    Log.d(TAG, deletedLogs + " log entries deleted.");

                    // Trip attachments are selected through Trip, so they are deleted before the
                    // trips.
                    int deletedTripAttachments = db.delete("TripAttachment", "trip IN (SELECT id FROM Trip WHERE day < ?)", new String[]{dateString});
                    Log.d(TAG, deletedTripAttachments + " trip attachments deleted.");

                    int deletedTrips = db.delete("Trip", "day < ?", new String[]{dateString});
                    Log.d(TAG, deletedTrips + " trips deleted.");

                    // The cache is cleared only after every delete above has succeeded, since an
                    // exception skips straight to the catch.
                    TaskDataManager.getMobileStateCache().clear();

                    Log.d(TAG, "Purged after " + (System.currentTimeMillis() - now) + " ms");
                } catch (Exception e) {
                    // An exception stops the remaining deletes, and rows already deleted stay
                    // deleted because no transaction wraps these statements.
                    Log.w(TAG, e);
                } finally {
                    // The database and the helper are both closed even after a failure, and errors
                    // while closing are ignored.
                    if (db != null) {
                        try {
                            db.close();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    try {
                        dbHelper.close();
                    } catch (Exception e) {
                        //Ignore
                    }
                }
            }
            // Always reports true; failures show only in the log.
            return true;
        }
    }
}
