/*
 * Shows the follow-on reasons for the current configuration and closes the current task with the
 * reason the user picks. onCreate reads the matching ReasonForDisruption rows into itemsList once,
 * and onResume binds that list to the screen. A click opens a note dialog, and OK passes the note
 * and the reason's value to followOn. followOn does the database work inside an AsyncProgress
 * callback: it closes the other tasks of the task's collection if it has one, updates attachments,
 * writes a closing attachment and marks the task closed. The activity finishes on success and
 * shows a toast on failure.
 */
package omd.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import omd.android.db.DBHelper;
import omd.android.db.tasks.AttachmentDataManager;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.db.tasks.TaskState;
import omd.android.ui.AsyncProgress;
import omd.android.ui.AsyncProgressCallback;
import omd.android.ui.Debouncer;
import omd.android.ui.Progress;
import omd.android.util.Common;

public class FollowOnListActivity extends ListActivity implements AdapterView.OnItemClickListener 
{
	static final String TAG = FollowOnListActivity.class.getName(); 
	// Request code for starting this activity
	public static final int FOLLOWON_REQUEST_CODE = 53253;
	/**
	 * Cursor for the reason query; closed in onCreate's finally, so it is not usable once onCreate
	 * has run.
	 */
	private Cursor c;
	/**
	 * One map per reason with keys id, value, name and description; filled once in onCreate and
	 * reused by every displayList call.
	 */
	private ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
		public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		SQLiteDatabase db = null;
		DBHelper dbHelper = null;
		// The shared lock is held across opening, querying and closing the helper.
		synchronized(DBHelper.lock) {
		try 
		{
			dbHelper = DBHelper.getInstance(this);
			db = dbHelper.getReadableDatabase();
			ListView lv = getListView();
			lv.setOnItemClickListener(this);

			// The query's only placeholder is the base configuration number, passed as a string.
			String args[] = {Integer.toString(TaskDataManager.getBaseConfiguration(this))};			
			// Keeps reasons that are not planner-only (null or 'false'), have a followOnType below
			// 3 and belong to this configuration, sorted by value.
			c = db.query("ReasonForDisruption", new String[] {"id", "value", "name", "description"}, 
					"(plannersOnly isnull or plannersOnly = 'false') " +
					"and followOnType is not null " +
					"and followOnType < 3 " + 
					"and configuration = ?", args,
					null, null, "value");
			if (c.moveToFirst()) 
			{
				for (int i = 0; i < c.getCount(); i++)
				{
					// Rows with a null id or value are skipped; name and description may still be
					// null.
					if (c.getString(0) != null && c.getString(1) != null)
					{
						HashMap<String, String> itemMap = new HashMap<String, String>();
						itemMap.put("id", c.getString(0));
						itemMap.put("value", c.getString(1));
						itemMap.put("name", c.getString(2));
						itemMap.put("description", c.getString(3));
						itemsList.add(itemMap);
					}
					c.moveToNext();
				}
			}
		} catch (Exception e) 
		{
			// On an exception the list keeps whatever rows were read before it.
			Log.e(TAG, e.getMessage());
		} finally
		{
			if (c != null) 
				c.close();
			if (dbHelper != null) 
				dbHelper.close();
		}
		}

	}

	/**
	 * Displays the loaded reasons for disruption in the list.
	 * Sets the view based on the specific layout.
	 */
	protected void displayList() 
	{
		// Name, value and description are bound to the three text views of each row.
		setListAdapter(new SimpleAdapter(this, itemsList, R.layout.reason_for_disruption_item_row,
						new String[] { "name", "value", "description" }, 
						new int[] { R.id.reasonForDisruptionName, R.id.reasonForDisruptionValue, R.id.reasonForDisruptionDescription}));
	}

	@Override
	protected void onResume() 
	{
		super.onResume(); // call the "super" onResume()
		// The adapter is rebuilt from itemsList on every resume, including the first one after
		// onCreate.
		displayList();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View v, int position, long rowId) 
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		// The cast holds because the adapter's items are the maps from itemsList.
		HashMap<String, String> map = (HashMap<String, String>) getListAdapter().getItem(position);   
		String title = map.get("name");
		// The reason's value, not its id, is what followOn stores as the reference.
		final String value = map.get("value");
		alert.setTitle(title);
		final LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(omd.android.R.layout.note_popup, null);
		final EditText input = (EditText) textEntryView.findViewById(R.id.note);
		alert.setView(textEntryView);

		alert.setPositiveButton(getResources().getString(R.string.okButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			   // Work starts only when the shared debouncer's start() returns true.
			   if (Debouncer.getSingleDebouncer().start())
			   {
				   // Falls back to a null note if the field has no text.
				   String note = (input.getText()!=null)?input.getText().toString():null;
				   followOn(note, value, v);
				   
			   }
			}
		});

		// Cancel only dismisses the dialog; nothing is written.
		alert.setNegativeButton(getResources().getString(R.string.cancelButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();
	}
	

	protected void followOn(final String note, final String reference, View view)
	{
		final FollowOnListActivity context = this;
		// The current task is read on the calling thread, before the background work starts.
		final TaskEntry entry =
				TaskDataManager.getCurrentTask(context);
		AsyncProgressCallback callback = new AsyncProgressCallback() {

			public int execute(Progress progress) throws Exception 
			{
				try
				{
					long now = System.currentTimeMillis();

					long end = TaskDataManager.getLatestOnSiteTime(context, entry.getId());
					// If no on-site time is found (0 or less), the current time is used as the
					// end.
					if (end <= 0)
					{
						end = now;
					}
					// A non-empty collection id means the task is part of a collection.
					String collectionId = TaskDataManager.getCollectionId(context, entry);
					String followOnReference = null;
					if (Common.isNotEmpty(collectionId)) // collection
					{

						TaskEntry leadTask = TaskDataManager.getLeadTask(context, collectionId, true);
						// The lead task's external id becomes the follow-on reference written into
						// the attachment's format column.
						followOnReference = (leadTask != null) ? leadTask.getExternalId() : null;
						// Other tasks in the collection are closed with the reason and a time 2
						// seconds after the on-site end.
						TaskDataManager.closeOtherTasksInCollection(context, entry, reference, followOnReference, now, end+2*1000, progress);
						List<TaskEntry> tasksClosed = TaskDataManager.getOtherTaskEntries(context, entry);
						// Moves the close time back 3 seconds for each other task, but never
						// before end plus 2 seconds. For example, with end 10000 ms, now 20000 ms
						// and 2 tasks this gives max(12000, 14000) = 14000. With 5 tasks it gives
						// max(12000, 5000) = 12000.
						now = Math.max(end+2*1000, now - 3000 * tasksClosed.size());
					}
					// Attachment updates for the task use the same adjusted time as the closing
					// attachment.
					AttachmentDataManager.updateUnsentAttachmentSentFlag(context, entry.getId());					
					AttachmentDataManager.createItemsDelivered(context, entry, now);
					AttachmentDataManager.alignSignedCreatedOn(context, entry, now);
					ContentValues vals = new ContentValues();
					// Closing attachment: type 4 with subType closed. It holds the note as
					// content, the reason value as reference and, for collections only, the lead
					// task reference as format.
					vals.put("attachmentType", Integer.valueOf(4));
					vals.put("subType", TaskState.closed.toString());
					vals.put("task", entry.getId());
					if (Common.isNotEmpty(followOnReference)) 
						vals.put("format", followOnReference);
					vals.put("content", note);
					vals.put("reference", reference); 
					AttachmentDataManager.createAttachmentWait(context, new Date(now), vals);
					// The task's mobile state is set to closed only after the closing attachment
					// has been written.
					entry.setMobileState(TaskState.closed, true);
				} catch (Exception e)
				{
					Common.alert(context, R.string.dbFailure, e);
					// The alert is shown and the exception is rethrown, so the failure still
					// reaches the caller of execute.
					throw e;
				}
				return -1;
			}

			public void onSuccess(int result) 
			{		
				// Leaves the list once the task has been closed.
				finish();
			}   

			public void onFailure(Exception e) 
			{
				Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
			}

		};

		AsyncProgress ap = new AsyncProgress(this, callback, view);
		ap.go();    
	}
}
