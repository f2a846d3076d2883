package omd.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import omd.android.db.DBHelper;

/**
 * Reads the serviceObject column of the task whose id is passed to execute, and hands it to the
 * callback on the main thread.
 */
public class ServiceObjectTask extends AsyncTask<String, Void, String> {

	private final Context context;
	private final ServiceObjectCallback callback;

	public ServiceObjectTask(Context context, ServiceObjectCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... taskIds) {
		// The lock is held while the helper is opened, queried and closed, so no other holder of
		// DBHelper.lock uses the helper meanwhile.
		synchronized (DBHelper.lock) {
			DBHelper helper = null;
			Cursor c = null;
			try {
				helper = DBHelper.getInstance(context);
				// Only taskIds[0] is read, and it must be given.
				c = helper.getReadableDatabase().rawQuery("select serviceObject from Task where id = ?",
						new String[] { taskIds[0] });
				// null when no task has this id.
				return c.moveToFirst() ? c.getString(0) : null;
			} finally {
				if (c != null) c.close();
				if (helper != null) helper.close();
			}
		}
	}

	@Override
	protected void onPostExecute(String serviceObjectId) {
		callback.onResult(serviceObjectId);
	}
}
