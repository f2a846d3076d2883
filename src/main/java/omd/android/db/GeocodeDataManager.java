/*
 * Keeps a queue table of task attachment ids that should receive a geocode after submission, and
 * later applies one geocode to all of them. add records or re-stamps an attachment id. update
 * writes the geocode into each still unsent queued attachment whose entry lies inside the
 * configured window and clears it for older ones, then empties the queue and requests a refresh if
 * anything changed. isAnyGeocodePending reports whether any entry is still inside the window and
 * empties the queue when none is. All three methods hold DBHelper.lock, so their work on
 * GeocodePostSubmission doesn't interleave.
 */
package omd.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import omd.android.communication.CommunicationService;
import omd.android.communication.RefreshWorker;

public class GeocodeDataManager {
    private static final String TAG = GeocodeDataManager.class.getName();

    /**
     * Any exception is logged and swallowed; setTransactionSuccessful is then skipped, so
     * endTransaction rolls back and the caller gets no signal that nothing was queued.
     */
    public static void add(Context ctx, String taId) {
        ContentValues values = new ContentValues();
        values.put("taskAttachment", taId);

        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            SQLiteDatabase db = null;

            try {
                dbHelper = new DBHelper(ctx);
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                // CONFLICT_IGNORE makes insertWithOnConflict return -1 instead of throwing when
                // the row can't be inserted, which leads to the timestamp refresh below.
                long recordId = db.insertWithOnConflict(
                        "GeocodePostSubmission",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE);

                // Refreshing the timestamp restarts the entry's window, so an attachment added
                // twice is judged by its latest add.
                if (recordId == -1) {
                    // Possible if a taskAttachment was already queued for geocode update
                    db.execSQL(
                            "UPDATE GeocodePostSubmission" +
                            " SET timestamp = CURRENT_TIMESTAMP WHERE taskAttachment = ?",
                            new Object[]{
                                    taId
                            });
                    Log.d(TAG, String.format("GeocodePostSubmission already existed; refreshed timestamp for taId=%s", taId));
                } else {
                    Log.d(TAG, String.format("Added GeocodePostSubmission for taId=%s", taId));
                }

                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "Exception while queueing geocode-taskAttachment reference.", e);
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
    }

    /**
     * Returns the number of TaskAttachment rows changed, or 0 after any exception, in which case
     * the whole transaction, including the queue deletion, is rolled back.
     */
    public static int update(Context ctx, String geocode) {
        int updated = 0;
        int geocodeUpdateSeconds = FlowPreferenceManager.getGeocodePostSubmissionSeconds(ctx);

        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            SQLiteDatabase db = null;

            try {
                dbHelper = new DBHelper(ctx);
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();

                Log.d(TAG, "Processing GeocodePostSubmission for geocode update...");

                // strftime('%s') turns the stored timestamp into Unix seconds and the factor 1000
                // into milliseconds, so it compares directly with System.currentTimeMillis().
                Cursor cursor = db.rawQuery(
                        "SELECT taskAttachment, strftime('%s', timestamp) * 1000 AS timestamp FROM GeocodePostSubmission",
                        null);

                // Long multiplication keeps a large seconds setting from overflowing int. Example:
                // with 300 seconds and now at 1,000,000 ms the cutoff is 700,000; an entry at
                // 800,000 gets the geocode, while one at 600,000 has its geocode set to null.
                long cutoffTime = System.currentTimeMillis() -
                        (geocodeUpdateSeconds * 1000L);

                while (cursor.moveToNext()) {
                    int taskAttachmentId = cursor.getInt(cursor.getColumnIndexOrThrow("taskAttachment"));
                    long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));

                    ContentValues values = new ContentValues();

                    if (timestamp >= cutoffTime) {
                        values.put("geocode", geocode);
                        Log.d(TAG, "Setting geocode for taskAttachment " + taskAttachmentId);
                    } else {
                        values.putNull("geocode");
                        Log.d(TAG, "Geocode too old. Clearing geocode for taskAttachment " + taskAttachmentId);
                    }

                    // The sent IS NULL condition leaves already transmitted attachments untouched,
                    // so updated counts only unsent rows; an id with no matching row adds 0.
                    updated += db.update(
                            "TaskAttachment",
                            values,
                            "id = ? AND sent IS NULL",
                            new String[]{ String.valueOf(taskAttachmentId) });
                }

                cursor.close();

                // Every queue entry is removed, fresh or expired, so each add is consumed by at
                // most one update.
                int deleted = db.delete("GeocodePostSubmission", null, null);
                Log.d(TAG, "Deleted " + deleted + " GeocodePostSubmission rows.");
                db.setTransactionSuccessful();

                if (updated > 0) {
                    RefreshWorker worker = CommunicationService.getInstance(ctx);
                    if (worker != null) {
                        worker.startRefresh(false, true, true);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while updating geocodes in DB.", e);
                updated = 0;
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }

        return updated;
    }

    /**
     * Returns true when at least one entry's timestamp lies within the last configured seconds;
     * returns false on an empty queue, when all entries are older, or after any exception.
     */
    public static boolean isAnyGeocodePending(Context ctx) {
        // The preference is negated so the modifier reads e.g. '-300 seconds', making
        // datetime('now', ...) the start of the window.
        String query = String.format(
                "select taskAttachment from %s where timestamp >= datetime('now', '%s seconds') LIMIT 1",
                "GeocodePostSubmission",
                FlowPreferenceManager.getGeocodePostSubmissionSeconds(ctx) * -1);

        String[] args = new String[0];
        Cursor cursor = null;
        boolean pending = false;

        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;
            try {
                dbHelper = DBHelper.getInstance(ctx);
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery(query, args);

                Log.d(TAG, "Checking pending GeocodePostSubmission ...");
                pending = cursor.moveToNext();

                if (pending) {
                    Log.d(TAG, "... at least one GeocodePostSubmission is pending");
                } else {
                    Log.d(TAG, "... no GeocodePostSubmission is pending");
                    // No entry is inside the window here, so every remaining row is expired and
                    // the whole table is cleared.
                    int deleted = db.delete("GeocodePostSubmission", null, null);
                    Log.d(TAG, String.format("%d outdated GeocodePostSubmission were deleted.", deleted));
                }
            } catch (Exception e) {
                Log.e(TAG, "An exception occurred while checking pending geocode post-submissions.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }

            return pending;
        }
    }
}
