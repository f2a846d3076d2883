/*
 * Lets the user pick a break reason and, on confirming, stores a pause attachment for the current
 * task and marks that task paused. onCreate reads the break types of the base configuration into
 * three parallel arrays and fills the spinner with each row's description, or its name when the
 * description is empty. onOptionsItemSelected maps the spinner position back into the name array,
 * saves the attachment first and changes the task state only after that succeeds, then returns
 * RESULT_OK. The debouncer and the finished flag together stop a repeated tap from saving twice.
 */
package omd.android;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.view.MenuItemCompat;

import omd.android.db.DBHelper;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskState;
import omd.android.ui.Debouncer;
import omd.android.util.Common;

public class BreakTypeActivity extends Activity
{
	/**
	 * Parallel arrays filled by onCreate in query order, so index i in each one belongs to spinner
	 * position i; they stay null when the query returns no rows.
	 */
	String[] idBreakTypeArray;

	String[] nameBreakTypeArray;

	String[] descriptionBreakTypeArray;

	String taskId;

	final static String TAG = BreakTypeActivity.class.getName();

	public final static int BREAK_TYPE_REQUEST_CODE = 0xd011;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// The single menu item has no id, so onOptionsItemSelected recognises it by comparing its
		// title with the same okButton string.
		MenuItem addItem;
		addItem = menu.add(getResources().getString(R.string.okButton));
		addItem.setIcon(R.drawable.check36);
		MenuItemCompat.setShowAsAction(addItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	/**
	 * Set before any work starts and cleared again when saving fails or when the tapped item is
	 * not OK, so only a successful save keeps further taps ignored.
	 */
	private boolean finished = false;

	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returning true consumes a tap that the debouncer rejects, so nothing else handles it.
		if (!Debouncer.getSingleDebouncer().start())
			return true;

		if (finished)
			return true;

		finished = true;
		if (getResources().getString(R.string.okButton).equals(item.getTitle()))
		{
			final Spinner breakTypeSpinner = (Spinner) findViewById(R.id.breakTypeSpinner);

			String breakTypeName = null;
			// With no break types the spinner gets no adapter and has no selected item, so the
			// null arrays are never indexed and the reference is saved as null.
			if (breakTypeSpinner.getSelectedItem() != null)
			{
				breakTypeName = nameBreakTypeArray[breakTypeSpinner.getSelectedItemPosition()];
			}

			ContentValues attachment = new ContentValues();
			attachment.put("attachmentType", 4);
			attachment.put("subType", "pause");
			// Read before setMobileState runs, so processFlow records the task's state from before
			// the pause.
			attachment.put(
				"processFlow",
				TaskDataManager.getState(getBaseContext(), TaskDataManager.getCurrentTask(this)).toString()
			);
			attachment.put("task", TaskDataManager.getCurrentTaskId(this));
			attachment.put("reference", breakTypeName);

			try
			{
				AttachmentDataManager.createAttachment(this, attachment, true);
			}
			catch (Exception e)
			{
				// Clearing the flag lets the user retry after the alert; the task state has not
				// been touched at this point.
				finished = false;
				Common.alert(this, R.string.dbFailure, e);
				return true;
			}

			TaskDataManager.getCurrentTask(this).setMobileState(TaskState.paused, true);

			setResult(Activity.RESULT_OK);
			finish();
		}
		else
			finished = false;
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(getBaseContext());
		View breakTypeView = inflater.inflate(R.layout.break_type, null);
		setContentView(breakTypeView);
		final Spinner breakTypeSpinner = (Spinner) breakTypeView.findViewById(R.id.breakTypeSpinner);

		setTitle(getString(R.string.taskPause));

		SQLiteDatabase db = null;
		DBHelper dbHelper = null;
		Cursor cursor = null;
		// Reading and closing happen while holding DBHelper.lock, so other code that locks the
		// same object cannot use the database in between.
		synchronized (DBHelper.lock)
		{
			try
			{
				dbHelper = DBHelper.getInstance(getBaseContext());
				/**
				 * Open the db locking it for synchronization to prevent database is locked problems.
				 */
				db = dbHelper.getReadableDatabase();
				taskId = TaskDataManager.getCurrentTaskId(this);
				// The left join keeps break types with no translation in the current language;
				// the join matches only a translation in that language. Rows sort by
				// display description, then by name.
				cursor = db.rawQuery(
						"select bt.id as _id, bt.name, ifnull(tra.text, bt.description) as description from BreakType bt left outer join BreakTypeTranslation tra on tra.breakType = bt.id and tra.locale = ? where bt.configuration = ? order by 3, 2",
						new String[] {
						Common.getLanguage(),
						Integer.toString(TaskDataManager.getBaseConfiguration(BreakTypeActivity.this)) });
				// With zero rows the arrays stay null and the spinner stays empty.
				if (cursor.getCount() > 0)
				{
					idBreakTypeArray = new String[cursor.getCount()];
					nameBreakTypeArray = new String[cursor.getCount()];
					descriptionBreakTypeArray = new String[cursor.getCount()];
					String[] displayNameArray = new String[cursor.getCount()];

					// The loop is bounded by the row count rather than by what moveToNext returns.
					if (cursor.moveToFirst())
						for (int i = 0; i < cursor.getCount(); i++)
						{
							idBreakTypeArray[i] = cursor.getString(0);
							nameBreakTypeArray[i] = cursor.getString(1);
							descriptionBreakTypeArray[i] = cursor.getString(2);
							cursor.moveToNext();
						}

					for (int j = 0; j < descriptionBreakTypeArray.length; j++)
					{
						// For example, a row with name "lunch" and an empty description shows
						// "lunch"; when a description is present it is shown instead.
						if (!Common.isEmpty(descriptionBreakTypeArray[j]))
							displayNameArray[j] = descriptionBreakTypeArray[j];
						else
							displayNameArray[j] = nameBreakTypeArray[j];
					}

					ArrayAdapter<String> spinnerAdapter =
							new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, displayNameArray);
					spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					breakTypeSpinner.setAdapter(spinnerAdapter);
				}
			}
			catch (Exception e)
			{
				// Failures are only logged, so the screen still opens, with the spinner empty or
				// partly set up.
				Log.e(TAG, e.getMessage());
			}
			finally
			{
				if (cursor != null)
					cursor.close();
				if (dbHelper != null)
					dbHelper.close();
			}
		}
	}
}
