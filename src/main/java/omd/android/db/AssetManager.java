/*
 * Stores remote resources as binary rows in the MobileAsset table and decodes them back into
 * bitmaps. download asks getURLs for the URLs not yet stored, fetches each one over the network,
 * and hands the bytes to insert. getBitmap reads a stored resource by its URL. Every database
 * access opens a new DBHelper under DBHelper.lock and closes it afterwards, so the lock is
 * released while the downloads run.
 */
package omd.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

public class AssetManager {
	public static final String TAG = AssetManager.class.getName();
	
	/**
	 * Each URL is handled on its own. If fetching or storing one fails, the error is written to
	 * the app's Log table through DBHelper.log and the loop goes on. The failed URL stays
	 * unstored, so the next getURLs call returns it again.
	 */
	public static void download(Context context) {
		Vector<String> urls = getURLs(context);
		for(String u : urls) {
			if(Common.isNotEmpty(u)) {
				InputStream in = null;
				try {
					// download resource
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					in = new URL(u).openStream();
					// read resource content
					Common.copy(in, out);
					ContentValues toStore = new ContentValues();
					// URL
					toStore.put("url", u);
					//  content
					toStore.put("binaryContent", out.toByteArray());
					// last update
					toStore.put("lastUpdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					// store resource
					insert(context, toStore);
				} catch(Exception ex) {
					DBHelper.log(context, Common.getStackTrace(ex));
				} finally {
					if(in != null) {
						try { in.close(); } catch(IOException ioex) {}
					}
				}
			} // end if
		} // end for
	}
	
	public static Vector<String> getURLs(Context context) {
		Vector<String> urls = new Vector<String>();
		// synchronized access to DB
		synchronized (DBHelper.lock) {
			DBHelper helper = null;
			Cursor c = null;
			try {
				helper = DBHelper.getInstance(context);
				// Collects preference values whose name starts with 'url', plus the image URLs of
				// the master configuration's UI entries. URLs already present in MobileAsset are
				// skipped. Because union drops duplicates, a URL listed in both places is fetched
				// only once.
				c = helper.getReadableDatabase().rawQuery("select value from FlowPreference where name like 'url%' and not exists (select 1 from MobileAsset where url = value)"
					+ " union select imageURL from MobileUI where configuration = ? and imageURL is not null and not exists (select 1 from MobileAsset where url = imageURL)",
					new String[]{Integer.toString(TaskDataManager.getMasterConfiguration(context))});
				while(c.moveToNext()) {
					urls.add(c.getString(0));
				}
			} catch(Exception ex) {
				// On error, the URLs read so far are still returned, so the result may be partial
				// or empty but is never null.
				ex.printStackTrace();
			} finally {
				if(c != null) c.close();
				if(helper != null) helper.close();
			}
		}
		return urls;
	}
	
	protected static void insert(Context context, ContentValues data) throws Exception {
		// synchronized access to DB
		synchronized (DBHelper.lock) {
			DBHelper helper = null;
			try {
				helper = DBHelper.getInstance(context);
				// SQLiteDatabase.insert reports failure by returning -1. Turning that into an
				// exception lets download record it in the Log table.
				if(helper.getWritableDatabase().insert("MobileAsset", null, data) == -1)
					throw new Exception("Error while downloading resource " + data.getAsString("url"));
				Log.i(TAG, "Asset " + data.getAsString("url") + " downloaded");
			} catch(Exception ex) {
				Log.w(TAG, Common.getStackTrace(ex));
				throw ex;
			} finally {
				if(helper != null) helper.close();
			}
		}
	}
	
	/**
	 * Returns null when no row matches the URL, when the query fails, or when BitmapFactory cannot
	 * decode the stored bytes.
	 */
	public static Bitmap getBitmap(Context context, String url) {
		// synchronized access to DB
		synchronized (DBHelper.lock) {
			Bitmap retVal = null;
			DBHelper helper = null;
			Cursor c = null;
			try {
				helper = DBHelper.getInstance(context);
				c = helper.getWritableDatabase().rawQuery("select binaryContent from MobileAsset where url = ?", new String[]{url});
				if(c.moveToFirst()) {
					retVal = BitmapFactory.decodeStream(new ByteArrayInputStream(c.getBlob(0 /* binaryContent */)));
				}
			} catch(Exception ex) {
				Log.w(TAG, Common.getStackTrace(ex));
			} finally {
				if(c != null) c.close();
				if(helper != null) helper.close();
			}
			return retVal;
		}
	}
}
