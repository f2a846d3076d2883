/*
 * Persists a bounded first-in first-out queue of Location fixes as JSON in the Location table,
 * with ids taken from the lastLocationId parameter. offer appends a fix, or overwrites the newest
 * queued row when the fix nearly repeats it, then trims the queue to 500 rows by dropping the
 * lowest ids. poll removes and returns the row with the lowest id. Both hold DBHelper.lock, and
 * offer reads and advances the id counter inside that same lock, so two concurrent offers cannot
 * take the same id.
 */
package omd.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;

import omd.android.location.LocationGsonBuilder;
import omd.android.util.Common;

public class LocationDataManager {
    private static final String TAG = LocationDataManager.class.getName();
    /**
     * Cap enforced by trimQueue after each offer; the oldest rows are dropped first.
     */
    private static final int MAX_QUEUED_LOCATIONS = 500;
    /**
     * Thresholds for isDuplicate: a fix repeats the newest queued one when it is within 25 m, its
     * accuracy differs by at most 10 m and its time by at most 30 s.
     */
    private static final float DUPLICATE_DISTANCE_METERS = 25.0f;
    private static final float DUPLICATE_ACCURACY_DELTA_METERS = 10.0f;
    private static final long DUPLICATE_TIME_WINDOW_MS = 30_000L;
    /**
     * Shared by offer, poll and getLatestQueuedLocation, so stored JSON is read back with the same
     * mapping it was written with.
     */
    private static Gson gson = new LocationGsonBuilder().build();

    /**
     * Pairs a row id with its decoded fix so offer can overwrite exactly that row.
     */
    private static class QueuedLocation {
        private final int id;
        private final Location location;

        private QueuedLocation(int id, Location location) {
            this.id = id;
            this.location = location;
        }
    }

    /**
     * A null location is ignored; ageMs is used only for logging and is clamped at 0 for fixes
     * stamped in the future.
     */
    public static void offer(Context ctx, Location location) {
        if (location == null) {
            Log.d(TAG, "null location can't be stored in DB.");
            return;
        }

        long ageMs = Math.max(0L, System.currentTimeMillis() - location.getTime());
        String ljson = gson.toJson(location);
        boolean success = false;
        int oldId;
        int newId = 0;

        synchronized (DBHelper.lock) {
            // lastLocationId holds the next id to assign, 0 on first use. Example: with 7 stored,
            // a new row gets id 7 and 8 is saved afterwards.
            oldId = ParameterManager.getIntValue(ctx, "lastLocationId", 0);
            DBHelper dbHelper = null;

            try {
                dbHelper = new DBHelper(ctx);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                QueuedLocation latest = getLatestQueuedLocation(db);
                // A near-duplicate overwrites the newest row's JSON in place instead of adding a
                // row, so the queue keeps the later fix and the counter does not advance.
                if (latest != null && isDuplicate(latest.location, location)) {
                    ContentValues values = new ContentValues();
                    values.put("location", ljson);
                    db.update(
                            "Location",
                            values,
                            "id = ?",
                            new String[] { Integer.toString(latest.id) });
                    newId = oldId;
                    Log.i(TAG, String.format(
                            "Replaced queued duplicate location id=%d provider=%s accuracy=%.1fm ageMs=%d lat=%.6f lon=%.6f",
                            latest.id,
                            location.getProvider(),
                            location.getAccuracy(),
                            ageMs,
                            location.getLatitude(),
                            location.getLongitude()));
                } else {
                    ContentValues values = new ContentValues();
                    values.put("id", oldId);
                    values.put("location", ljson);
                    db.insert("Location", null, values);
                    newId = oldId + 1;
                    Log.i(TAG, String.format(
                            "Queued location in DB id=%d provider=%s accuracy=%.1fm ageMs=%d lat=%.6f lon=%.6f",
                            oldId,
                            location.getProvider(),
                            location.getAccuracy(),
                            ageMs,
                            location.getLatitude(),
                            location.getLongitude()));
                }

                trimQueue(db);
                success = true;
            } catch (Exception e) {
                Log.e(TAG, "Exception while queueing location.", e);
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }

            // The counter is saved only after a successful insert; after a duplicate overwrite or
            // an exception it is left unchanged. At Integer.MAX_VALUE the next value wraps to 0
            // instead of overflowing.
            if (success && newId != oldId) {
                ParameterManager.setDBValue(
                        ctx,
                        "lastLocationId",
                        String.valueOf(oldId != Integer.MAX_VALUE ? oldId + 1 : 0));
            }
        }
    }

    /**
     * Returns null when the queue is empty, when the oldest row's JSON is empty (that row is then
     * not deleted), or after any exception.
     */
    public static Location poll(Context ctx) {
        Cursor cursor = null;

        synchronized (DBHelper.lock) {
            DBHelper dbHelper = null;

            try {
                dbHelper = new DBHelper(ctx);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                cursor = db.query(
                        "Location",
                        new String[] { "location" },
                        "id = (select min(id) from Location)",
                        new String[0], null, null, null);

                if (cursor.moveToNext()) {
                    String lstring = cursor.getString(0);

                    if (!Common.isEmpty(lstring)) {
                        Location location = gson.fromJson(lstring, Location.class);
                        // The delete follows a successful gson decode, so a parse failure throws
                        // first and leaves the row queued.
                        db.delete(
                                "Location",
                                "id = (select min(id) from Location)",
                                new String[0]);
                        long ageMs = Math.max(0L, System.currentTimeMillis() - location.getTime());
                        Log.i(TAG, String.format(
                                "Polled location from DB provider=%s accuracy=%.1fm ageMs=%d lat=%.6f lon=%.6f",
                                location.getProvider(),
                                location.getAccuracy(),
                                ageMs,
                                location.getLatitude(),
                                location.getLongitude()));
                        return location;
                    } else {
                        Log.d(TAG, "Empty queued location found in DB.");
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception occurred while polling the next location from DB.", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
            return null;
        }
    }

    /**
     * Reads the row with the largest id and returns null for an empty table or empty JSON. The
     * caller owns db and keeps it open.
     */
    private static QueuedLocation getLatestQueuedLocation(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            cursor = db.query(
                    "Location",
                    new String[] { "id", "location" },
                    "id = (select max(id) from Location)",
                    new String[0], null, null, null);
            if (!cursor.moveToFirst()) {
                return null;
            }

            String lstring = cursor.getString(1);
            if (!Common.isNotEmpty(lstring)) {
                return null;
            }

            Location location = gson.fromJson(lstring, Location.class);
            return new QueuedLocation(cursor.getInt(0), location);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Example: fixes 20 s apart and 18 m from each other, with accuracies of 12 m and 5 m, give a
     * delta of 7 m, so the candidate is a duplicate; at 31 s apart it is not, whatever the
     * distance.
     */
    private static boolean isDuplicate(Location latest, Location candidate) {
        if (latest == null || candidate == null) {
            return false;
        }

        if (Math.abs(latest.getTime() - candidate.getTime()) > DUPLICATE_TIME_WINDOW_MS) {
            return false;
        }

        float distanceMeters = latest.distanceTo(candidate);
        float accuracyDelta = Math.abs(latest.getAccuracy() - candidate.getAccuracy());
        return distanceMeters <= DUPLICATE_DISTANCE_METERS
                && accuracyDelta <= DUPLICATE_ACCURACY_DELTA_METERS;
    }

    /**
     * Example: 503 rows against the cap of 500 give overflow 3 and remove the three lowest ids; at
     * 500 rows or fewer nothing is deleted.
     */
    private static void trimQueue(SQLiteDatabase db) {
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("select count(*) from Location", new String[0]);
            if (!cursor.moveToFirst()) {
                return;
            }

            int count = cursor.getInt(0);
            int overflow = count - MAX_QUEUED_LOCATIONS;
            if (overflow > 0) {
                db.execSQL(
                        "delete from Location where id in ("
                                + "select id from Location order by id asc limit " + overflow
                                + ")");
                Log.w(TAG, String.format("Trimmed queued locations overflow=%d max=%d",
                        overflow,
                        MAX_QUEUED_LOCATIONS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
