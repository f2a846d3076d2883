/*
 * Stores app execution state as string name/value rows in the SQLite "Parameter" table and reads
 * them back as typed values. Every typed getter goes through getDBValue, which returns null when
 * the row is missing or the query fails. The getter then uses the caller's default when the text
 * is empty or cannot be parsed. Every database call holds DBHelper.lock and opens and closes its
 * own DBHelper, so reads and writes in this class run one at a time.
 * getNonPermanentParamsWhereClause builds a placeholder clause so callers can act on every row
 * except those named in PERMANENT_PARAMS.
 */
package omd.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Date;

import omd.android.util.Common;

/**
 * Defines name-value persistence using SQLite.
 */
public class ParameterManager {

	/**
	 * Log tag, the fully qualified class name.
	 */
	public static final String TAG = ParameterManager.class.getName();
	// Table "Parameter" stores execution state of the app

	public static final String CURRENT_TASK = "currentTask";
	public static final String DEVICE_ID = "deviceId";
	public static final String PUSH_CLIENT_ID = "pushClientId";
	public static final String RFID_SCAN_CATEGORY = "RFIDScanCategory";
	public static final String BARCODE_SCAN_CATEGORY = "BarcodeScanCategory";
	public static String START_OF_DAY_MILEAGE = "startOfDayMileage";
	public static final String START_OF_DAY_DATE = "startOfDayDate";
	public static final String END_OF_DAY_DATE = "endOfDayDate";
	public static final String LAST_UPDATE = "lastUpdate";
	public static final String LAST_DOCUMENT_STORED = "lastDocumentStored";
	public static final String FILTER_DONE_STATUS = "doneStatus";
	public static final String SERVICE_OBJECT_FILTER_DONE_STATUS = "serviceObjectFilterDoneStatus";
	public static final String SELECTED_TASK_ON_TAB = "selectedTaskOnTab";
	public static final String LAST_LOCATION = "lastLocation";
	public static final String LAST_LOCATION_ID = "lastLocationId";
	public static final String PRIVACY_STATEMENT_OK_USER = "privacyStatementOkUser"; //the user that selected 'ok' to the Privacy Statement

	/**
	 * These parameters are excluded by the non-permanent where clause
	 */
	public static final String[] PERMANENT_PARAMS = {DEVICE_ID};


	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so non-empty text such
	 * as "yes" yields false rather than defaultVal.
	 */
	public static boolean getBooleanValue(Context context, String name, boolean defaultVal) {
		String value = getDBValue(context, name);

		if (Common.isEmpty(value)) return defaultVal;

		try { return Boolean.parseBoolean(value); }
		catch (Exception ex) { }

		return defaultVal;
	}


	/**
	 * Text such as "12a" makes Long.parseLong throw; the exception is caught and defaultVal is
	 * returned.
	 */
	public static long getLongValue(Context context, String name, long defaultVal) {
		String value = getDBValue(context, name);

		if (Common.isEmpty(value)) return defaultVal;

		try { return Long.parseLong(value); }
		catch (Exception ex) { }

		return defaultVal;
	}


	/**
	 * Parsing is left to Common.getDateTime; any exception it raises makes the method return
	 * defaultVal.
	 */
	public static Date getDateTimeValue(Context context, String name, Date defaultVal) {
		String value = getDBValue(context, name);

		if (Common.isEmpty(value)) return defaultVal;

		try { return Common.getDateTime(value); }
		catch (Exception ex) { }

		return defaultVal;
	}


	/**
	 * A number outside the int range, for example "3000000000", fails Integer.parseInt and falls
	 * back to defaultVal.
	 */
	public static int getIntValue(Context context, String name, int defaultVal) {
		String value = getDBValue(context, name);

		if (Common.isEmpty(value)) return defaultVal;

		try { return Integer.parseInt(value); }
		catch (Exception ex) { }

		return defaultVal;
	}


	/**
	 * The raw value, null when no row exists, goes to Common.isNull together with the default.
	 */
	public static String getStringValue(Context context, String name, String defaultVal) {
		String value = getDBValue(context, name);
		return Common.isNull(value, defaultVal);
	}


	/**
	 * Reads the value column of the row whose id equals name; returns null when there is no row or
	 * when any exception occurs while querying.
	 */
	protected static String getDBValue(Context context, String name) {
		synchronized(DBHelper.lock) {
			DBHelper helper = null;
			Cursor cur = null;
			String value = null;

			try {
				helper = new DBHelper(context);
				SQLiteDatabase db = helper.getReadableDatabase();
				String[] columns = { "value" };
				String whereClause = "id = ?";
				String[] params = { name };

				cur = db.query("Parameter", columns, whereClause, params, null, null, null);

				// Only the first matching row is read, and break leaves the loop after it.
				while (cur.moveToNext()) {
					value = cur.getString(0);
					break;
				}
			}
			catch(Exception ex) {
				// Swallow exception; parameter defaults will be assigned...
			}
			finally {
				// The cursor is closed before the helper that owns its database.
				if (cur != null) {
					cur.close();
				}

				if (helper != null) {
					helper.close();
				}
			}

			return value;
		}
	}


	/**
	 * Replaces any existing value by deleting the row and inserting it again.
	 * @param name
	 * @param value
	 */
	public static void setDBValue(Context context, String name, String value) {
		// Holding the lock across delete and insert keeps getDBValue, which takes the same lock,
		// from reading between the two steps.
		synchronized (DBHelper.lock) {
			DBHelper helper = null;

			try {
				helper = new DBHelper(context);
				SQLiteDatabase db = helper.getWritableDatabase();
				String whereClause = "id = ?";
				String[] params = { name };

				// Deleting first keeps at most one row per id; if the insert then fails, the
				// exception is logged and the row stays deleted.
				db.delete("Parameter", whereClause, params);

				ContentValues values = new ContentValues();
				values.put("id", name);
				values.put("value", value);
				// A null value is stored as null, so later typed reads return their defaults.
				db.insert("Parameter", null, values);
			}
			catch (Exception ex) {
				Log.e(TAG, Common.getStackTrace(ex));
			}
			finally {
				if (helper != null) {
					helper.close();
				}
			}
		}
	}


	/**
	 * Deletes the row for name; a missing row is not an error, and failures are logged at debug
	 * level only.
	 */
	public static void clearDBValue(Context context, String name) {
		synchronized (DBHelper.lock) {
			DBHelper helper = null;

			try {
				helper = new DBHelper(context);
				SQLiteDatabase db = helper.getWritableDatabase();
				db.delete("Parameter", "id = ?", new String[]{name});
			}
			catch (Exception ex) {
				Log.d(TAG, Common.getStackTrace(ex));
			}
			finally {
				if (helper != null) {
					helper.close();
				}
			}
		}
	}


	/**
	 * With one permanent name this returns "id not in ( ? )", and with two it returns "id not in (
	 * ?, ? )"; an empty array gives "". The caller must bind the PERMANENT_PARAMS values as
	 * selection arguments in the same order.
	 */
	public static String getNonPermanentParamsWhereClause() {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < PERMANENT_PARAMS.length; i++) {
			if (i == 0) {
				sb.append("id not in ( "); //Note the trailing space required!
			}
			else {
				sb.append(", ");
			}

			sb.append("?");
		}

		if (PERMANENT_PARAMS.length > 0) {
			sb.append(" )"); //Note the leading space required!
		}

		return sb.toString();
	}
}
