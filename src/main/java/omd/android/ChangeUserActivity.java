/*
 * Switches the app to another user by wiping local data in the background and starting a fresh
 * refresh. onCreate builds an AsyncTask that disconnects push, clears the caches and database
 * tables, resets the master configuration and starts a refresh, reconnecting push only when the
 * refresh starts. Whichever way it ends, onPostExecute shows a toast and returns to MainActivity
 * with the back stack cleared. When open attachments exist, the wipe waits for a yes/no prompt;
 * answering no stores the credentials from the intent extras without wiping anything. Any
 * throwable during setup also leads back to MainActivity.
 */
package omd.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import omd.android.communication.CommunicationProvider;
import omd.android.communication.CommunicationService;
import omd.android.db.DBHelper;
import omd.android.db.ParameterManager;
import omd.android.db.RefreshManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.util.Common;

public class ChangeUserActivity extends Activity
{
	final static String TAG = ChangeUserActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Held in a local so the anonymous task and listeners can use the activity as a context.
		ChangeUserActivity context = this;
		setContentView(R.layout.wait);

		try
		{
			final AsyncTask<Void, Void, Boolean> waitForCompletion = new AsyncTask<Void, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground(Void... params)
				{
					CommunicationProvider com = CommunicationService.getInstance(context);
					// The finally block releases the provider on every path, including when the
					// refresh does not start or an exception escapes.
					try
					{
						com.disconnectPush();

						Log.d(TAG, "Clearing data and caches");
						com.clearCaches();
						// clearDatabase catches its own exceptions, so a failed wipe still goes on
						// to the refresh.
						clearDatabase();

						TaskDataManager.setMasterConfiguration(null);

						// start refresh, trigger refresh thread
						if (true == com.startRefreshNoWait(true, true, false, false))
						{
							com.connectPush();
							return true;
						}
					}
					finally
					{
						com.release();
					}
					return false;
				}

				/**
				 * Clears all data tables except deleted objects and permanent parameters.
				 */
				protected void clearDatabase()
				{
					SQLiteDatabase db = null;
					synchronized (DBHelper.lock)
					{
						DBHelper dbHelper = null;
						try
						{
							dbHelper = DBHelper.getInstance(context);
							db = dbHelper.getWritableDatabase();

							// Every table listed in RefreshManager.classNames is emptied except
							// DeletedObject, whose rows survive the wipe.
							for (String clazz : RefreshManager.classNames)
							{
								if ("DeletedObject".equals(clazz))
								{
									continue;
								}

								int rows = db.delete(clazz, null, null);
								Log.d(TAG, rows + " rows deleted from table " + clazz);
							}

							// Parameter rows are removed through ParameterManager's where clause,
							// which takes PERMANENT_PARAMS as its arguments.
							db.delete("Parameter",
								ParameterManager.getNonPermanentParamsWhereClause(), ParameterManager.PERMANENT_PARAMS);

							// These tables are cleared separately from the classNames loop.
							db.delete("Location", null, null);
							db.delete("GeocodePostSubmission", null, null);
							db.delete("Collection", null, null);
							db.delete("CollectionTask", null, null);

							Log.d(TAG, "Compressing database");
							// Vacuum runs after the deletes to shrink the database file, still
							// inside the lock.
							db.execSQL("vacuum");
							Log.d(TAG, "Database successfully compressed");
						}
						catch (Exception e)
						{
							// There is no transaction, so tables emptied before an exception stay
							// empty and the rest keep their rows.
							Log.w(TAG, Common.getStackTrace(e));
						}
						finally
						{
							// Close errors are swallowed so that the helper's close still runs
							// after a failed database close.
							if (db != null)
								try
								{
									db.close();
								}
								catch (Exception e)
								{
								}
							if (dbHelper != null)
								try
								{
									dbHelper.close();
								}
								catch (Exception e)
								{
								}
						}
					}
				}

				@Override
				protected void onPostExecute(Boolean result)
				{
					// Both branches return to MainActivity with the same flags; only the toast
					// text differs.
					if (result)
					{
						Toast.makeText(getBaseContext(), R.string.finished, Toast.LENGTH_LONG).show();

						Intent intent = new Intent(ChangeUserActivity.this, MainActivity.class);
						// Clear the backstack
						intent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ChangeUserActivity.this.startActivity(intent);
						ChangeUserActivity.this.finish();
					}
					else
					{
						Toast.makeText(getBaseContext(), R.string.error, Toast.LENGTH_LONG).show();

						Intent intent = new Intent(ChangeUserActivity.this, MainActivity.class);
						// Clear the backstack
						intent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ChangeUserActivity.this.startActivity(intent);
						ChangeUserActivity.this.finish();
					}
				}
			};

			// The wipe runs straight away unless open attachments exist, in which case the user
			// must confirm it first.
			if (AttachmentDataManager.hasOpenAttachments(this))
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getResources().getString(R.string.clearDatabaseAreYouSure));
				dialog.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						Common.asyncExecute(waitForCompletion);
					}
				});
				dialog.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int id)
					{
						// Declining skips the wipe and returns to the main screen, storing the
						// username, password, config and host in one committed edit.
						final SharedPreferences prefs =
								PreferenceManager.getDefaultSharedPreferences(context);
						// commit writes synchronously, so the new values are stored before
						// MainActivity starts.
						prefs.edit().putString("username", getIntent().getStringExtra("username"))
							.putString("password", getIntent().getStringExtra("password"))
							.putString("config", getIntent().getStringExtra("config"))
							.putString("host", getIntent().getStringExtra("host")).commit();
						Intent intent = new Intent(ChangeUserActivity.this, MainActivity.class);
						// Clear the backstack
						intent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						ChangeUserActivity.this.startActivity(intent);
						ChangeUserActivity.this.finish();
					}
				});

				// Show the AlertDialog on the screen
				dialog.show();
			}
			else
				Common.asyncExecute(waitForCompletion);
		}
		catch (Throwable t)
		{
			// Reached if building the task or the dialog throws; nothing is wiped, and the user
			// returns to the main screen.
			Log.w(TAG, Common.getStackTrace(t));
			Intent intent = new Intent(this, MainActivity.class);
			// Clear the backstack
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);
			this.finish();
		}
	}
}
