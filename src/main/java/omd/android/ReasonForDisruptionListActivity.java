/*
 * Shows the disruption reasons the user may pick for the current task and records the choice.
 * onCreate uses the intent extras, the mobile state of the task (or of its collection's lead task)
 * and flow preferences to pick which follow-on types to query, then fills itemsList and
 * followOnTypes; onResume binds the list. A click opens a note dialog whose OK button calls
 * disrupt. disrupt routes type 4 to rebook and every other type to the three-argument disrupt,
 * where type 3 means back to planner. Both paths write a type-4 attachment, update task states,
 * set a result and finish.
 */
package omd.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import omd.android.db.DBHelper;
import omd.android.db.FlowPreferenceManager;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.util.Common;

public class ReasonForDisruptionListActivity extends ListActivity implements AdapterView.OnItemClickListener
{
	private static final String TAG = ReasonForDisruptionListActivity.class.getName();

	public static final String SERVICE_OBJECT_ID = "serviceObjectId";
	public static final String SERVICE_OBJECT_LEVEL = "serviceObjectLevel";
	public static final int DISRUPT_REQUEST_CODE = 53251;
	private Cursor cursor;

	/**
	 * Rows shown in the list, each keyed by id, value, name and description; displayList binds
	 * name, description and value to the row views.
	 */
	private ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
	/**
	 * Maps a reason's code value to its follow-on type, which may be null; disrupt reads it to
	 * choose a path. It also holds type 3 rows that the state check kept out of the list, and a
	 * repeated code value keeps the last row's type.
	 */
	private HashMap<String, String> followOnTypes = new HashMap<String, String>();
	/**
	 * Read from the intent, default false; when the task is on site it limits the query to type 4
	 * reasons.
	 */
	private boolean serviceObjectLevel;
	/**
	 * Written as processFlow on the rebook attachment, and used as the external id for removing
	 * planned items when openServiceObjectSingleTask is set.
	 */
	private String serviceObjectId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		serviceObjectLevel = intent.getBooleanExtra(SERVICE_OBJECT_LEVEL, false);
		serviceObjectId = intent.getStringExtra(SERVICE_OBJECT_ID);

		// Holds DBHelper.lock for the whole load, so it runs one at a time with other code that
		// synchronizes on the same lock.
		synchronized(DBHelper.lock)
		{
			DBHelper helper = null;
			try
			{
				TaskEntry task = TaskDataManager.getCurrentTask(this);
				getListView().setOnItemClickListener(this);
				// For a collection, on-site status comes from the lead task rather than from the
				// current task.
				boolean isCollection = TaskDataManager.isCollection(this, task);
				boolean onSite = false;
				if (isCollection)
				{
					TaskEntry el = TaskDataManager.getLeadTask(this, TaskDataManager.getCollectionId(this, task), true);
					onSite = TaskState.onSite.equals(el.getMobileState());
				}
				else
				{
					onSite = TaskState.onSite.equals(task.getMobileState());
				}
				String value = null;
				if (onSite)
				{
					if (serviceObjectLevel)
					{
						value = "followOnType = 4 and rfd.configuration = ?";
					}
					else
					{
						boolean allowOnSiteRebook = FlowPreferenceManager.getBooleanValue(this, "allowOnSiteRebook", false, task.getProcessFlow());
						boolean openServiceObject = FlowPreferenceManager.getBooleanValue(this, "openServiceObject", false, task.getProcessFlow());
						// && binds tighter than ||, so openServiceObject only counts outside a
						// collection. For example, with allowOnSiteRebook false, openServiceObject
						// true and a collection, value stays null and the default filter below
						// applies.
						if (allowOnSiteRebook || openServiceObject && !isCollection)
						{
							value = "(followOnType is null or followOnType = '' or followOnType = 4) and rfd.configuration = ?";
						}
					}
				}
				// Reached when the task is not on site or no on-site filter was chosen: types
				// null, empty or 3.
				if (Common.isEmpty(value))
				{
					value = "(followOnType is null or followOnType = '' or followOnType = 3) and "
										+ "rfd.configuration = ?";
				}
				String language = Common.getLanguage();
				helper = DBHelper.getInstance(this);
				// The locale goes into the join condition text while the base configuration is
				// bound to the ? placeholder. A translation's text, when present, replaces both
				// name and description.
				cursor = helper.getReadableDatabase().rawQuery(
					"select rfd.id, rfd.value, ifnull(tra.text, rfd.name) as name, "
										+ "ifnull(tra.text, rfd.description) as description, "
										+ "followOnType as type " + "from ReasonForDisruption rfd "
										+ "left outer join ReasonForDisruptionTranslation tra "
										+ " on tra.reasonForDisruption = rfd.id and tra.locale = '"
										+ language
										+ "' "
										+ "where (plannersOnly is null or plannersOnly = 'false') and "
										+ value + " order by value",
					new String[] { Integer.toString(TaskDataManager.getBaseConfiguration(this).intValue()) });
				// Walks every row by count. Rows with a null id or value are skipped but still
				// advance the cursor.
				if (cursor.moveToFirst())
				{
					for (int i = 0; i < cursor.getCount(); i++)
					{
						if (cursor.getString(0) != null && cursor.getString(1) != null)
						{
							HashMap<String, String> item = new HashMap<String, String>();
							item.put("id", cursor.getString(0));
							String codeValue = cursor.getString(1);
							item.put("value", codeValue);
							item.put("name", cursor.getString(2));
							item.put("description", cursor.getString(3));

							String followOnType = cursor.getString(4);
							// Back-to-planner reasons are listed only while the current task is
							// planned or on the way. Their type is still recorded in
							// followOnTypes.
							if (followOnType != null && followOnType.equals("3"))
							{
								if (task.getMobileState().equals(TaskState.planned)
													|| task.getMobileState().equals(TaskState.onTheWay))
								{
									itemsList.add(item);
								}
							}
							else
							{
								itemsList.add(item);
							}
							followOnTypes.put(codeValue, followOnType);
						}
						cursor.moveToNext();
					}
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, String.valueOf(e.getMessage()), e);
				Common.alert(this, R.string.dbFailure, e);
			}
			finally
			{
				// The cursor and helper are closed once the rows are copied into itemsList, which
				// the list keeps using.
				if (null != cursor) cursor.close();
				if (null != helper) helper.close();
			}
		}
	}

	protected void displayList()
	{
		SimpleAdapter adapter = new SimpleAdapter(this, itemsList, R.layout.reason_for_disruption_item_row,
							new String[] { "name", "description", "value" }, new int[] {
												R.id.reasonForDisruptionName, R.id.reasonForDisruptionDescription,
												R.id.reasonForDisruptionValue });
		setListAdapter(adapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rebinds the list on every resume from the itemsList built in onCreate.
		displayList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		AlertDialog.Builder popup = new AlertDialog.Builder(this);
		// The adapter item at this position is the map built from the same index of itemsList.
		HashMap<String, String> item = (HashMap<String, String>) getListAdapter().getItem(position);
		String name = item.get("name");
		final String value = item.get("value");

		popup.setTitle(name);

		View view = LayoutInflater.from(this).inflate(R.layout.note_popup, null);
		final EditText noteEditText = (EditText) view.findViewById(R.id.note);

		popup.setView(view);
		popup.setPositiveButton(getResources().getString(R.string.okButton), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				String note = noteEditText.getText() != null ? noteEditText
									.getText().toString() : null;
				disrupt(note, value);
			}
		});
		// Cancel does nothing beyond closing the dialog, so no attachment is written.
		popup.setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		popup.show();
	}

	protected void disrupt(String note, String value)
	{
		String followOnType = followOnTypes.get(value);
		// backToPlanner is true only for "3". "4" leads to rebook. Any other type, including null
		// or empty, leads to a cancel.
		boolean backToPlanner = (null != followOnType && followOnTypes.get(value).equals("3")) ? true : false;
		if (null != followOnType && followOnTypes.get(value).equals("4"))
		{
			rebook(note, value);
		}
		else
		{
			disrupt(note, value, backToPlanner);
		}
	}

	/**
	 * For a collection member that is not the lead, writes a back-to-planner attachment, removes
	 * the task from the collection and closes it. For the lead or a single task, writes a rebook
	 * attachment. If allowOnSiteRebook is set, it closes that task and sends the other collection
	 * members back to planner. Otherwise targetState stays null and the task state is left
	 * unchanged.
	 */
	protected void rebook(String note, String value)
	{
		try
		{
			TaskDataManager.getCurrentTaskId(this);
			TaskEntry currentTask = TaskDataManager.getCurrentTask(this);

			boolean isCollection = TaskDataManager.isCollection(this, currentTask);
			// only the lead task of a collection is rebooked, the other collection members go back to the planner
			boolean lastTaskInCollection = false;
			TaskEntry el = null;
			if (isCollection)
			{
				el = TaskDataManager.getLeadTask(this, TaskDataManager.getCollectionId(this, currentTask), true);
				// If no lead task is found, lastTaskInCollection stays false and the task is
				// handled like a non-lead member.
				if (el != null)
					if (currentTask.getId().equals(el.getId()))
					{
						lastTaskInCollection = true;
					}
			}
			else
			{
				el = currentTask;
			}
			ContentValues cv = new ContentValues();
			cv.put("attachmentType", Integer.valueOf(4));
			cv.put("task", currentTask.getId());
			cv.put("content", note);
			cv.put("reference", value);
			TaskState targetState = null;
			if (!lastTaskInCollection && isCollection)
			{
				cv.put("subType", TaskState.backToPlanner.toString());
				TaskDataManager.removeFromCollection(this, currentTask);
				targetState = TaskState.closed;
			}
			else
			{
				cv.put("subType", "rebook");
				cv.put("processFlow", serviceObjectId);
				boolean openServiceObjectSingleTask =
									FlowPreferenceManager.getBooleanValue(getBaseContext(), "openServiceObjectSingleTask",
														false);
				Boolean allowOnSiteRebook = FlowPreferenceManager.getBooleanValue(this, "allowOnSiteRebook", false,
									currentTask.getProcessFlow());

				// Planned items are filtered by serviceObjectId only when
				// openServiceObjectSingleTask is set; otherwise null is passed.
				String externalID = openServiceObjectSingleTask ? serviceObjectId : null;
				if (allowOnSiteRebook)
				{
					targetState = TaskState.closed;
					if (isCollection)
					{
						disruptOtherTasks(el, TaskState.backToPlanner, value, el.getExternalId());
					}
				}
				AttachmentDataManager.removeTaskItemsPlanned(this, currentTask, externalID);
			}

			if (isCollection)
			{
				// Collection attachments carry the lead task's external id in format.
				cv.put("format", el.getExternalId());
			}
			AttachmentDataManager.createAttachment(this, cv, true);
			if (targetState != null)
			{
				currentTask.setMobileState(targetState, true);
			}
			Intent output = new Intent();
			// The caller receives the current task's name under "serviceObject".
			output.putExtra("serviceObject", currentTask.getName());
			setResult(RESULT_OK, output);
			if (null != el)
			{
				// Switches the current task to the lead task in a collection, or to the same task
				// otherwise.
				TaskDataManager.setCurrentTask(this, el);
			}
			finish();
		}
		catch(Exception e)
		{
			Common.alert(this, R.string.dbFailure, e);
		}
	}

	/**
	 * Writes one attachment with the note, then sets the task to backToPlanner or canceled. In a
	 * collection, every other member gets the same state. The result code is 1 for back to planner
	 * and RESULT_OK for a cancel.
	 */
	protected void disrupt(String note, String value, boolean backToPlanner)
	{
		try
		{
			TaskDataManager.getCurrentTaskId(this);
			TaskEntry currentTask = TaskDataManager.getCurrentTask(this);
			boolean isCollection = TaskDataManager.isCollection(this, currentTask);
			String collectionId = null;
			TaskEntry el = null;
			String externalId = null;
			if (isCollection)
			{
				collectionId = TaskDataManager.getCollectionId(this, currentTask);
				// The lead is looked up only for a non-empty collection id. Otherwise externalId
				// stays null and no format is written.
				if (Common.isNotEmpty(collectionId))
				{
					el = TaskDataManager.getLeadTask(this, collectionId, true);
					if (null != el)
					{
						externalId = el.getExternalId();
					}
				}
			}
			ContentValues cv = new ContentValues();
			cv.put("attachmentType", Integer.valueOf(4));
			TaskState targetState = backToPlanner ? TaskState.backToPlanner : TaskState.canceled;
			cv.put("subType", targetState.toString());
			cv.put("task", currentTask.getId());
			cv.put("content", note);
			cv.put("reference", value);
			if (Common.isNotEmpty(externalId))
			{
				cv.put("format", externalId);
			}
			AttachmentDataManager.createAttachment(this, cv, true);
			currentTask.setMobileState(targetState, true);

			// set all other tasks of the collection to back to planner or canceled
			if (isCollection)
			{
				disruptOtherTasks(currentTask, targetState, value, externalId);
			}

			if (backToPlanner)
			{
				setResult(1);
			}
			else
			{
				setResult(RESULT_OK);
			}
			finish();
		}
		catch(Exception e)
		{
			Common.alert(this, R.string.dbFailure, e);
		}
	}

	/**
	 * For each task returned by getOtherTaskEntries, writes an attachment without note content,
	 * applies the target state and removes the task from its collection. Exceptions reach the
	 * caller's catch, which shows the database failure alert.
	 */
	private void disruptOtherTasks(TaskEntry currentTask, TaskState targetState, String value, String externalId)
						throws Exception
	{
		List<TaskEntry> tasks = TaskDataManager.getOtherTaskEntries(this, currentTask);
		if (null != tasks && !tasks.isEmpty())
		{
			for (TaskEntry entry2 : tasks)
			{
				ContentValues cv2 = new ContentValues();
				cv2.put("task", entry2.getId());
				cv2.put("attachmentType", Integer.valueOf(4));
				cv2.put("subType", targetState.toString());
				cv2.put("reference", value);
				if (Common.isNotEmpty(externalId))
				{
					cv2.put("format", externalId);
				}
				AttachmentDataManager.createAttachment(this, cv2, true);
				entry2.setMobileState(targetState, true);
				TaskDataManager.removeFromCollection(this, entry2);
			}
		}
	}
}
