/*
 * Opens one task, named by id in the intent extras, as the current task and shows it in a
 * TaskDetailFragment together with the given service object id. The task that was current before
 * the switch is kept and returned to the caller when the user presses back. Results from the
 * disruption-reason list and from relocation are handled here, including requests started by the
 * fragment.
 */
package omd.android.ui.task;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import omd.android.R;
import omd.android.ReasonForDisruptionListActivity;
import omd.android.db.tasks.TaskDataManager;
import omd.android.db.tasks.TaskEntry;
import omd.android.location.RelocateTaskManager;
import omd.android.util.Common;

public class ServiceObjectActivity extends Activity {
	public static final int SERVICE_OBJECT_REQUEST_CODE = 0xf00f;
	public static final String SERVICE_OBJECT_ID = "serviceObjectId";
	public static final String SERVICE_OBJECT_TASK_ID = "serviceObjectTaskId";
	
	private String leadTaskId;
	private static final String TAG = ServiceObjectActivity.class.getName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs only on a fresh start, so a recreated activity does not add a second
		// fragment.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				Log.e(TAG, "Activity was called with empty extras.");
				finish();
				return;
			}
			String taskId = extras.getString(SERVICE_OBJECT_TASK_ID, null);
			String serviceObjectId = extras.getString(SERVICE_OBJECT_ID, null);
			if (Common.isNotEmpty(taskId)) {
				// Read before setCurrentTask below replaces it, so back can report the previously
				// current task.
				leadTaskId = TaskDataManager.getCurrentTaskId(this);
				List<Object> results = TaskDataManager.loadEntries(
						this, 
						"select " + TaskDataManager.getFieldNames("t") 
						  + " from Task t where t.id = ?",
						 new String [] {taskId},
						 false, false, false, false, false);
				// No matching row, or a row that is not a TaskEntry, ends the activity with
				// RESULT_CANCELED.
				if ((results.size() > 0) && (results.get(0) instanceof TaskEntry)) {
					
					TaskEntry te = (TaskEntry)results.get(0); //shall be 1 entry
					TaskDataManager.setCurrentTask(this, te);
					TaskDetailFragment f = new TaskDetailFragment(te, serviceObjectId);
					f.setArguments(getIntent().getExtras());
					f.setFinishListener(null);
					getFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
					return;
				} else {
					this.setResult(RESULT_CANCELED);
					finish();
					return;
				}
			} else {
				this.setResult(RESULT_CANCELED);
				finish();
				return;
			}
		}
	}
	@Override 
	public void onConfigurationChanged (Configuration newConfig){
		Log.d(TAG, "orientation changed");
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		// Hands back the task id captured in onCreate; it is null if onCreate left early.
		data.putExtra("leadTaskId", leadTaskId);
		this.setResult(RESULT_OK, data);
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//only the lower two bytes carry the local requestCode
		Log.d(TAG, "in ActivityResult() of " + this.getClass().getName() + ": requestCode=" + requestCode
				+ " resultCode=" + resultCode);
		// For example, 0x2f00f masks to 0xf00f, so it matches SERVICE_OBJECT_REQUEST_CODE's range.
		int _ServiceRequestCode = requestCode & 0xFFFF;
		if (_ServiceRequestCode == ReasonForDisruptionListActivity.DISRUPT_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String serviceObj = data.getStringExtra("serviceObject");
				if (Common.isNotEmpty(serviceObj))
					Toast.makeText(this, 
							String.format(getApplicationContext().getResources().getString(R.string.rebookServiceObject), 
									serviceObj), Toast.LENGTH_SHORT).show();
				// RESULT_FIRST_USER lets the caller tell a disruption apart from the RESULT_OK
				// sent on back.
				setResult(RESULT_FIRST_USER);
				this.finish();
				return;
			} 
		} else if (_ServiceRequestCode == RelocateTaskManager.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The activity stays open after relocating; only its pending result changes.
				new RelocateTaskManager().relocate(this, data);
				setResult(RESULT_OK);
			} 
		}
	}

}
