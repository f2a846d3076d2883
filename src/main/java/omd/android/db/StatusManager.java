/*
 * Reads single columns of the Status table, opening and closing a new DBHelper on every call, and
 * keeps a static, process-wide cache of color values keyed by status id. getColor goes through
 * getDBValue, so after the first lookup a status id's color comes from the cache. getColorByCode
 * queries by code and never uses the cache. The clear methods drop entries so the next getColor
 * reads the table again.
 */
package omd.android.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import omd.android.util.Common;

public class StatusManager {

	public static String TAG = StatusManager.class.getCanonicalName();
	
	/**
	 * Can hold null values for ids whose lookup found no row, so a hit is decided by containsKey,
	 * not by a non-null get.
	 */
	static Map<Integer, String> colorCache = new HashMap<Integer, String>();

	public static Boolean hasAnyStatus(Context c) {
		Cursor cur = null;
		DBHelper db = null;
		try {
			db = new DBHelper(c);
			cur = db.getReadableDatabase().query("Status", new String[] { "id" }, null, null, null, null, null);
			// On a fresh cursor moveToNext is true only if the table has at least one row.
			Boolean hasAny = cur.moveToNext();
			return hasAny;
		}
		catch (Exception e) {
			Log.e(TAG, String.format("Exception occurred while searching for any status data: \n%s", Common.getStackTrace(e)));
		}
		finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		// Reached only when the query throws, which is then reported as having no status.
		return false;
	}
	
	public static Integer getColor(Context c, int status) {	
		String colorDBValue = getDBValue(c, status, "color");
		// A missing or empty stored color gives null, as does a value Common.parseColor throws on.
		if (Common.isEmpty(colorDBValue))
			return null;
		try {
			return Common.parseColor(colorDBValue);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public static String getColorByCode(Context c, String code) {
		String result = null;
		Cursor cur = null;
		DBHelper db = null;
		// A null context or a null or empty code returns null without opening the database.
		if (c == null || code == null || code.isEmpty())
			return result;
		try {
			db = new DBHelper(c);
			cur = db.getReadableDatabase().query("Status", new String[] { "color" }, "code = ?", new String[] { code }, null, null, null);
			// If several rows share the code, only the first is used.
			if (cur.moveToNext()) {
				result = cur.getString(0);
			}
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (cur != null) {
				cur.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return result;
	}
	
	public static void clearColorCacheEntry(int statusid) {
		colorCache.remove(statusid);
		Log.d(TAG, "Status " + statusid + " removed from color cache");
	}
	
	public static void clearColorCacheEntries() {
		colorCache.clear();
		Log.d(TAG, "Color cache cleared");
	}
	
	protected static String getDBValue(Context c, int statusid, String column) {
		if ("color".equals(column)) {
			// Only the color column is cached; other columns always query the table.
			if (colorCache.containsKey(statusid)) {
				return colorCache.get(statusid);
			}
		}
		
		String result = null;
		Cursor cur = null;
		DBHelper db = null;

		try {
			db = new DBHelper(c);
			cur = db.getReadableDatabase().query("Status", new String[] { column }, "id = ?", new String[] { Integer.toString(statusid) }, null, null, null);
			if (cur.moveToNext()) {
				result = cur.getString(0);
				Log.d(TAG, "Status data for " + statusid + " found with value: " + result);
			}
			// A null result is cached too, so an id with no row is not queried again until its
			// entry is cleared; a thrown exception skips caching.
			if ("color".equals(column)) {
				colorCache.put(statusid, result);
			}
		}
		catch (Exception e) {
			return null;
		}
		finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		return result;
	}

}
