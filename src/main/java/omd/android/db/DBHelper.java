package omd.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import omd.android.communication.CommunicationService;
import omd.android.communication.RefreshWorker;
import omd.android.util.Common;

/**
 * getInstance gives a new helper for every use. Callers close it when done, and all access is
 * serialized on lock.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = DBHelper.class.getName();
	
	public static final String DATABASE_NAME = "omd-mobile.db";

	/**
	 * Every version from 1 up to this value needs a db-script-<n>.sql resource. For example,
	 * raising it to 86 runs db-script-86.sql on existing databases.
	 */
	public static final int DATABASE_VERSION = 85;
	
	// used to start a refresh after a DB upgrade
	private final Context context;
	
	// used to exclude concurrent execution of DB methods
	public static final Object lock = new Object();
	
// ---------------------------------------------------------------------------
	
	DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	public static DBHelper getInstance(Context context) {
		return new DBHelper(context);
	}
	
	/**
	 * The script is resolved relative to the package of ScriptLoader.
	 */
	protected String getScript(int mobileVersion) throws Exception {
		return Common.readString(ScriptLoader.class.getResourceAsStream("db-script-" + mobileVersion + ".sql"), false);
	}

	/**
	 * A new database is built by replaying every script from 1 to DATABASE_VERSION.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			Log.i(TAG, "Creating database...");
			// start upgrade from upgradeVersion to version DATABASE_VERSION
			upgradeVersion = 0;
			onUpgrade(db, upgradeVersion, DATABASE_VERSION);
			Log.i(TAG, "Database created");
		} catch(Exception ex) {
			Log.e(TAG, "Error while creating database: " + Common.getStackTrace(ex));
			throw new RuntimeException(ex);
		}
		
	}
	
	/**
	 * Statements are split on every ';'. A script must not contain a semicolon inside a literal or
	 * a trigger body. Blank fragments, such as the text after the last ';', are skipped.
	 */
	private void executeScript(SQLiteDatabase db, String script) {
		for(String sql : script.split(";")) {
			if(Common.isNotEmpty(sql)) {
				Log.d(TAG, "SQL: " + sql);
				db.execSQL(sql + ";");
			}
		}
	}

	private static int upgradeVersion; // last executed script version; onCreate resets it to 0 and starts from there
	
	/**
	 * onUpgrade runs while the database is being opened, often by a thread that already holds
	 * lock. Java monitors are reentrant, so this does not deadlock.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// synchronized access to DB
		synchronized (lock) {
			if(oldVersion != newVersion) {
				// On a downgrade, only the Task table is dropped, and then every script from 1 is
				// run again.
				if(newVersion < oldVersion) {
					db.execSQL("drop table Task");
					oldVersion = 0;
				}
				// update required
				Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
				// Wrapping a failure in a RuntimeException aborts the open. SQLiteOpenHelper runs
				// onUpgrade in a transaction, so the stored version stays unchanged and the
				// upgrade is retried on the next open.
				try {
					// execute each script from the lower version (increased by one) to the newest version
					for(int i = oldVersion + 1; i <= newVersion; i++) {
						executeScript(db, getScript(i));
						// remember the last executed script version
						upgradeVersion = i;
					}
					// Log update
					log(db, "Upgraded to database version " + newVersion, true);
										
					// obtain mobile service controller
					RefreshWorker refreshWorker = CommunicationService.getInstance(context);
					// The worker is released even if startRefresh throws.
					try {
						Log.d(TAG, "Starting refresh (all) after DB upgrade.");
						// refresh all data
						refreshWorker.startRefresh(true);
					} finally {
						refreshWorker.release();
					}
				} catch(Exception ex) {
					Log.e(TAG, "Error while upgrading database: " + Common.getStackTrace(ex));
					throw new RuntimeException(ex);
				}
			} // end if
		} // end sync
	}
	
	// writes a log entry
	public static void log(final Context context, final String message) {
		log(context, message, false);
	}
	
	// writes a log entry
	public static void log(final Context context, final String message, boolean isPermanentEntry) {
		// synchronized access to DB
		synchronized (lock) {
			DBHelper instance = null;
			try {
				// Opens its own helper, so it can be called from any thread, including one that
				// already holds lock.
				instance = DBHelper.getInstance(context);
				log(instance.getReadableDatabase(), message, isPermanentEntry);
			} catch(Exception ex) {
				Log.w(TAG, Common.getStackTrace(ex));
			} finally {
				if(instance != null) {
					try {
						instance.close();
					} catch(Exception ex) {
					}
				}
			}
		}
	}

	/**
	 * Failures are swallowed so that logging can never break the caller. permanentEntry is stored
	 * as the text "true" or "false".
	 */
	public static void log(SQLiteDatabase db, final String message, boolean isPermanentEntry) {
		try {
			ContentValues log = new ContentValues();
			log.put("createdOn", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			log.put("message", message);
			log.put("permanentEntry", Boolean.toString(isPermanentEntry)); // log entry which will not be deleted
			db.insert("Log", null, log);
		} catch(Exception ex) { // don't report if log entry can't be created
		}
	}
	
	public static void compress(Context context) {
		// synchronized access to DB
		synchronized (lock) {
			DBHelper instance = null;
			SQLiteDatabase db = null;
			try {
				instance = DBHelper.getInstance(context);
				db = instance.getReadableDatabase();
				Log.w(TAG, "Compressing database...");
				db.execSQL("vacuum");
				Log.w(TAG, "Compressing database...");
			} catch(Exception ex) {
				Log.w(TAG, Common.getStackTrace(ex));
			} finally {
				if(instance != null) {
					instance.close();
				}
			}
		}
	}
}
